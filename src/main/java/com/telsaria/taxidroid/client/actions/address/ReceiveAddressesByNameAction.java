/*
 * Searches addresses by free text for one search type through the client web service, capped by
 * the configured loading limit. Both inputs are required and are checked before any request is
 * built. A null reply returns null; otherwise the server's address array is returned.
 */
package com.telsaria.taxidroid.client.actions.address;

import com.google.inject.Inject;
import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.ShortAddress;
import com.telsaria.taxidroid.client.pojo.enums.AddressSearchType;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.AddressSearchByNameRequest;
import com.telsaria.taxidroid.client.ws.pojo.AddressSearchResponse;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;

public class ReceiveAddressesByNameAction extends ClientWsAction<ShortAddress[]> {

    public String addressName;

    public AddressSearchType addressType;

    @Inject
    private ClientContext context;

    public ReceiveAddressesByNameAction(String addressName, AddressSearchType addressType) {
        this.addressName = addressName;
        this.addressType = addressType;
    }

    @Override
    public ShortAddress[] execute(ClientWsManager wsManager) throws IOException, ServerException {
        ShortAddress[] result = null;

        // Missing inputs fail fast, with the field name as the message, before any network call.
        if (addressName == null) throw new NullPointerException("addressName");
        if (addressType == null) throw new NullPointerException("addressType");

        AddressSearchByNameRequest request = new AddressSearchByNameRequest();
        request.searchString = addressName;
        request.type = addressType;
        // The limit comes from shared settings, so every name search uses the same cap.
        request.limit = context.settings.addressLoadingLimit;

        AddressSearchResponse response = wsManager.doRequest("/addresses/all", request, null, AddressSearchResponse.class);
        if (response != null) {
            // The array is passed back without copying or filtering.
            result = response.addresses;
        }

        return result;
    }
}
