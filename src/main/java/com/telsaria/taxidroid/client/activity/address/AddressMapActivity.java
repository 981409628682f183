/*
 * Lets the user pick an address by moving a map. A position fix or the end of a map move runs a
 * lookup through the base class's receiveAddresses. Its candidates are kept in the addresses
 * field, and the first one is shown in the address text view. Tapping that text returns the first
 * candidate, the list button opens a dialog with all candidates, and the location button recenters
 * the map on the current position. addresses is either null or a non-empty array, which keeps
 * every addresses[0] read in range.
 */
package com.telsaria.taxidroid.client.activity.address;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.telsaria.taxidroid.activity.map.MapPoint;
import com.telsaria.taxidroid.activity.map.SelectAddressOnMapActivity;
import com.telsaria.taxidroid.app.utils.ArrayUtils;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.address.ReceiveAddressesByLocationAction;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.pojo.ShortAddress;
import com.telsaria.taxidroid.services.PositionService;
import com.telsaria.taxidroid.widget.TaxidroidMapView;

import roboguice.inject.InjectView;

public class AddressMapActivity extends SelectAddressOnMapActivity<ShortAddress> {

    @InjectView(tag = "selectAddressOnMap_myLocationButton")
    private ImageView myLocationButton;

    @InjectView(tag = "selectAddressOnMap_listImageButton")
    private ImageButton selectButton;

    @InjectView(tag = "activity_header_view")
    private TextView activityHeaderView;

    @InjectView(tag = "selectAddressOnMap_addressView")
    private TextView addressTextView;

    /**
     * Null until the first lookup, and set back to null whenever a lookup returns nothing.
     */
    private ShortAddress[] addresses = null;


    public AddressMapActivity() {
        super(new ReceiveAddressesByLocationAction());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mapView.setBuiltInZoomControls(true);

        initListeners();
        updateView();
    }

    private void updateView() {
        activityHeaderView.setText(R.string.selectAddressOnMap_header);
    }

    private void initListeners() {
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Both the connection and its service are checked because the service may not be
                // bound yet; a tap before binding does nothing.
                if (positionServiceConnection != null && positionServiceConnection.service != null) {
                    positionServiceConnection.service.getCurrentPosition(new PositionService.WaitPositionCallback() {
                        public void received(Location position) {
                            gotoLocation(position.getLatitude(), position.getLongitude(), C.CURRENT_LOCATION_ZOOM);
                        }
                    });
                }
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // With no candidates the list button gives the same no-addresses message the text
                // view shows.
                if (addresses == null) {
                    Toast.makeText(AddressMapActivity.this, R.string.selectAddressesOnMap_noAddresses, Toast.LENGTH_LONG).show();
                } else {
                    Bundle extras = new Bundle();
                    extras.putSerializable(C.extras.SELECT_ADDRESS_LIST, addresses);
                    // The dialog receives the whole candidate array, not only the first entry.
                    showDialog(C.dialogs.SELECT_ADDRESS_FROM_LIST, extras);
                }
            }
        });

        // The delay constant is handed to the map view with the listener; the new and old centers
        // are not used, and each reported move starts a fresh lookup.
        mapView.setOnMapMovedListener(new TaxidroidMapView.OnMapMovedListener() {
            public void onMoved(TaxidroidMapView view, GeoPoint newCenter, GeoPoint oldCenter) {
                doReceiveAddresses();
            }
        }, C.EVENT_MOVE_END_MAP_DELAY);

        addressTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Returns the first candidate, or null when the last lookup found none.
                finish(addresses != null ? addresses[0] : null);
            }
        });
    }

    @Override
    protected void bindPositionService(PositionService.WaitPositionCallback callback) {
        // The callback passed in is replaced, not wrapped, so only this one reaches the
        // superclass. On a fix it marks the point, centers the map at the current-location zoom
        // and looks up addresses there.
        PositionService.WaitPositionCallback searchCallback = new PositionService.WaitPositionCallback() {
            public void received(Location location) {
                redrawPoint(selectPointOverlay, new MapPoint(location.getLatitude(), location.getLongitude()));

                gotoLocation(location.getLatitude(), location.getLongitude(), C.CURRENT_LOCATION_ZOOM);

                doReceiveAddresses();
            }
        };

        super.bindPositionService(searchCallback);
    }

    @Override
    protected int getContentView() {
        return R.layout.select_address_on_map;
    }

    private void doReceiveAddresses() {
        receiveAddresses(new ReceiveAddressesCallback<ShortAddress>() {
            public void onReceived(ShortAddress[] addresses) {
                // An empty result is stored as null rather than as an empty array, so the null
                // checks in the click listeners cover it.
                if (ArrayUtils.isEmpty(addresses)) {
                    AddressMapActivity.this.addresses = null;
                    addressTextView.setText(R.string.selectAddressesOnMap_noAddresses);
                } else {
                    // The callback parameter shadows the field, hence the qualified this.
                    AddressMapActivity.this.addresses = addresses;
                    addressTextView.setText(addresses[0].formattedAddress);
                }
            }
        });
    }
}
