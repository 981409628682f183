package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the Google Maps add-on's OverlayItem, written from its callers: a point with an
 * optional marker. Title and snippet are not shown by this stand-in.
 */
public class OverlayItem {

    private final GeoPoint point;
    private Drawable marker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
    }

    public GeoPoint getPoint() {
        return point;
    }

    /**
     * @return the marker set, or null for the overlay's default one
     */
    public Drawable getMarker() {
        // Unlike the real getMarker, which takes a state bitset, this one takes no argument.
        return marker;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
    }
}
