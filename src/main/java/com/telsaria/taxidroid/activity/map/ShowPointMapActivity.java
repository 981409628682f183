/*
 * Reads a point and a marker resource id from the intent on each resume, draws that single marker
 * and centres the map on it at zoom 17.
 */
package com.telsaria.taxidroid.activity.map;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.telsaria.taxidroid.app.C;

/**
 * Shows point on map, into center of display
 * You need put point latitude in extras by C.extras.SHOW_POINT_LATITUDE key
 * and longitude by C.extras.SHOW_POINT_LONGITUDE
 * and marker drawable res id by C.extras.SHOW_POINT_DRAWABLE
 */
public class ShowPointMapActivity extends MapActivity {

	@Override
	protected void onResume() {
		// Runs on every resume, so the point is drawn again each time the activity comes back to
		// the front.
		super.onResume();

		// Extras must be present; a null Bundle fails at the first check.
		Bundle extras = getIntent().getExtras();

		// All three keys are required; each missing one throws IllegalArgumentException.
		if (!extras.containsKey(C.extras.SHOW_POINT_LATITUDE)) {
			throw new IllegalArgumentException("Put latitude in extras with key C.extras.SHOW_POINT_LATITUDE");
		}

		if (!extras.containsKey(C.extras.SHOW_POINT_LONGITUDE)) {
			throw new IllegalArgumentException("Put longitude in extras with key C.extras.SHOW_POINT_LONGITUDE");
		}

		if (!extras.containsKey(C.extras.SHOW_POINT_DRAWABLE)) {
			throw new IllegalArgumentException("Put drawable resId in extras with key C.extras.SHOW_POINT_DRAWABLE");
		}

		double latitude = extras.getDouble(C.extras.SHOW_POINT_LATITUDE);
		double longitude = extras.getDouble(C.extras.SHOW_POINT_LONGITUDE);
		int drawable = extras.getInt(C.extras.SHOW_POINT_DRAWABLE);

		// The id must name a drawable resource.
		Drawable marker = getResources().getDrawable(drawable);
		drawPoint(new MapPoint(marker, latitude, longitude));
		gotoLocation(latitude, longitude, 17);
	}
}
