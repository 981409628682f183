/*
 * Replaces the monitor-map view refresh. The header shows the current job's number. A driver panel
 * with callsign, car model and registration number is shown only when the job has a driver, and is
 * hidden otherwise.
 */
package com.telsaria.taxidroid.client.ozo.activity.jobs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.activity.jobs.MonitorJobMapActivity;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.Job;

import roboguice.inject.InjectView;

public class OzoMonitorJobMapActivity extends MonitorJobMapActivity {
    @Inject
    private ClientContext context;
    @InjectView(tag = "activity_header_view")
    private TextView activityHeaderView;
    @InjectView(tag = "monitorMap_driverInfoPanel")
    private LinearLayout driverInfoPanel;
    @InjectView(tag = "monitorMap_registerNumberView")
    private TextView registerNumberView;
    @InjectView(tag = "monitorMap_driverNameView")
    private TextView driverNameView;
    @InjectView(tag = "monitorMap_vehicleView")
    private TextView vehicleView;

    @Override
    public void updateViews() {
        Job job = context.currentJob;
        // The job number fills the format placeholder in the monitorMap_headerMap string.
        activityHeaderView.setText(String.format(getString(R.string.monitorMap_headerMap), job.number));
        // A null driver hides the whole panel rather than leaving the previous driver's details
        // visible.
        if (job.driver != null) {
            driverInfoPanel.setVisibility(View.VISIBLE);
            driverNameView.setText(job.driver.callsign);
            vehicleView.setText(job.driver.carModel);
            registerNumberView.setText(job.driver.carRegNumber);
        } else {
            driverInfoPanel.setVisibility(View.GONE);
        }
    }
}
