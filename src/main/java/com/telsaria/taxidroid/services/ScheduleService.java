/*
 * Runs a subclass's execute() repeatedly on a single-thread scheduler, which startScheduler starts
 * and which stopScheduler or an unbind stops. run() names the worker thread on its first pass
 * after each start and passes any Throwable from execute() to the handler given in the
 * constructor.
 */
package com.telsaria.taxidroid.services;

import android.content.Intent;

import com.telsaria.taxidroid.app.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class ScheduleService extends TaxidroidService implements Runnable
{
    /**
     * Set back to null on unbind, so subclasses can tell when a new scheduler is needed.
     */
    protected volatile ScheduledExecutorService scheduler = null;

    private Thread.UncaughtExceptionHandler appExceptionHandler;
    private String serviceName;
    private boolean renamed = false;

    public ScheduleService(String serviceName, Thread.UncaughtExceptionHandler appExceptionHandler) {
        this.serviceName = serviceName;
        this.appExceptionHandler = appExceptionHandler;
    }

    @Override
    public void run() {

        if (!renamed) {
            Thread.currentThread().setName(serviceName);
            renamed = true;
        }

        // With scheduleWithFixedDelay, an exception escaping run() would silently cancel all later
        // runs; here it is reported to the handler instead.
        try {
            execute();
        } catch (Throwable th) {
            appExceptionHandler.uncaughtException(Thread.currentThread(), th);
        }
    }

    protected abstract void execute();

    protected void startScheduler(long initialDelay, long delay, TimeUnit unit) {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Fixed delay means each run starts delay units after the previous run ends, so runs never
        // overlap.
        scheduler.scheduleWithFixedDelay(this, initialDelay, delay, unit);
        renamed = false;
        Logger.d(this.getClass().getSimpleName(), "\"" + serviceName + "\" started successfuly");
    }

    protected void stopScheduler() {
        if (scheduler != null && !scheduler.isTerminated()) {
            if (!scheduler.isShutdown()) {
                scheduler.shutdown();
            }
            try {
                // Waits at most 10 seconds for a running execute() to finish; an interruption is
                // rethrown unchecked.
                scheduler.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopScheduler();
        scheduler = null;
        return super.onUnbind(intent);
    }
}
