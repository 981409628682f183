/*
 * Shows one marker on a Google map as an ItemizedOverlay that holds a single item. The constructor
 * anchors the marker at its bottom centre or its centre, then changeItem builds the one
 * OverlayItem from a MapPoint and calls populate so the overlay re-reads it. size and createItem
 * expose only that item, and draw always skips the shadow pass.
 */
package com.telsaria.taxidroid.activity.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public class MapPointOverlay extends ItemizedOverlay<OverlayItem> {
	private OverlayItem overlayItem;
	/**
	 * Last anchored marker; when a later point has no marker it is kept, so the pin image stays
	 * while its position changes.
	 */
	private Drawable marker = null;
	/**
	 * Only affects markers anchored by later changeItem calls; the setter does not re-anchor the
	 * current marker.
	 */
	private boolean boundCenterBottom = true;

	public MapPointOverlay(MapPoint point, boolean boundCenterBottom) {
		super(boundCenterBottom
				? ItemizedOverlay.boundCenterBottom(point.marker)
				: ItemizedOverlay.boundCenter(point.marker)
		);
		// The point must carry a marker, since the superclass needs a default one.
		if (point.marker == null)
			throw new IllegalArgumentException("MapPoint.marker can't ne null");

		this.boundCenterBottom = boundCenterBottom;
		this.changeItem(point);
	}


	public MapPointOverlay(MapPoint point) {
		this(point, true);
	}

	public void changeItem(MapPoint point) {
		// Degrees become integer microdegrees, truncated by the cast: 55.7558 gives 55755800.
		overlayItem = new OverlayItem(
				new GeoPoint(
						(int) (point.latitude * 1e6),
						(int) (point.longitude * 1e6)),
				"", ""
		);
		if (point.marker != null)
			marker = boundCenterBottom ? boundCenterBottom(point.marker) : boundCenter(point.marker);
		overlayItem.setMarker(marker);
		// Must follow every item change so the overlay reads size and createItem again.
		this.populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		if (i == 0)
			return overlayItem;
		return null;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, false);
	}

	@Override
	public int size() {
		// Zero only until the first changeItem runs; after that it is always 1.
		return overlayItem == null ? 0 : 1;
	}

	public Drawable getMarker() {
		return marker;
	}

	public boolean isBoundCenterBottom() {
		return boundCenterBottom;
	}

	public void setBoundCenterBottom(boolean boundCenterBottom) {
		this.boundCenterBottom = boundCenterBottom;
	}
}
