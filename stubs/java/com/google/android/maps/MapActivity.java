package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the Google Maps add-on's MapActivity, written from its callers: a plain
 * Activity that hosts a MapView.
 */
public abstract class MapActivity extends Activity {

    /**
     * @return whether the screen shows route information
     */
    protected abstract boolean isRouteDisplayed();
}
