/*
 * Polls the server for a driver position tied to one job and broadcasts each usable position as an
 * event. The job id arrives in the bind intent's extras; the first bind that carries extras builds
 * the receive action and starts the schedule inherited from ScheduleService, whose ticks run
 * execute. Failed requests are only logged, so that tick fires no event.
 */
package com.telsaria.taxidroid.client.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.inject.Inject;
import com.telsaria.taxidroid.actions.ActionExecutor;
import com.telsaria.taxidroid.app.Logger;
import com.telsaria.taxidroid.client.actions.job.ReceiveDriverPositionAction;
import com.telsaria.taxidroid.client.app.AppExceptionHandler;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.ws.pojo.DriverPositionResponse;
import com.telsaria.taxidroid.events.GlobalEvent;
import com.telsaria.taxidroid.services.LocalBinder;
import com.telsaria.taxidroid.services.ScheduleService;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import roboguice.event.EventManager;

public class MonitorDriverPositionService extends ScheduleService {
    private static final String LOG_TAG = MonitorDriverPositionService.class.getSimpleName();

    @Inject
    private ActionExecutor actionExecutor;

    @Inject
    private EventManager eventManager;

    @Inject
    private ClientContext context;

    /**
     * Built once in onBind and reused on every tick; its networkProblems and serverError flags are
     * read after each execution.
     */
    private ReceiveDriverPositionAction action;

    public MonitorDriverPositionService() {
        super("monitor-driver-position-service", AppExceptionHandler.getInstance());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the first bind with extras starts polling; later binds just get a new binder
        // without rebuilding the action or restarting the schedule.
        if (scheduler == null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                UUID jobId = (UUID) extras.getSerializable(C.extras.MONITOR_SERVICE_JOB_ID);
                action = new ReceiveDriverPositionAction(jobId);
                // The driverPositionServiceDelay setting is passed as a count of seconds, so a
                // value of 15 means 15 seconds.
                startScheduler(0, context.settings.driverPositionServiceDelay.intValue(), TimeUnit.SECONDS);
            }
        }
        return new LocalBinder(this);
    }

    @Override
    protected void execute() {
        DriverPositionResponse position = actionExecutor.execute(action);
        // Error flags are checked before the response is read, and an event fires only when both
        // coordinates are present, so listeners never get a half-filled position.
        if (action.networkProblems) {
            Logger.w(LOG_TAG, "Network problems. Can't receive driver position");
        } else if (action.serverError) {
            Logger.w(LOG_TAG, "Server Error. Can't receive driver position");
        } else if (position.latitude != null && position.longitude != null) {
            eventManager.fire(new ReceivedDriverPositionEvent(position.latitude, position.longitude));
        }
    }

    /**
     * Global event for subscribers outside this service; the private constructor lets only the
     * service create one.
     */
    @GlobalEvent
    public class ReceivedDriverPositionEvent {
        private double latitude;
        private double longitude;

        private ReceivedDriverPositionEvent(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
