/*
 * Application entry point for the client. On start it seeds default preferences, then installs the
 * injected crash handler as the process-wide default. It supplies no database helper, raw database
 * resource or preference defaults resource, and it turns off file logging.
 */
package com.telsaria.taxidroid.client.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telsaria.taxidroid.app.TaxidroidApplication;
import com.telsaria.taxidroid.client.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import roboguice.RoboGuice;

public class ClientApp extends TaxidroidApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        //set default server uri
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The first entry of R.array.serverUris becomes the default server. An empty array would
        // throw here.
        if (!preferences.contains(C.context.SERVER_URI)) {
            preferences.edit()
                    .putString(
                            C.context.SERVER_URI,
                            this.getResources().getStringArray(R.array.serverUris)[0]
                    )
                    .commit();
        }
        // Stores 120 as the default timeout only when no value is saved, so a value the user set
        // is kept.
        if (!preferences.contains(C.prefs.HTTP_TIMEOUT)) {
            preferences.edit().putInt(C.prefs.HTTP_TIMEOUT, 120).commit();
        }
        AppExceptionHandler exHandler = AppExceptionHandler.getInstance();
        // Injection must come before installation. Without it, prefs and eventManager would be
        // null when the first crash is handled.
        RoboGuice.getInjector(getApplicationContext()).injectMembers(exHandler);
        Thread.setDefaultUncaughtExceptionHandler(exHandler);
    }

    @Override
    protected OrmLiteSqliteOpenHelper getDatabaseHelper(
            Context context, String databaseName, int databaseVersion) {
        return null;
    }

    @Override
    protected Integer getDbRawResource() {
        return null;
    }

    @Override
    protected Integer getPreferencesDefaultValuesXmlResource() {
        return null;
    }

    @Override
    protected void configLogger(LogConfigurator logConfigurator, SharedPreferences prefs) {
        super.configLogger(logConfigurator, prefs);
        // Keeps the base logger setup but turns off log output to a file.
        logConfigurator.setUseFileAppender(false);
    }

}
