/*
 * Draws a route line and marker bitmaps on a map. Points without a marker are joined in list order
 * by thick, round-capped lines in the map_route colour. Points with a marker are drawn in a second
 * pass as bitmaps, so they sit above the line. The list is held by reference and swapped by
 * changeRoute, and draw reads it again on every frame.
 */
package com.telsaria.taxidroid.activity.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.telsaria.taxidroid.R;

import java.util.List;

public class MapRouteOverlay extends Overlay {
	private List<MapPoint> points = null;

	public MapRouteOverlay(List<MapPoint> points) {
		this.points = points;
		this.changeRoute(points);
	}

	public void changeRoute(List<MapPoint> points) {
		this.points = points;
	}

	@Override
	public boolean draw(Canvas canvas, MapView mv, boolean shadow, long when) {
		super.draw(canvas, mv, shadow);

		// A new Paint is set up on each draw call.
		Paint paint = new Paint();

		paint.setDither(true);
		paint.setColor(mv.getContext().getResources().getColor(R.color.map_route));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(12);

		// MIN_VALUE marks no previous point; a point off the view's top or left has negative pixels.
		int x = Integer.MIN_VALUE, y = Integer.MIN_VALUE;

		// points must be non-null by the first draw.
		for (MapPoint p : points) {
			if (p.marker == null) {
				Point point = mv.getProjection().toPixels(
						new GeoPoint((int) (p.latitude * 1E6), (int) (p.longitude * 1E6)), null
				);

				// The first marker-less point only sets the start, so a single such point draws
				// nothing.
				if (x != Integer.MIN_VALUE) {
					canvas.drawLine(x, y, point.x, point.y, paint);
				}

				x = point.x;
				y = point.y;
			}
		}

		for (MapPoint point : points) {
			if (point.marker != null) {
				Point pt = mv.getProjection().toPixels(new GeoPoint((int)(point.latitude * 1e6), (int)(point.longitude * 1e6)), null);

				// Markers must be BitmapDrawables or this cast throws.
				Bitmap bitmap = ((BitmapDrawable) point.marker).getBitmap();
				// Anchors the bitmap at its bottom centre: a 40x60 bitmap at pixel (100,200) is
				// drawn from (80,140).
				canvas.drawBitmap(bitmap, pt.x - (bitmap.getWidth()/2), pt.y - bitmap.getHeight(), null);
			}
		}

		// Returning true asks the map to call draw again right away.
		return true;
	}

	public List<MapPoint> getPoints() {
		return points;
	}
}
