/*
 * Checks how AppExceptionHandler treats uncaught exceptions while MainActivity is the running
 * task. The first crash records FATAL_ERROR_FORCE_CLOSE_CAUSE in the injected preferences and
 * schedules an alarm that reopens MainActivity, without passing the error on. A second crash, with
 * that flag still stored, goes to the previous handler and schedules nothing. Starting
 * MainActivity again removes the flag, and the test polls until it is gone.
 */
package com.telsaria.taxidroid.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.telsaria.taxidroid.client.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class CrashRestartTest {

    @Test
    public void crashFlagsAndSchedulesTheRestartOnceAndTheMainScreenClearsTheFlag() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // A task with MainActivity as both base and top is registered with the shadow
        // ActivityManager, so a lookup of running tasks finds the app in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = main.getTaskId();
        task.baseActivity = task.topActivity = main.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // The device's own handler, which a second crash goes to.
        final List<Throwable> passedOn = new CopyOnWriteArrayList<Throwable>();
        // The previous handler is held in the private field defaltHandler of the singleton and is
        // replaced here by reflection. The string must match that field's name exactly, or
        // getDeclaredField throws NoSuchFieldException.
        Field previous = AppExceptionHandler.class.getDeclaredField("defaltHandler");
        previous.setAccessible(true);
        previous.set(AppExceptionHandler.getInstance(), new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                passedOn.add(ex);
            }
        });

        SecurityManager securityManager = System.getSecurityManager();
        // The handler ends the process; here the exit is refused so the test goes on.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so only exiting is refused.
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                // When System.exit is called in the crashing thread, this exception ends that
                // thread rather than the test run.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // crash() joins its thread, and the uncaught handler runs on that thread before it
            // ends, so the handler has finished when the checks start.
            crash();
            SharedPreferences prefs = RoboGuice.getInjector(app).getInstance(SharedPreferences.class);
            assertTrue(prefs.contains(C.prefs.FATAL_ERROR_FORCE_CLOSE_CAUSE));
            // Pending main looper work is run before the alarm is read.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            // getNextScheduledAlarm also removes the alarm it returns, so the later peek sees only
            // alarms set after this point.
            ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
            assertEquals(MainActivity.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
            assertTrue(passedOn.isEmpty());

            crash();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, passedOn.size());
            // Null here means the second crash set no alarm of its own.
            assertNull(alarms.peekNextScheduledAlarm());

            Robolectric.buildActivity(MainActivity.class, launch).setup();
            // The flag goes away asynchronously, so the loop checks every 50 ms for up to 5
            // seconds and idles the main looper each time. If the deadline passes first, the
            // assert below fails.
            for (long end = System.currentTimeMillis() + 5000; prefs.contains(C.prefs.FATAL_ERROR_FORCE_CLOSE_CAUSE) && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(prefs.contains(C.prefs.FATAL_ERROR_FORCE_CLOSE_CAUSE));
        } finally {
            // Restored even when an assert fails, so the refusal of exit does not outlive this
            // test.
            System.setSecurityManager(securityManager);
        }
    }

    private static void crash() throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("crash");
            }
        });
        thread.start();
        thread.join();
    }
}
