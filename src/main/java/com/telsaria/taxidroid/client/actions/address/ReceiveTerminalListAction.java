/*
 * Requests the terminals of one airport, given by id and name, for a given search type. It returns
 * the whole server reply instead of only its addresses, so callers can also read fields such as
 * the status.
 */
package com.telsaria.taxidroid.client.actions.address;

import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.pojo.enums.AddressSearchType;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.AddressSearchResponse;
import com.telsaria.taxidroid.client.ws.pojo.TerminalsRequest;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;

public class ReceiveTerminalListAction extends ClientWsAction<AddressSearchResponse> {

    public String airportId;

    public String airportName;

    /**
     * The default of D is replaced by whatever the constructor receives, including null.
     */
    public AddressSearchType addressType = AddressSearchType.D;

    public ReceiveTerminalListAction(String airportId, String airportName, AddressSearchType addressType) {
        this.airportId = airportId;
        this.airportName = airportName;
        this.addressType = addressType;
    }

    @Override
    public AddressSearchResponse execute(ClientWsManager wsManager) throws IOException, ServerException {
        AddressSearchResponse result = null;
        TerminalsRequest request = new TerminalsRequest();
        request.airportId = airportId;
        request.name = airportName;
        request.type = addressType;
        // A null reply is returned as null, and a non-null one is passed through unchanged without
        // a status check.
        AddressSearchResponse response = wsManager.doRequest("/addresses/terminals", request, null, AddressSearchResponse.class);
        if (response != null) {
            result = response;
        }

        return result;
    }
}
