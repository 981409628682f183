/*
 * Sets up the Ozo client application. After the base application's onCreate, five base classes are
 * passed to the injected ClassExtendersProvider, each paired with its Ozo subclass from this
 * package or the Ozo actions package. The pairs cover my details, the job map monitor, the job
 * price action, passenger details and make booking.
 */
package com.telsaria.taxidroid.client.ozo.app;

import com.google.inject.Inject;
import com.telsaria.taxidroid.app.ClassExtendersProvider;
import com.telsaria.taxidroid.client.actions.job.ReceiveJobPriceAction;
import com.telsaria.taxidroid.client.activity.MyDetailsActivity;
import com.telsaria.taxidroid.client.activity.booking.MakeBookingActivity;
import com.telsaria.taxidroid.client.activity.booking.PassengerDetailsActivity;
import com.telsaria.taxidroid.client.activity.jobs.MonitorJobMapActivity;
import com.telsaria.taxidroid.client.app.ClientApp;
import com.telsaria.taxidroid.client.ozo.actions.job.OzoReceiveJobPriceAction;
import com.telsaria.taxidroid.client.ozo.activity.OzoMyDetailsActivity;
import com.telsaria.taxidroid.client.ozo.activity.booking.OzoMakeBookingActivity;
import com.telsaria.taxidroid.client.ozo.activity.booking.OzoPassengerDetailsActivity;
import com.telsaria.taxidroid.client.ozo.activity.jobs.OzoMonitorJobMapActivity;

public class OzoClientApp extends ClientApp {
    @Inject
    private ClassExtendersProvider extendersProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        // Called after super.onCreate, so the pairs are added only once the base application has
        // finished its own setup.
        configExtenders();
    }

    private void configExtenders() {
        extendersProvider.add(MyDetailsActivity.class, OzoMyDetailsActivity.class);
        extendersProvider.add(MonitorJobMapActivity.class, OzoMonitorJobMapActivity.class);
        extendersProvider.add(ReceiveJobPriceAction.class, OzoReceiveJobPriceAction.class);
        extendersProvider.add(PassengerDetailsActivity.class, OzoPassengerDetailsActivity.class);
        extendersProvider.add(MakeBookingActivity.class, OzoMakeBookingActivity.class);
    }
}
