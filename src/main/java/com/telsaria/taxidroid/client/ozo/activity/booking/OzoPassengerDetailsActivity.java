/*
 * Hides the additional-information box on the passenger details screen on every view refresh,
 * after the parent's update has run.
 */
package com.telsaria.taxidroid.client.ozo.activity.booking;

import android.view.View;
import android.widget.LinearLayout;

import com.telsaria.taxidroid.client.activity.booking.PassengerDetailsActivity;

import roboguice.inject.InjectView;

public class OzoPassengerDetailsActivity extends PassengerDetailsActivity {
    @InjectView(tag = "passengerDetails_additionalInfoBox")
    private LinearLayout additionalInfoBox;

    @Override
    protected void updateViews() {
        super.updateViews();
        additionalInfoBox.setVisibility(View.GONE);
    }
}
