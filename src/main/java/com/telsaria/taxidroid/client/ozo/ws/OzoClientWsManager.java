/*
 * Adds a JSON object factory for PriceRequest to the base manager's factories, so that type is
 * built as an OzoPriceRequest by OzoPriceRequestFactory.
 */
package com.telsaria.taxidroid.client.ozo.ws;

import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.PriceRequest;

import flexjson.ObjectFactory;

import java.util.Map;

public class OzoClientWsManager extends ClientWsManager {
    @Override
    protected Map<Class<?>, ObjectFactory> getFactories() {
        Map<Class<?>, ObjectFactory> factories = super.getFactories();
        factories.put(PriceRequest.class, OzoPriceRequestFactory.getInstance());
        return factories;
    }
}
