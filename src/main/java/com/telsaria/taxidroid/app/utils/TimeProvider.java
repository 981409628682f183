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
        return new Date(getTimeMillis());
    }

    public static long getTimeMillis() {
        return SystemClock.elapsedRealtime() + timeDelta;
    }
}
