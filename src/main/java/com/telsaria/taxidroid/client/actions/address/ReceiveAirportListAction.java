/*
 * Fetches the airport list as a collection of short addresses. I/O failures set networkProblems
 * and return null, and server errors are rethrown unchecked. A null reply returns null with the
 * flag left clear.
 */
package com.telsaria.taxidroid.client.actions.address;

import com.google.inject.Inject;
import com.telsaria.taxidroid.actions.GetCollectionAction;
import com.telsaria.taxidroid.client.pojo.ShortAddress;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.AddressSearchResponse;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ReceiveAirportListAction extends GetCollectionAction<ShortAddress> {

    @Inject
    private ClientWsManager wsManager;

    public boolean networkProblems = false;

    @Override
    public Collection<ShortAddress> execute() {
        List<ShortAddress> result = null;

        // Cleared on each call so callers see only this run's outcome.
        networkProblems = false;
        try {
            AddressSearchResponse response = wsManager.doRequest("/addresses/airports", null, null, AddressSearchResponse.class);
            if (response != null) {
                // Arrays.asList wraps the array as a fixed-size list.
                result = Arrays.asList(response.addresses);
            }

        } catch (IOException e) {
            networkProblems = true;
        } catch (ServerException e) {
            throw new RuntimeException(e);
        }

        return result;
    }

}
