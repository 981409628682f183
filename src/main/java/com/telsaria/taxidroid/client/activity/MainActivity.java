/*
 * Serves as the app's home screen. On creation it records a restart intent, clears any stored
 * crash cause, builds the DeviceInfo kept in the shared ClientContext and wires three buttons.
 * Make booking and My details first run a logout when a session exists. Booking then goes through
 * LoginDelegator when there is no session, and opens either the references or the booking screen.
 * Preference flags checked in onResume choose at most one dialog. Injected event observers handle
 * server disconnects and restart requests, and a back press or any returning activity result also
 * runs a logout.
 */
package com.telsaria.taxidroid.client.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.inject.Inject;
import com.telsaria.taxidroid.activity.TaxidroidActivity;
import com.telsaria.taxidroid.app.ClassExtendersProvider;
import com.telsaria.taxidroid.app.TaxidroidAlertDialog;
import com.telsaria.taxidroid.app.utils.StringUtils;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.login.LogoutAction;
import com.telsaria.taxidroid.client.activity.booking.MakeBookingActivity;
import com.telsaria.taxidroid.client.activity.booking.ReferencesActivity;
import com.telsaria.taxidroid.client.activity.jobs.MonitorJobActivity;
import com.telsaria.taxidroid.client.activity.jobs.MyJobsActivity;
import com.telsaria.taxidroid.client.app.AppExceptionHandler;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.DeviceInfo;
import com.telsaria.taxidroid.client.ws.ClientWsManager;

import roboguice.event.Observes;
import roboguice.inject.InjectView;

public class MainActivity extends TaxidroidActivity {

    @Inject
    private SharedPreferences prefs;
    @Inject
    private ClientContext context;
    @Inject
    private LoginDelegator loginDeligator;
    @Inject
    private ClassExtendersProvider extendersProvider;

    @InjectView(tag = "main_make_booking")
    private Button makeBookingButton;
    @InjectView(tag = "main_my_bookings")
    private Button myBookingsButton;
    @InjectView(tag = "main_my_details")
    private Button myDetailsButton;

    /**
     * Built once in onCreate and used only when a restart event schedules the alarm.
     */
    private PendingIntent restartIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The PendingIntent wraps a copy of the launching intent with the same flags, so a
        // scheduled restart reopens this activity the way it was first started.
        restartIntent = PendingIntent.getActivity(getApplication().getBaseContext(), 0, new Intent(getIntent()), getIntent().getFlags());

        if (prefs.contains(C.prefs.FATAL_ERROR_FORCE_CLOSE_CAUSE)) {
            // Clear the stored crash cause after a short delay
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Thread.sleep(500);
                        // commit writes synchronously, so doing it inside doInBackground keeps the
                        // disk write off the UI thread.
                        prefs.edit().remove(C.prefs.FATAL_ERROR_FORCE_CLOSE_CAUSE).commit();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    return null;
                }
            }.execute(null, null);
        }

        // Device info is built before the listeners are attached, so context.deviceInfo is already
        // set by the time any button can be pressed.
        initDeviceInfo();
        initListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Bundle extras = getIntent().getExtras();
        // onStart runs each time the activity becomes visible again. Removing the extra before
        // starting the monitor screen stops a later return to this activity from opening the same
        // job a second time.
        if (extras != null && extras.containsKey(C.extras.MONITOR_JOB_ID)) {
            Intent intent = new Intent(this, extendersProvider.get(MonitorJobActivity.class));
            intent.putExtra(C.extras.MONITOR_JOB_ID, extras.getSerializable(C.extras.MONITOR_JOB_ID));
            getIntent().removeExtra(C.extras.MONITOR_JOB_ID);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request and result codes are ignored, so whichever child activity returns a result,
        // a logout follows.
        executeAction(new LogoutAction());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is an else-if, so one resume shows at most one dialog, with registration success
        // first. Each flag is cleared or reset when its dialog is shown, so the dialog appears
        // once until the flag is set again.
        if (prefs.contains(C.prefs.REGISTRATION_SUCCESS)) {
            showDialog(C.dialogs.REGISTRATION_SUCCESS);
            prefs.edit().remove(C.prefs.REGISTRATION_SUCCESS).commit();
        }
        else if (prefs.getBoolean(C.prefs.MY_DETAILS_ACCOUNT_BOOKING, false) && StringUtils.isEmpty(prefs.getString(C.prefs.MY_DETAILS_ACCOUNT_NUMBER, null))) {
            prefs.edit().putBoolean(C.prefs.MY_DETAILS_ACCOUNT_BOOKING, false).commit();
            showDialog(C.dialogs.NOT_FILLED_ACCOUNT_NUMBER);
        }
    }

    /**
     * Collects identifiers and screen and build details into a new DeviceInfo and replaces the one
     * held by the shared ClientContext.
     */
    private void initDeviceInfo() {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.imei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
        // This stays null until the DEVICE_ID preference has been stored.
        deviceInfo.deviceId = prefs.getString(C.prefs.DEVICE_ID, null);
        deviceInfo.appId = getString(R.string.app_id);
        deviceInfo.osVersion = Build.VERSION.RELEASE;
        deviceInfo.model = Build.MODEL;
        deviceInfo.fingerprint = Build.FINGERPRINT;
        try {
            // The package queried is the app's own, so NameNotFoundException is not expected here.
            // It is rethrown unchecked rather than leaving appVersion unset.
            deviceInfo.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        Display display = getWindowManager().getDefaultDisplay();
        deviceInfo.screenWidth = display.getWidth();
        deviceInfo.screenHeight = display.getHeight();
        context.deviceInfo = deviceInfo;
    }

    /**
     * The observer may be called off the UI thread, so closing activities and showing the Toast
     * are posted through runOnUiThread, while the logout is queued right away.
     */
    protected void onDisconnectedFromServerEvent(@Observes ClientWsManager.DisconnectedEvent event) {
        executeAction(new LogoutAction());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegator.closeTopActivities();
                Toast.makeText(MainActivity.this, R.string.main_disconnectedMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void onRestartApplicationEvent(@Observes AppExceptionHandler.RestartApplicationEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                // AlarmManager.RTC uses wall-clock time and does not wake the device. The restart
                // intent fires about 1000 ms after this call, once the top activities have been
                // closed.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
                delegator.closeTopActivities();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first, so the activity is already finishing when the logout
        // action is queued.
        super.onBackPressed();
        executeAction(new LogoutAction());
    }

    private void initListeners() {
        makeBookingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Any existing session is logged out before the booking flow chooses between
                // logging in and running the runnable directly.
                if (context.sessionId != null)
                    executeAction(new LogoutAction());
                Runnable makeBookingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // A null or zero-length reference array opens MakeBookingActivity. With
                        // one or more references, the user picks in ReferencesActivity first.
                        if (context.availableReferences != null && context.availableReferences.length > 0) {
                            startActivity(new Intent(MainActivity.this, ReferencesActivity.class));
                        } else {
                            startActivity(new Intent(MainActivity.this, extendersProvider.get(MakeBookingActivity.class)));
                        }
                    }
                };
                if (context.sessionId == null) {
                    loginDeligator.loginAndRun(makeBookingRunnable);
                } else {
                    makeBookingRunnable.run();
                }
            }
        });

        myBookingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // My bookings opens directly, with no session check and no logout.
                startActivity(new Intent(MainActivity.this, extendersProvider.get(MyJobsActivity.class)));
            }
        });

        myDetailsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (context.sessionId != null)
                    executeAction(new LogoutAction());
                startActivity(new Intent(MainActivity.this, extendersProvider.get(MyDetailsActivity.class)));
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        // The ids must match the showDialog calls in onResume. Any other id goes to the
        // superclass.
        switch (id) {
            case C.dialogs.REGISTRATION_SUCCESS: {
                // With cancelable off, back or outside touches cannot close the dialog. The
                // positive button's null listener just dismisses it.
                dialog = new TaxidroidAlertDialog.TaxidroidBuilder(this)
                        .setTitle(R.string.main_registrationSuccessHeader)
                        .setMessage(R.string.main_registrationSuccessMsg)
                        .setPositiveButton(R.string.main_registrationSuccessOk, null)
                        .setCancelable(false)
                        .create();
                break;
            }
            case C.dialogs.NOT_FILLED_ACCOUNT_NUMBER: {
                dialog = new TaxidroidAlertDialog.TaxidroidBuilder(this)
                        .setMessage(R.string.main_notFilledAccountNumberMsg)
                        .setPositiveButton(R.string.main_notFilledAccountNumber_okButton, null)
                        .setCancelable(false)
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

}
