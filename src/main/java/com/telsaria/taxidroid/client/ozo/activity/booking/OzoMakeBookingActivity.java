/*
 * Extends the booking screen with an additional-information box that opens
 * OzoAdditionalInformationActivity for a result. It also replaces the service-selection dialog
 * with one that shows rates-and-policies text with clickable links above a single-choice list of
 * the available services. Choosing a service stores it on the shared current job, clears the job's
 * instructions and refreshes the views. Every other dialog id falls through to the parent.
 */
package com.telsaria.taxidroid.client.ozo.activity.booking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsaria.taxidroid.R;
import com.telsaria.taxidroid.app.TaxidroidAlertDialog;
import com.telsaria.taxidroid.client.activity.booking.MakeBookingActivity;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.JobService;

import roboguice.inject.InjectView;

public class OzoMakeBookingActivity extends MakeBookingActivity {
    @InjectView(tag = "bookingDetails_additionalInformationBox")
    private LinearLayout additionalInformationBox;

    @Override
    protected void initListeners() {
        super.initListeners();
        additionalInformationBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0; the child activity writes the notes straight to the shared
                // current job, so no result data is needed here.
                startActivityForResult(new Intent(OzoMakeBookingActivity.this, OzoAdditionalInformationActivity.class), 0);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Final so the selection listener below can assign the chosen service to it.
        final Job job = context.currentJob;
        Dialog result;
        switch (id) {
            // service selection dialog
            case C.dialogs.SELECT_SERVICE:
                final JobService[] services = context.availableServices;
                // Descriptions are index-aligned with services, so the list position picked later
                // maps back to services[position].
                String[] serviceDiscription = new String[services.length];
                for (int i = 0; i < serviceDiscription.length; i++) {
                    serviceDiscription[i] = services[i].description;
                }
                TextView message = (TextView) View.inflate(this, R.layout.dialog_message, null);
                message.setText(Html.fromHtml(getString(com.telsaria.taxidroid.client.ozo.R.string.service_ratesAndPolicies)));
                // Linkify turns plain URLs, email addresses and phone numbers in the text into
                // links, and LinkMovementMethod makes those links respond to taps.
                Linkify.addLinks(message, Linkify.ALL);
                message.setMovementMethod(LinkMovementMethod.getInstance());

                TaxidroidAlertDialog.TaxidroidBuilder builder = new TaxidroidAlertDialog.TaxidroidBuilder(this);
                // The first item, index 0, starts checked.
                builder.setTitle(com.telsaria.taxidroid.client.ozo.R.string.makeBooking_serviceSpinnerHeader)
                        .setView(message)
                        .setSingleChoiceItems(serviceDiscription, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog alertDialog = (AlertDialog) dialog;
                                int position = alertDialog.getListView().getCheckedItemPosition();
                                // getCheckedItemPosition returns -1 when no row is checked; in
                                // that case the dialog stays open and the job is unchanged.
                                if (position != -1) {
                                    job.service = services[position];
                                    serviceEdit.setText(job.service.description);
                                    // Instructions are cleared whenever a service is chosen, even
                                    // if it is the one already set.
                                    context.currentJob.instructions = null;
                                    dialog.dismiss();
                                    updateViews();
                                }
                            }
                        });

                result = builder.create();
                break;
            default:
                result = super.onCreateDialog(id, args);
        }
        return result;
    }
}
