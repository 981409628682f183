/*
 * Watches one job for changes by polling its version number and fetching the full job only when
 * that number differs from the one held. The job id and the caller's known version arrive in the
 * bind intent's extras; the first bind with extras builds both actions and starts the schedule,
 * whose ticks run execute. A changed job is broadcast as an event and the held version advanced,
 * while network or server failures are logged and leave the held version untouched.
 */
package com.telsaria.taxidroid.client.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.inject.Inject;
import com.telsaria.taxidroid.actions.ActionExecutor;
import com.telsaria.taxidroid.app.Logger;
import com.telsaria.taxidroid.client.actions.job.ReceiveJobAction;
import com.telsaria.taxidroid.client.actions.job.ReceiveJobVersionAction;
import com.telsaria.taxidroid.client.app.AppExceptionHandler;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.events.GlobalEvent;
import com.telsaria.taxidroid.services.LocalBinder;
import com.telsaria.taxidroid.services.ScheduleService;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import roboguice.event.EventManager;

public class MonitorJobService extends ScheduleService {
    private static final String LOG_TAG = MonitorJobService.class.getSimpleName();

    @Inject
    private ActionExecutor actionExecutor;

    @Inject
    private EventManager eventManager;

    @Inject
    private ClientContext context;

    /**
     * Last version seen; if the extra is missing, Bundle.getInt yields 0, so the first successful
     * poll fetches the job unless the server also reports 0.
     */
    private int jobVersion;
    private ReceiveJobAction jobAction;
    private ReceiveJobVersionAction versionAction;

    public MonitorJobService() {
        super("monitor-job-service", AppExceptionHandler.getInstance());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the first bind with extras creates the actions and starts polling; later binds just
        // return a new binder.
        if (scheduler == null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                UUID jobId = (UUID) extras.getSerializable(C.extras.MONITOR_SERVICE_JOB_ID);
                jobVersion = extras.getInt(C.extras.MONITOR_SERVICE_JOB_VERSION);

                jobAction = new ReceiveJobAction(jobId);
                versionAction = new ReceiveJobVersionAction(jobId);
                startScheduler(0, context.settings.jobVersionServiceDelay.intValue(), TimeUnit.SECONDS);
            }
        }
        return new LocalBinder(this);
    }

    @Override
    protected void execute() {
        // The version is checked first and the full job requested only when it differs. Example:
        // with 3 held and the server reporting 4, the job is fetched, the event fired and 4
        // stored; on the next tick with the server still at 4, nothing happens.
        Integer version = actionExecutor.execute(versionAction);
        if (versionAction.networkProblems) {
            Logger.w(LOG_TAG, "Network problems. Can't get job version.");
        } else if (versionAction.serverError) {
            Logger.w(LOG_TAG, "Server Error. Can't get job version.");
        } else if (jobVersion != version) {
            Job job = actionExecutor.execute(jobAction);
            if (jobAction.networkProblems) {
                Logger.w(LOG_TAG, "Network problems. Can't update job.");
            } else if (jobAction.serverError) {
                Logger.w(LOG_TAG, "Server Error. Can't update job.");
            } else {
                eventManager.fire(new JobUpdatedEvent(job));
                // Advanced only after a successful fetch and event, so a failed fetch is retried
                // on the next tick because the versions still differ.
                jobVersion = version;
            }
        }
    }

    /**
     * Global event carrying the freshly fetched job; only this service can construct it.
     */
    @GlobalEvent
    public class JobUpdatedEvent {
        private Job job;

        private JobUpdatedEvent(Job job) {
            this.job = job;
        }

        public Job getJob() {
            return job;
        }
    }
}
