/*
 * Guice bindings for the client. Because the WsManager binding links to ClientWsManager, and
 * ClientWsManager is itself an eager singleton, both types inject the same instance. That instance
 * and ClientContext are created when the injector is built.
 */
package com.telsaria.taxidroid.client.app;

import com.google.inject.AbstractModule;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.ws.WsManager;

public class ClientModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(WsManager.class).to(ClientWsManager.class).asEagerSingleton();
        bind(ClientWsManager.class).asEagerSingleton();
        bind(ClientContext.class).asEagerSingleton();
    }
}
