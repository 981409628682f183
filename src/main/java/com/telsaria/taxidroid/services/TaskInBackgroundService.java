/*
 * Watches whether the app's own task is still in the foreground. Every 10 seconds, after a
 * 5-second start delay, execute() reads the most recent running task and compares its base
 * activity's package with the app's package. A foreground task from another package fires a
 * TaskInBackgroundEvent carrying that task's id, unless the package was registered through
 * addAdditinalComponent or addAdditionalComponentPackage. Unbinding clears those registrations and
 * stops the scheduler.
 */
package com.telsaria.taxidroid.services;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.google.inject.Inject;
import com.telsaria.taxidroid.app.Logger;
import com.telsaria.taxidroid.events.GlobalEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import roboguice.event.EventManager;

public class TaskInBackgroundService extends ScheduleService
{
    private static final String LOG_TAG = TaskInBackgroundService.class.getSimpleName();

    @Inject
    private ActivityManager am;
    @Inject
    private EventManager eventManager;

    private String taskPackage;
    private List<String> additionalComponentPackages;

    public TaskInBackgroundService() {
        super("taskInBackground-service", Thread.getDefaultUncaughtExceptionHandler());
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // The scheduler is null only before the first bind or after an unbind, so repeated binds
        // do not start a second schedule.
        if (scheduler == null) {
            taskPackage = getApplicationContext().getPackageName();
            startScheduler(5, 10, TimeUnit.SECONDS);
            Logger.d(LOG_TAG, "app task: \"" + taskPackage + "\"");
        }

        return new LocalBinder(this);
    }

    @Override
    protected void execute() {
        String activePackage;
        // Only the most recent task is requested; its base activity decides the package, and
        // topActivity is used only in log messages.
        final List<ActivityManager.RunningTaskInfo> recentTasks = am.getRunningTasks(1);
        final ActivityManager.RunningTaskInfo recentTaskInfo = recentTasks.get(0);

        activePackage = recentTaskInfo.baseActivity.getPackageName();
        // Example: if the foreground base activity belongs to a package added with
        // addAdditionalComponentPackage, the loop logs it and returns without an event. Any other
        // foreign package falls through and fires the event on every run until the app is in front
        // again.
        if (!taskPackage.equals(activePackage)) {
            if (additionalComponentPackages != null) {
                // Locked because iterating a synchronized list needs the list's own lock while
                // other threads may add to it.
                synchronized (additionalComponentPackages) {
                    for (String additionalComponentPackage : additionalComponentPackages) {
                        if (activePackage.equals(additionalComponentPackage)) {
                            Logger.d(LOG_TAG, "additional task \"" + activePackage + "/" + recentTaskInfo.topActivity.getShortClassName() + "\" is active now");
                            return;
                        }
                    }
                }
            }
            Logger.w(LOG_TAG, "current task is in background. \"" + activePackage + "/" + recentTaskInfo.topActivity.getShortClassName() + "\" is active now");
            eventManager.fire(new TaskInBackgroundEvent(recentTaskInfo.id));
        }
    }

    /**
     * Adds the package of every activity that resolves the intent as a default match; no match
     * adds nothing, and duplicates are kept.
     */
    public void addAdditinalComponent(Intent intent) {
        if (additionalComponentPackages == null) {
            additionalComponentPackages = Collections.synchronizedList(new ArrayList<String>());
        }
        List<ResolveInfo> resolveInfos = getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo: resolveInfos) {
            String packageName = resolveInfo.activityInfo.packageName;
            Logger.d(LOG_TAG, "added additional component \"" + packageName + "\"");
            additionalComponentPackages.add(packageName);
        }
    }

    public void addAdditionalComponentPackage(String packageName) {
        if (additionalComponentPackages == null) {
            additionalComponentPackages = Collections.synchronizedList(new ArrayList<String>());
        }
        Logger.d(LOG_TAG, "added additional component \"" + packageName + "\"");
        additionalComponentPackages.add(packageName);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (additionalComponentPackages != null) {
            // Cleared rather than nulled, so later additions reuse the same synchronized list.
            additionalComponentPackages.clear();
        }
        return super.onUnbind(intent);
    }

    @GlobalEvent
    public static class TaskInBackgroundEvent {

        private int taskId;

        /**
         * Private, so only this service creates the event.
         */
        private TaskInBackgroundEvent(int taskId) {
            this.taskId = taskId;
        }

        public int getTaskId() {
            return taskId;
        }
    }
}
