package com.telsaria.taxidroid.app.utils;

import android.os.SystemClock;

import java.util.Date;

public class TimeProvider {

    /**
     * The offset is fixed at class load. Uptime stops during deep sleep, so results can fall
     * behind wall-clock time.
     */
    public static long timeDelta = System.currentTimeMillis() - SystemClock.uptimeMillis();

    public static Date getDate() {
        long uptimeMillis = getTimeMillis();
        return new Date(uptimeMillis);
    }

    public static long getTimeMillis() {
        long uptimeMillis = SystemClock.uptimeMillis();
        return uptimeMillis + timeDelta;
    }
}
