package com.telsaria.taxidroid.stubs.host;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Stand-in for the device's GpsStatus listeners (LocationManager.addGpsStatusListener) on
 * Robolectric, the app's host. Robolectric's own ShadowLocationManager refuses them on every API
 * level above 30, where the device refuses them only to apps that target Android 12 or later; the
 * app targets API 17, so the device keeps them, and so does this shadow. Fixes are fed as with
 * ShadowLocationManager. Every test and the start use it through src/test/resources/robolectric.properties.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusListeners extends ShadowLocationManager {
    private final Set<GpsStatus.Listener> gpsStatusListeners = new HashSet<GpsStatus.Listener>();

    @Override
    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // Listeners are only stored, never called, unlike LocationManager, which calls
        // onGpsStatusChanged when the GPS engine starts, stops or fixes.
        gpsStatusListeners.add(listener);
        return true;
    }

    @Override
    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }
}
