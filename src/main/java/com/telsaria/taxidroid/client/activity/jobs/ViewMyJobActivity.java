/*
 * Opens the job monitor for a chosen job item, passing its jobId, and closes itself.
 */
package com.telsaria.taxidroid.client.activity.jobs;

import android.content.Intent;

import com.google.inject.Inject;
import com.telsaria.taxidroid.activity.list.ViewCollectionListItemActivity;
import com.telsaria.taxidroid.app.ClassExtendersProvider;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.ws.pojo.JobItem;

public class ViewMyJobActivity extends ViewCollectionListItemActivity<JobItem> {

    @Inject
    private ClassExtendersProvider extendersProvider;

    @Override
    protected void viewItem(JobItem entity) {
        Intent monitorJobIntent = new Intent(this, extendersProvider.get(MonitorJobActivity.class));
        monitorJobIntent.putExtra(C.extras.MONITOR_JOB_ID, entity.jobId);
        startActivity(monitorJobIntent);
        // finish removes this screen from the back stack, so Back from the monitor skips it.
        finish();
    }
}
