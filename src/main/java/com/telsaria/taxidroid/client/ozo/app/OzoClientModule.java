/*
 * Guice bindings for the Ozo client. WsManager and ClientWsManager both link to the eager
 * singleton OzoClientWsManager, so they share one instance. ClientContext is also a single shared
 * eager instance.
 */
package com.telsaria.taxidroid.client.ozo.app;

import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.app.ClientModule;
import com.telsaria.taxidroid.client.ozo.ws.OzoClientWsManager;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.ws.WsManager;

public class OzoClientModule extends ClientModule {

    @Override
    protected void configure() {
        bind(WsManager.class).to(OzoClientWsManager.class).asEagerSingleton();
        bind(ClientWsManager.class).to(OzoClientWsManager.class).asEagerSingleton();
        bind(ClientContext.class).asEagerSingleton();
        bind(OzoClientWsManager.class).asEagerSingleton();
    }
}
