/*
 * Runs app startup in onCreate: it obtains the RoboGuice injector, fills default
 * SharedPreferences, configures log4j file logging from those preferences, and opens the database
 * through the injected DatabaseManager. Subclasses supply the preference defaults resource, the
 * database properties resource and the ORMLite helper. The order matters, because the logger reads
 * directory, file and size entries that initSharedPreferences has just written.
 */
package com.telsaria.taxidroid.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.telsaria.taxidroid.R;
import com.telsaria.taxidroid.app.utils.StringUtils;
import com.telsaria.taxidroid.orm.DatabaseManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Level;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

public abstract class TaxidroidApplication extends Application {
    private static final String LOG_TAG = TaxidroidApplication.class.getSimpleName();

    protected RoboInjector injector;

    @Override
    public void onCreate() {
        super.onCreate();
        injector = RoboGuice.getInjector(this);
        initSharedPreferences();
        initLogger();
        initDatabaseManager(injector.getInstance(DatabaseManager.class));
    }

    /**
     * Returns the XML resource of preference defaults, or null to skip applying defaults.
     */
    protected abstract Integer getPreferencesDefaultValuesXmlResource();

    private void initSharedPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs only until INITED is committed, so the device ID is generated once and kept across
        // launches.
        if (!prefs.getBoolean(C.prefs.INITED, false)) {
            Integer prefsResId = getPreferencesDefaultValuesXmlResource();
            if (prefsResId != null) {
                PreferenceManager.setDefaultValues(this, prefsResId, false);
            }
            // The device ID falls back in order: telephony ID as is, serial number from the hidden
            // SystemProperties class prefixed "SN:", ANDROID_ID prefixed "ANID:", and finally a
            // random UUID prefixed "UUID:".
            String deviceId = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (deviceId == null) {
                try {
                    // Read through reflection because SystemProperties is not public API; any
                    // failure is swallowed and leaves deviceId null so the next fallback runs.
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    Method get = c.getMethod("get", String.class);
                    deviceId = (String) get.invoke(c, "ro.serialno");
                    if (StringUtils.isNotBlank(deviceId)) {
                        deviceId = "SN:" + deviceId;
                    } else {
                        deviceId = null;
                    }
                } catch (Exception e) {
                }
                if (deviceId == null) {
                    deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (deviceId != null) {
                        deviceId = "ANID:" + deviceId;
                    }
                }
                if (deviceId == null) {
                    deviceId = "UUID:" + UUID.randomUUID().toString();
                }
            }
            // ID and flag go in one commit, so a crash before it simply repeats first-run setup.
            prefs.edit()
                    .putString(C.prefs.DEVICE_ID, deviceId)
                    .putBoolean(C.prefs.INITED, true)
                    .commit();
        }

        // Everything below is rewritten on every launch, keeping version, build and logger
        // settings in step with the installed package and resources.
        SharedPreferences.Editor editor = prefs.edit();

        PackageInfo packageInfo;
        try {
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        editor.putInt(C.prefs.APP_VERSION_CODE, packageInfo.versionCode);
        editor.putString(C.prefs.APP_VERSION_NAME, packageInfo.versionName);

        try {
            AssetManager am = this.getAssets();
            // Only the first line of the build asset is read and parsed as a long.
            BufferedReader reader = new BufferedReader(new InputStreamReader(am.open("build")));
            editor.putLong(C.prefs.APP_BUILD_NUMBER, Long.parseLong(reader.readLine()));
            reader.close();
        } catch (IOException e) {
            Logger.w(LOG_TAG, "no build in the assests");
            // A missing asset stores a fixed fallback build number instead of failing startup.
            editor.putLong(C.prefs.APP_BUILD_NUMBER, 220000000000L);
        }

        editor.putString(C.prefs.LOGGER_DIR, this.getFilesDir().getPath());
        editor.putString(C.prefs.LOGGER_PATTERN, this.getString(R.string.logger_pattern));
        editor.putString(C.prefs.LOGGER_FILE_NAME, this.getString(R.string.logger_fileName));
        editor.putInt(C.prefs.LOGGER_MAX_FILE_SIZE, this.getResources().getInteger(R.integer.logger_maxFileSize));
        editor.putInt(C.prefs.LOGGER_MAX_BACKUP_FILES, this.getResources().getInteger(R.integer.logger_maxBackupFiles));
        editor.putInt(C.prefs.LOGGER_MAX_LOG_LENGHT, this.getResources().getInteger(R.integer.logger_maxLogLenght));

        editor.commit();
    }

    /**
     * Loads DbName and DbVersion from the subclass's properties resource, records the name in
     * preferences, and hands a member-injected helper to the DatabaseManager; a null resource id
     * or null helper leaves the manager uninitialized here.
     */
    protected void initDatabaseManager(DatabaseManager<?> databaseManager) {
        Integer dbRawResId = getDbRawResource();
        if (dbRawResId != null) {
            Properties properties = new Properties();
            InputStream rawResourceIs = this.getResources().openRawResource(dbRawResId);
            try {
                properties.load(rawResourceIs);
                rawResourceIs.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            String dbName = properties.getProperty("DbName");
            // A missing DbVersion becomes 0; a file with DbVersion=3 gives the helper version 3.
            int dbVersion = Integer.parseInt(properties.getProperty("DbVersion", "0"));

            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(C.prefs.DB_NAME, dbName).commit();

            OrmLiteSqliteOpenHelper dbHelper = getDatabaseHelper(this, dbName, dbVersion);

            if (dbHelper != null) {
                // Injected before initHelper so the helper's fields are set when the manager
                // receives it.
                injector.injectMembers(dbHelper);
                databaseManager.initHelper(dbHelper);
            }
        }
    }

    protected abstract OrmLiteSqliteOpenHelper getDatabaseHelper(Context context, String dbName, int dbVersion);

    protected abstract Integer getDbRawResource();

    /**
     * Must run after initSharedPreferences, whose logger entries configLogger reads; the 10*1024
     * default matches Logger's own starting limit.
     */
    private void initLogger() {
        SharedPreferences prefs = injector.getProvider(SharedPreferences.class).get();

        LogConfigurator logConfigurator = new LogConfigurator();

        configLogger(logConfigurator, prefs);

        logConfigurator.configure();
        Logger.setMaxLogLenght(prefs.getInt(C.prefs.LOGGER_MAX_LOG_LENGHT, 10 * 1024));
    }

    protected void configLogger(LogConfigurator logConfigurator, SharedPreferences prefs) {
        // Joins directory and file name, so dir "/x/files" and name "app.log" give
        // "/x/files/app.log".
        logConfigurator.setFileName(prefs.getString(C.prefs.LOGGER_DIR, null) + File.separatorChar + prefs.getString(C.prefs.LOGGER_FILE_NAME, null));
        logConfigurator.setFilePattern(prefs.getString(C.prefs.LOGGER_PATTERN, null));
        logConfigurator.setMaxFileSize(prefs.getInt(C.prefs.LOGGER_MAX_FILE_SIZE, 1024));
        logConfigurator.setMaxBackupSize(prefs.getInt(C.prefs.LOGGER_MAX_BACKUP_FILES, 5));
        // TRACE at the root lets Logger.v and Logger.d pass their level checks unless other
        // configuration changes it.
        logConfigurator.setRootLevel(Level.TRACE);
    }
}
