package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Stand-in for the Google Maps add-on's Overlay, written from its callers: something a MapView
 * draws over the map and offers touches and taps to. Does nothing unless overridden.
 */
public abstract class Overlay {

    /**
     * The real Overlay also offers key, trackball and drawAt methods, left out here.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Called by MapView for every frame; the result (whether to redraw at once) is not used.
     */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }

    /**
     * @return true when the touch is used up and the map must not see it
     */
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }

    /**
     * @return true when the tap is handled and the overlays below must not see it
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
