package com.telsaria.taxidroid.client.activity.booking;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.activity.jobs.BaseJobActivity;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.pojo.enums.PaymentType;

import roboguice.inject.InjectView;

/**
 * Shows the job awaiting confirmation. Credit-card jobs go to the card list first. Other payment
 * types ask for confirmation straight away through the confirm dialog.
 */
public class ConfirmBookingActivity extends BaseJobActivity {

    @Inject
    private ConfirmBookingDelegator confirmBookingDelegator;
    @InjectView(tag = "confirmBooking_continueButton")
    private Button confirmButton;
    @InjectView(tag = "activity_header_view")
    private TextView activityHeaderView;
    

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.confirm_booking);
        activityHeaderView.setText(R.string.confirmBooking_header);
        confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                if (context.currentJob.paymentType == PaymentType.CREDIT_CARD) {
                    Intent paymentIntent = new Intent(ConfirmBookingActivity.this, CreditCardListActivity.class);
                    startActivity(paymentIntent);
                } else {
                    showDialog(C.dialogs.CONFIRM_JOB_CONFIRM);
                }
            }
        });

        updateViews();
        
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // All dialogs come from the delegator; an id it does not know yields null.
        return this.confirmBookingDelegator.onCreateDialog(id, args);
    }

}
