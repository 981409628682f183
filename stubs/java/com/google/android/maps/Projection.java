package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the Google Maps add-on's Projection, written from its callers: an equirectangular
 * projection around the map view's centre, where the whole 360 degrees of longitude span
 * 256 * 2^zoom pixels.
 */
public class Projection {

    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * @return pixels per microdegree at the current zoom
     */
    private double scale() {
        return 256.0 * (1 << mapView.zoom) / 360e6;
    }

    /**
     * @param out filled and returned, or null for a new Point
     */
    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) out = new Point();
        GeoPoint centre = mapView.getMapCenter();
        out.x = (int) Math.round(mapView.getWidth() / 2.0
                + (in.getLongitudeE6() - centre.getLongitudeE6()) * scale());
        // Latitude maps linearly here; the real add-on uses a Mercator projection, which stretches
        // latitude away from the equator.
        out.y = (int) Math.round(mapView.getHeight() / 2.0
                - (in.getLatitudeE6() - centre.getLatitudeE6()) * scale());
        return out;
    }

    /**
     * @return the point under the given view pixel, latitude kept within the poles
     */
    public GeoPoint fromPixels(int x, int y) {
        GeoPoint centre = mapView.getMapCenter();
        double latitude = centre.getLatitudeE6() - (y - mapView.getHeight() / 2.0) / scale();
        double longitude = centre.getLongitudeE6() + (x - mapView.getWidth() / 2.0) / scale();
        return new GeoPoint((int) Math.round(Math.max(-90e6, Math.min(90e6, latitude))),
                (int) Math.round(longitude));
    }
}
