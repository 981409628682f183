package com.telsaria.taxidroid.app.utils;

import android.os.SystemClock;

import java.util.Date;

public class TimeProvider {

    /**
     * The offset is fixed at class load. Elapsed real time goes on during deep sleep, so results
     * keep up with wall-clock time.
     */
    public static long timeDelta = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    public static Date getDate() {
        long uptimeMillis = getTimeMillis();
        return new Date(uptimeMillis);
    }

    public static long getTimeMillis() {
        long uptimeMillis = SystemClock.elapsedRealtime();
        return uptimeMillis + timeDelta;
    }
}
