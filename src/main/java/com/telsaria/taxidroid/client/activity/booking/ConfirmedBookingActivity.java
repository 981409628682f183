/*
 * Shows the confirmation screen for the booking held in context.currentJob. It builds a time line
 * from the ASAP delay or the prebooked date and a details line with the job number and either the
 * price or the saved account number. The exit button and the back key return to MainActivity with
 * the task's upper activities cleared. The monitor button also returns to MainActivity, passing
 * the job id so that screen can follow the job.
 */
package com.telsaria.taxidroid.client.activity.booking;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.telsaria.taxidroid.activity.TaxidroidActivity;
import com.telsaria.taxidroid.app.utils.BooleanUtils;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.activity.MainActivity;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.Job;

import java.text.SimpleDateFormat;

import roboguice.inject.InjectView;

public class ConfirmedBookingActivity extends TaxidroidActivity {
    @Inject
    private ClientContext context;
    @Inject
    private SharedPreferences prefs;

    @InjectView(tag = "confirmedBooking_timeMessageView")
    private TextView timeMessage;
    @InjectView(tag = "confirmedBooking_detailsMessageView")
    private TextView detailsMessage;

    @InjectView(tag = "activity_header_view")
    private TextView activityHeaderView;

    @InjectView(tag = "confirmedBooking_exitButton")
    private Button exitButton;
    @InjectView(tag = "confirmedBooking_monitorButton")
    private Button monitorButton;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.confirmed_booking);

        activityHeaderView.setText(R.string.confirmedBooking_header);

        initListeners();
        updateViews();
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    private void updateViews() {
        // The job is dereferenced without a null check, so a current job must be set before this
        // activity starts.
        Job job = context.currentJob;

        if (BooleanUtils.isTrue(job.asap)) {
            // For an ASAP job the delay is substituted into the resource format string.
            timeMessage.setText(String.format(getString(R.string.confirmedBooking_asapMessage), job.delay));
        } else {
            // A prebooked job shows its date formatted with a date pattern taken from the
            // resources rather than a fixed one.
            timeMessage.setText(String.format(getString(R.string.confirmedBooking_prebookMessage), new SimpleDateFormat(getString(R.string.confirmedBooking_prebookMessageFormat)).format(job.date)));
        }

        if (BooleanUtils.isTrue(context.settings.showPrice)) {
            // The leading-zero strip turns "000123" into "123". The price is shown only when the
            // showPrice setting is true.
            detailsMessage.setText(String.format(getString(R.string.confirmedBooking_detailsMessage), job.number.replaceFirst("^0*", ""), job.price.formattedGross));
        } else {
            // Without the price, the account number saved in preferences is shown instead; a
            // missing preference yields null.
            detailsMessage.setText(String.format(getString(R.string.confirmedBooking_detailsMessageAccount), job.number.replaceFirst("^0*", ""), prefs.getString(C.prefs.MY_DETAILS_ACCOUNT_NUMBER, null)));
        }
    }

    private void initListeners() {
        // The job is captured once here, so the monitor button sends the id of the job this screen
        // was opened for.
        final Job job = context.currentJob;
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit();
            }
        });
        monitorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConfirmedBookingActivity.this, MainActivity.class);
                intent.putExtra(C.extras.MONITOR_JOB_ID, job.id);
                // CLEAR_TOP removes activities stacked above an existing MainActivity, so the
                // booking screens do not remain behind it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Both the exit button and the back key come here, so back never steps into earlier booking
     * screens.
     */
    private void exit() {
        Intent intent = new Intent(this, MainActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
        finish();
    }
}
