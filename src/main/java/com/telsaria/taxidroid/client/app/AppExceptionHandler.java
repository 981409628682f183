/*
 * Logs any uncaught throwable and uses a preference flag to decide between restarting the app and
 * a normal crash. On the first crash the flag key is absent, so it is written, a
 * RestartApplicationEvent is fired and the process exits with code 1. Once the key exists, crashes
 * go to the handler that was the default when this class loaded. ClientApp must inject the
 * preferences and event manager before installing the handler.
 */
package com.telsaria.taxidroid.client.app;

import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.telsaria.taxidroid.app.Logger;
import com.telsaria.taxidroid.events.GlobalEvent;

import roboguice.event.EventManager;

public class AppExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String LOG_TAG = AppExceptionHandler.class.getSimpleName();

    @Inject
    private SharedPreferences prefs;

    @Inject
    private EventManager eventManager;

    private static AppExceptionHandler instance = new AppExceptionHandler();

    /**
     * Read during class initialisation; ClientApp calls getInstance before
     * setDefaultUncaughtExceptionHandler, so this keeps the previous handler rather than this one.
     */
    private Thread.UncaughtExceptionHandler defaltHandler = Thread.getDefaultUncaughtExceptionHandler();

    private AppExceptionHandler() {

    }

    public static AppExceptionHandler getInstance() {
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.e(LOG_TAG, ex.getMessage(), ex);
        // Only the key's presence matters here, not its boolean value.
        if (prefs.contains(C.prefs.FATAL_ERROR_FORCE_CLOSE_CAUSE)) {
            defaltHandler.uncaughtException(thread, ex);
        } else {
            // add flag, that exception has been occurred
            prefs.edit().putBoolean(C.prefs.FATAL_ERROR_FORCE_CLOSE_CAUSE, true).commit();
            // fire global restart event
            eventManager.fire(new RestartApplicationEvent());
            // shutdown with abnormal exit code
            System.exit(1);
        }
    }

    @GlobalEvent
    public class RestartApplicationEvent {
    }

}
