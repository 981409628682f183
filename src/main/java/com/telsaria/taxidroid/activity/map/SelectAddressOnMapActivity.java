/*
 * Lets the user pick a point on a map and returns an address for it. onCreate adds one pin overlay
 * that either follows the map centre or jumps to taps. The pin starts at a passed location, or at
 * the current position from a bound PositionService when none is given. receiveAddresses reads the
 * pin's point and runs the address action off the main thread. One match finishes at once, several
 * open a choice dialog, and none shows a toast. finish(T) puts the chosen address into the
 * launching intent as the result.
 */
package com.telsaria.taxidroid.activity.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.telsaria.taxidroid.R;
import com.telsaria.taxidroid.actions.address.ReceiveAddressesAction;
import com.telsaria.taxidroid.app.C;
import com.telsaria.taxidroid.app.TaxidroidAlertDialog;
import com.telsaria.taxidroid.services.LocalBinderServiceConnection;
import com.telsaria.taxidroid.services.PositionService;

import java.io.Serializable;

public abstract class SelectAddressOnMapActivity<T extends SearchableAddress> extends MapActivity {
	protected LocalBinderServiceConnection<PositionService> positionServiceConnection;
	protected MapPointOverlay selectPointOverlay;

	protected ReceiveAddressesAction<T> receiveAddressesAction;

	/**
	 * Start location from the intent; stays null when none is passed.
	 */
	protected HasCoordinates point;
	/**
	 * Subclasses using the no-argument constructor must set receiveAddressesAction before calling
	 * receiveAddresses.
	 */
	protected SelectAddressOnMapActivity(ReceiveAddressesAction<T> action) {
		this.receiveAddressesAction = action;
	}

	protected SelectAddressOnMapActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		// Checked before super.onCreate, so a missing marker id fails before anything else is set
		// up.
		if (extras == null || !extras.containsKey(C.extras.LOCATION_MARKER_DRAWABLE_RES_ID))
			throw new NullPointerException("no marker. put drawable res id with key LOCATION_MARKER_DRAWABLE_RES_ID");

		super.onCreate(savedInstanceState);

		// 0,0 also means no start location (checked below), so a passed point exactly at 0,0 still
		// triggers a position lookup.
		double latitude = 0, longidute = 0;
		if(getIntent().hasExtra(C.extras.SET_START_LOCATION_TO)) {
			// The extra must implement HasCoordinates or this cast throws.
			point = (HasCoordinates)getIntent().getExtras().get(C.extras.SET_START_LOCATION_TO);
			latitude = point.getLatitude();
			longidute = point.getLongitude();

			MapController mc = mapView.getController();
			mc.animateTo(getGeoPoint(latitude, longidute));
			mc.setZoom(17);
		}
		Drawable pin = getResources().getDrawable(extras.getInt(C.extras.LOCATION_MARKER_DRAWABLE_RES_ID));
		if (extras.containsKey(C.extras.CENTERING_MARKER)) {
			// the marker follows the map center
			selectPointOverlay = new MapPointOverlay(new MapPoint(pin, latitude, longidute)) {
					@Override
					public void draw(Canvas canvas, MapView mapView, boolean b) {
						GeoPoint p = mapView.getMapCenter();
						redrawPoint(this, new MapPoint(
								((double) p.getLatitudeE6()) / 1e6,
								((double) p.getLongitudeE6()) / 1e6
						));
						super.draw(canvas, mapView, false);
					}
				};
		} else  {
			// the marker moves to the tapped point
			selectPointOverlay = new MapPointOverlay(new MapPoint(pin, latitude, longidute)) {
					@Override
					public boolean onTap(GeoPoint p, MapView mapView) {
						// Returning true consumes the tap.
						redrawPoint(this, new MapPoint(
								((double) p.getLatitudeE6()) / 1e6,
								((double) p.getLongitudeE6()) / 1e6
						));
						return true;
					}
				};
		}
		mapView.getOverlays().add(selectPointOverlay);

		if(latitude == 0 && longidute == 0) {
			// One-shot: after the first fix the service is unbound and the field cleared, so
			// onDestroy does not unbind it again.
			bindPositionService(new PositionService.WaitPositionCallback() {
					public void received(Location location) {
						redrawPoint(selectPointOverlay,
								new MapPoint(location.getLatitude(), location.getLongitude()));
						gotoLocation(location.getLatitude(), location.getLongitude(), C.CURRENT_LOCATION_ZOOM);
						unbindService(positionServiceConnection);
						positionServiceConnection = null;
					}
				});
		}
	}

	protected void bindPositionService(final PositionService.WaitPositionCallback callback) {
		// Kept in a field so both the callback and onDestroy can unbind it.
		positionServiceConnection = new LocalBinderServiceConnection<PositionService>() {
				@Override
				public void onServiceConnected(PositionService service) {
					service.getCurrentPosition(callback);
				}
			};

		bindService(new Intent(this, PositionService.class), positionServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected abstract int getContentView();

	protected void receiveAddresses() {
		// Indeterminate progress dialog, dismissed in the callback whatever the result.
		final ProgressDialog dialog  = ProgressDialog.show(SelectAddressOnMapActivity.this,
				getString(R.string.selectAddressesOnMap_prodressTitle),
				getString(R.string.selectAddressesOnMap_prodressMsg),
				true
		);

		receiveAddresses(new ReceiveAddressesCallback<T>() {
				public void onReceived(T[] addresses) {
					dialog.dismiss();
					// A null or empty result falls through to the toast.
					if(addresses != null && addresses.length > 0) {
						if(addresses.length == 1) {
							finish(addresses[0]);
						} else {
							Bundle extras = new Bundle();
							// The candidates travel in the Bundle to onCreateDialog, which reads
							// them back by the same key.
							extras.putSerializable(C.extras.SELECT_ADDRESS_LIST, addresses);
							showDialog(C.dialogs.SELECT_ADDRESS_FROM_LIST, extras);
						}
					} else {
						Toast.makeText(SelectAddressOnMapActivity.this, R.string.selectAddressesOnMap_noAddresses, Toast.LENGTH_LONG).show();
					}
				}
			});
	}


	protected void receiveAddresses(final ReceiveAddressesCallback<T> callback) {
		if(receiveAddressesAction == null) {
			throw new NullPointerException("receiveAddressesAction");
		}
		if(callback == null) {
			throw new NullPointerException("callback");
		}

		new AsyncTask<Void, Void, T[]>() {
				@Override
				protected T[] doInBackground(Void... params) {
					// With a single item, the overlay's centre is the pin's point, converted back
					// from E6 to degrees.
					double latitude = (double) selectPointOverlay.getCenter().getLatitudeE6() / 1E6;
					double longitude = (double) selectPointOverlay.getCenter().getLongitudeE6() / 1E6;
					// The shared action is updated with the coordinates just before it runs on the
					// background thread.
					receiveAddressesAction.setCoordinates(latitude, longitude);
					return executeAction(receiveAddressesAction);
				}

				@Override
				protected void onPostExecute(T[] addresses) {
					// Runs on the main thread, so the callback may touch dialogs and views.
					callback.onReceived(addresses);
				}
			}.execute(null, null);
	}

	public interface ReceiveAddressesCallback<T> {
		void onReceived(T[] addresses);
	}

	protected void finish(T address) {
		if(address != null) {
			// The result is the launching intent plus the address, which must be Serializable.
			getIntent().putExtra(C.extras.SELECTED_ADDRESS, (Serializable) address);
			setResult(Activity.RESULT_OK, getIntent());
		} else {
			// A null address ends the activity as cancelled.
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Non-null only while a position fix is still awaited.
		if(positionServiceConnection != null) {
			unbindService(positionServiceConnection);
			positionServiceConnection = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		if(id == C.dialogs.SELECT_ADDRESS_FROM_LIST) {
			final T[] addresses = (T[]) args.getSerializable(C.extras.SELECT_ADDRESS_LIST);
			String[] addressNames = new String[addresses.length];
			for(int i = 0; i < addressNames.length; i++) addressNames[i] = addresses[i].getAddress();

			TaxidroidAlertDialog.TaxidroidBuilder builder = new TaxidroidAlertDialog.TaxidroidBuilder(this);
			// Entry 0 is preselected, so OK with no other choice returns the first address.
			builder.setTitle(R.string.selectAddressesOnMap_selectFromListTitle)
					.setSingleChoiceItems(addressNames, 0, null)
					.setNegativeButton(R.string.selectAddressesOnMap_selectFromListCancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// removeDialog rather than dismiss, so the next showDialog builds a
							// fresh dialog with the new candidates instead of reusing the cached
							// one.
							removeDialog(C.dialogs.SELECT_ADDRESS_FROM_LIST);
						}
					})
					.setPositiveButton(R.string.selectAddressesOnMap_selectFromListOk, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(C.dialogs.SELECT_ADDRESS_FROM_LIST);
							finish(addresses[((AlertDialog)dialog).getListView().getCheckedItemPosition()]);
						}
					});

			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}

}
