package com.google.android.maps;

/**
 * Stand-in for the Google Maps add-on's MapController, written from its callers: moves and zooms
 * its MapView.
 */
public class MapController {

    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.centre = point;
        mapView.invalidate();
    }

    /**
     * Moves to the point at once; there is no animation in this stand-in.
     */
    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    /**
     * @return the zoom level set, kept within MIN_ZOOM..MAX_ZOOM
     */
    public int setZoom(int zoomLevel) {
        mapView.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        mapView.invalidate();
        return mapView.zoom;
    }
}
