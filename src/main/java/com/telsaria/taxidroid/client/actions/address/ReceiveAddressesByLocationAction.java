/*
 * Reverse-geocodes the inherited latitude and longitude into nearby short addresses, capped by the
 * configured loading limit. A reply whose status is not OK becomes a ServerException carrying the
 * server's error message, and a null reply yields null.
 */
package com.telsaria.taxidroid.client.actions.address;

import com.google.inject.Inject;
import com.telsaria.taxidroid.actions.address.ReceiveAddressesAction;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.ShortAddress;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.AddressSearchByPositionRequest;
import com.telsaria.taxidroid.client.ws.pojo.AddressSearchResponse;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;
import com.telsaria.taxidroid.ws.ServerException;
import com.telsaria.taxidroid.ws.WsManager;

import java.io.IOException;

public class ReceiveAddressesByLocationAction extends ReceiveAddressesAction<ShortAddress> {

    @Inject
    private ClientContext context;

    @Override
    public ShortAddress[] execute(WsManager wsManager) throws IOException, ServerException {
        ShortAddress[] result = null;
        AddressSearchByPositionRequest request = new AddressSearchByPositionRequest();
        request.latitude = latitude;
        request.longitude = longitude;
        request.limit = context.settings.addressLoadingLimit;
        // The inherited signature takes the generic manager, so it is cast, and a manager of
        // another type throws ClassCastException.
        ClientWsManager clientWsManager = (ClientWsManager) wsManager;
        AddressSearchResponse response = clientWsManager.doRequest("/addresses/position", request, null, AddressSearchResponse.class);
        if (response != null) {
            if (response.status != ResponseStatus.OK) {
                throw new ServerException(response.errorMessage);
            }
            for(ShortAddress shortAddress : response.addresses) {
                // Entries the server left without coordinates take the queried point, so a null
                // latitude becomes the request latitude and the returned addresses carry a
                // position.
                if (shortAddress.latitude == null) shortAddress.latitude = this.latitude;
                if (shortAddress.longitude == null) shortAddress.longitude = this.longitude;
            }
            result = response.addresses;
        }
        return result;
    }
}
