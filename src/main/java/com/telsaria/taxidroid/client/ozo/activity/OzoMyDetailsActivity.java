/*
 * Hides the cash-bookings row and its separator on the inherited my-details screen once the parent
 * activity has finished creating it.
 */
package com.telsaria.taxidroid.client.ozo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;

import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.activity.MyDetailsActivity;

import roboguice.inject.InjectView;

public class OzoMyDetailsActivity extends MyDetailsActivity {
    @InjectView(tag = "myDetails_cashBookingsBox")
    private TableRow cashBookingsBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the parent's setup is complete before these views are
        // changed.
        invisibleViews();
    }

    private void invisibleViews() {
        cashBookingsBox.setVisibility(View.GONE);
        findViewById(R.id.myDetails_cashBookingsSeparator).setVisibility(View.GONE);
    }
}
