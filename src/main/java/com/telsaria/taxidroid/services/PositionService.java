/*
 * Tracks the device position for bound clients: binding registers one listener per location
 * provider plus a GPS status listener, and unbinding removes them. Each fix goes through
 * firePositionChangedEvent, which stores it as the current position, answers and drops any queued
 * one-shot WaitPositionCallbacks, then notifies the PositionChangedListeners with the
 * PositionSource chosen when the provider was registered. The GPS status listener keeps a flag
 * saying whether a satellite is used in the fix, and isLocationProviderAvailable combines that
 * flag with connectivity state to judge a fix's source. setFakeLocation injects a location through
 * the same path as real updates.
 */
package com.telsaria.taxidroid.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.google.inject.Inject;
import com.telsaria.taxidroid.app.C;
import com.telsaria.taxidroid.app.Logger;
import com.telsaria.taxidroid.entity.enums.PositionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import roboguice.service.RoboService;

public class PositionService extends RoboService
{
    private final static String LOG_TAG = PositionService.class.getSimpleName();

    @Inject
    private LocationManager locationManager;

    @Inject
    private ConnectivityManager connectivityManager;

    @Inject
    private SharedPreferences prefs;

    /**
     * Created lazily on the first add and reset to null when the last listener is removed, so
     * firing skips the loop when nobody listens.
     */
    private List<PositionChangedListener> listeners = null;
    /**
     * One-shot waiters for the next fix; the whole list is dropped once that fix is delivered, so
     * each registration is called only once.
     */
    private List<WaitPositionCallback> waitPositionCallbacks;

    /**
     * Filled in initListeners, one entry per registered provider, so onUnbind can remove exactly
     * those.
     */
    private List<LocationListener> locationListeners;

    private GpsStatus.Listener gpsStatusListener;

    /**
     * Last fix delivered, real or fake; null until the first one arrives, and onUnbind does not
     * clear it.
     */
    private Location currentPosition = null;
    /**
     * Written only by the GPS status listener; false until a satellite status event reports a
     * satellite used in the fix.
     */
    private boolean gpsAvailable = false;

    public PositionService() {
    }

    @Override
    public IBinder onBind(Intent extras) {
        // Must exist before initListeners runs, because that method adds to it; every call of
        // onBind makes a new list.
        locationListeners = Collections.synchronizedList(new ArrayList<LocationListener>());

        initListeners();

        return new LocalBinder(this);
    }

    private void initListeners() {
        List<String> providers = locationManager.getAllProviders();

        if (providers != null && !providers.isEmpty()) {
            for (String locationProvider : providers) {
                // The passive provider only relays fixes that other requests produce, so no
                // listener is registered for it.
                if (locationProvider.equals(LocationManager.PASSIVE_PROVIDER)) {
                    continue;
                }

                // Used only in the log line; disabled providers are still registered below.
                boolean enabled = locationManager.isProviderEnabled(locationProvider);

                PositionSource positionSource;
                if (locationProvider.equals(LocationManager.GPS_PROVIDER)) {
                    positionSource = PositionSource.GPS;
                } else if (locationProvider.equals(LocationManager.NETWORK_PROVIDER)) {
                    positionSource = PositionSource.MOBILE_NETWORK;
                } else {
                    positionSource = PositionSource.UNKNOWN;
                }
                LocationListener locationListener = new LocationListener(positionSource);

                locationListeners.add(locationListener);

                // Minimum time (milliseconds) and minimum distance (metres) between updates come
                // from preferences and default to 5000 ms and 5 m.
                locationManager.requestLocationUpdates(
                        locationProvider,
                        prefs.getInt(C.prefs.GPS_MIN_TIME, 5000),
                        prefs.getInt(C.prefs.GPS_MIN_DISTANCE, 5),
                        locationListener);

                Logger.d(LOG_TAG, "Provider \"" + locationProvider + "\" exists " + ((enabled) ? "and enabled" : "but disabled"));
            }
        } else {
            Logger.d(LOG_TAG, "Providers are null");
        }

        gpsStatusListener = new GpsStatus.Listener() {
            public void onGpsStatusChanged(int event) {
                // Only satellite status events change the flag; start, stop and first-fix events
                // leave it as it was.
                if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                    // Passing null makes getGpsStatus allocate a new status object on each event.
                    Iterable<GpsSatellite> gpsSatellites = locationManager.getGpsStatus(null).getSatellites();
                    for (GpsSatellite gpsSatellite : gpsSatellites) {
                        if (gpsSatellite.usedInFix()) {
                            gpsAvailable = true;
                            return;
                        }
                    }
                    gpsAvailable = false;
                }
            }
        };

        locationManager.addGpsStatusListener(gpsStatusListener);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);

        // Iterating a synchronized list requires holding the list's own lock.
        synchronized (locationListeners) {
            for (LocationListener locationListener : locationListeners) {
                locationManager.removeUpdates(locationListener);
            }
        }

        locationManager.removeGpsStatusListener(gpsStatusListener);
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    public Location getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Calls back at once, on the caller's thread, when a fix is already known; otherwise it queues
     * the callback until firePositionChangedEvent delivers the next fix.
     */
    public void getCurrentPosition(WaitPositionCallback waitPositionCallback) {
        if (currentPosition != null) {
            waitPositionCallback.received(currentPosition);
        } else {
            if (waitPositionCallbacks == null) {
                waitPositionCallbacks = new ArrayList<WaitPositionCallback>();
            }

            waitPositionCallbacks.add(waitPositionCallback);
        }
    }

    public boolean isGpsProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isGpsAvailable() {
        return gpsAvailable;
    }

    /**
     * The location and its provider must be non-null. A GPS fix counts only while a satellite is
     * used in the fix. A network fix is judged by its networkLocationType extra: "cell" needs a
     * connected mobile network that is not roaming, and "wifi" needs a connected Wi-Fi network.
     * For example, a "cell" fix received while roaming gives false, and so does any other provider
     * or type.
     */
    public boolean isLocationProviderAvailable(Location location) {
        boolean res;

        if (location.getProvider().equals(LocationManager.GPS_PROVIDER) && isGpsAvailable()) {
            res = true;
        } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {

            String networkSource = location.getExtras() == null ? null : (String) location.getExtras().get("networkLocationType");
            if (networkSource != null && networkSource.equals("cell")) {
                NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobile != null && mobile.isConnected() && !mobile.isRoaming()) {
                    res = true;
                } else {
                    res = false;
                }
            } else if (networkSource != null && networkSource.equals("wifi")) {
                NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi != null && wifi.isConnected()) {
                    res = true;
                } else {
                    res = false;
                }
            } else {
                res = false;
            }
        } else {
            res = false;
        }

        return res;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setFakeLocation(Location location, PositionSource positionSource) {
        firePositionChangedEvent(location, positionSource);
    }

    private void firePositionChangedEvent(Location location, PositionSource positionSource) {
        // Stored before any callback runs, so callbacks see the new value through
        // getCurrentPosition().
        currentPosition = location;

        if (waitPositionCallbacks != null) {
            for (WaitPositionCallback waitPositionCallback : waitPositionCallbacks) {
                waitPositionCallback.received(location);

            }
            // Dropping the list makes each waiter one-shot; later fixes reach only the
            // PositionChangedListeners.
            waitPositionCallbacks = null;
        }

        if (listeners != null) {
            synchronized (listeners) {
                // A copy, so a listener may remove itself from within its callback.
                for (PositionChangedListener listener : new ArrayList<PositionChangedListener>(listeners)) {
                    listener.onLocationChanged(location, positionSource);
                }
            }
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice for each fix.
     */
    public void addPositionChangedListener(PositionChangedListener listener) {
        if (listeners == null) {
            listeners = Collections.synchronizedList(new ArrayList<PositionChangedListener>());
        }
        listeners.add(listener);
    }

    public void removePositionChangedListener(PositionChangedListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                listeners = null;
            }
        }
    }

    /**
     * Remembers the PositionSource chosen in initListeners, so every fix from this provider is
     * reported with that source.
     */
    private class LocationListener implements android.location.LocationListener {
        private PositionSource source;

        public LocationListener(PositionSource source) {
            this.source = source;
        }

        /**
         * Provider status changes and enable/disable events are ignored; only fixes are forwarded.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            firePositionChangedEvent(location, source);
        }
    }

    public interface PositionChangedListener {
        /**
         * @param location      new Location
         * @param positionSource source on the Location
         */
        public void onLocationChanged(Location location, PositionSource positionSource);
    }

    /**
     * One-shot callback used by getCurrentPosition(WaitPositionCallback).
     */
    public interface WaitPositionCallback {
        public void received(Location location);
    }
}
