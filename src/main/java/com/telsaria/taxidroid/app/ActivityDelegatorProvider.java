/*
 * Supplies a TaxidroidActivityDelegator built for the injected Activity, then fills the
 * delegator's injected members from that activity's RoboGuice injector before returning it.
 */
package com.telsaria.taxidroid.app;

import android.app.Activity;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.telsaria.taxidroid.activity.TaxidroidActivityDelegator;

import roboguice.RoboGuice;

public class ActivityDelegatorProvider implements Provider<TaxidroidActivityDelegator> {
    @Inject
    protected Activity activity;

    @Override
    public TaxidroidActivityDelegator get() {
        TaxidroidActivityDelegator delegator = new TaxidroidActivityDelegator(activity);
        // Skips view injection, so only the delegator's non-view members are injected.
        RoboGuice.getInjector(activity).injectMembersWithoutViews(delegator);
        return delegator;
    }
}
