/*
 * Loads address suggestions as a collection, either by searching the set name or, with no name, by
 * fetching the available addresses for the chosen search type. The name path delegates to
 * ReceiveAddressesByNameAction through executeAction, while the other path calls the web service
 * directly with the configured loading limit. Callers read networkProblems after execute to tell a
 * failed fetch from a null result.
 */
package com.telsaria.taxidroid.client.actions.address;

import com.google.inject.Inject;
import com.telsaria.taxidroid.actions.GetCollectionAction;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.ShortAddress;
import com.telsaria.taxidroid.client.pojo.enums.AddressSearchType;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.AddressBookRequest;
import com.telsaria.taxidroid.client.ws.pojo.AddressSearchResponse;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ReceiveAddressListAction extends GetCollectionAction<ShortAddress> {

    public String addressName = null;

    public boolean networkProblems = false;

    public AddressSearchType addressType = AddressSearchType.D;

    @Inject
    private ClientContext context;

    @Inject
    private ClientWsManager wsManager;

    @Override
    public Collection<ShortAddress> execute() {
        List<ShortAddress> result = null;

        // Reset on each call so a flag from an earlier run does not carry over into this one.
        networkProblems = false;
        if (addressName != null) {
            ReceiveAddressesByNameAction action = new ReceiveAddressesByNameAction(addressName, addressType);
            ShortAddress[] response = executeAction(action);
            if (response != null) {
                result = Arrays.asList(response);
            } else {
                // A null array from the delegated action is taken as a network failure.
                networkProblems = true;
            }

        } else {
            try {
                AddressBookRequest addressSearchRequest = new AddressBookRequest();
                addressSearchRequest.type = addressType;
                addressSearchRequest.limit = context.settings.addressLoadingLimit;
                AddressSearchResponse response = wsManager.doRequest("/addresses/available", addressSearchRequest, null, AddressSearchResponse.class);
                if (response != null) {
                    result = Arrays.asList(response.addresses);
                }

            } catch (IOException e) {
                networkProblems = true;
            } catch (ServerException e) {
                // Server errors are not reported through the flag and escape unchecked instead.
                throw new RuntimeException(e);
            }
        }
        return result;
    }

}
