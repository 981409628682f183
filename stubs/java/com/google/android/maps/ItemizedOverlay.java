package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps add-on's ItemizedOverlay, written from its callers: draws the
 * items the subclass hands out, each marker placed by its bounds around the item's point.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /**
     * Sets the marker's bounds so its bottom centre sits on the point.
     */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int w = marker.getIntrinsicWidth();
        int h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h, w - w / 2, 0);
        return marker;
    }

    /**
     * Sets the marker's bounds so its centre sits on the point.
     */
    protected static Drawable boundCenter(Drawable marker) {
        int w = marker.getIntrinsicWidth();
        int h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Fetches the items again through size() and createItem(int).
     */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    /**
     * @return the middle of the box around the items, or null when there are none
     */
    public GeoPoint getCenter() {
        if (items.isEmpty()) return null;
        int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE;
        int minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
        for (Item item : items) {
            minLat = Math.min(minLat, item.getPoint().getLatitudeE6());
            maxLat = Math.max(maxLat, item.getPoint().getLatitudeE6());
            minLon = Math.min(minLon, item.getPoint().getLongitudeE6());
            maxLon = Math.max(maxLon, item.getPoint().getLongitudeE6());
        }
        return new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2);
    }

    /**
     * Draws each item's marker (or the default one) at its point; no shadow is drawn.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Point point = new Point();
        // Items are drawn in list order, so later items cover earlier ones. The add-on's
        // ItemizedOverlay by default sorts items by latitude, so that markers further south are
        // drawn on top.
        for (Item item : items) {
            Drawable marker = item.getMarker() != null ? item.getMarker() : defaultMarker;
            mapView.getProjection().toPixels(item.getPoint(), point);
            canvas.save();
            canvas.translate(point.x, point.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }
}
