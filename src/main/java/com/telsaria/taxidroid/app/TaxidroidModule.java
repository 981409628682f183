package com.telsaria.taxidroid.app;

import com.google.inject.AbstractModule;
import com.telsaria.taxidroid.activity.TaxidroidActivityDelegator;
import com.telsaria.taxidroid.events.TaxidroidEventManager;

import roboguice.event.EventManager;

/**
 * Application-wide Guice bindings.
 */
public class TaxidroidModule extends AbstractModule {
    @Override
    protected void configure() {
        //Bind roboguice EventManager to TaxidroidEventManager
        bind(EventManager.class).to(TaxidroidEventManager.class);

        //Class extender provider singleton
        bind(ClassExtendersProvider.class).asEagerSingleton();

        //TaxidroidActivityDelegator created through its provider
        bind(TaxidroidActivityDelegator.class).toProvider(ActivityDelegatorProvider.class);
    }
}
