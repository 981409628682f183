/*
 * Deletes a saved credit card by id through "/creditCard/delete" and returns the server's
 * BaseResponse. The card id is fixed at construction, checked for null before the request, and
 * sent as creditCardId. The call uses the same true, false flag pair as the confirm and price
 * actions.
 */
package com.telsaria.taxidroid.client.actions.job;

import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.BaseResponse;
import com.telsaria.taxidroid.client.ws.pojo.DeleteCreditCardRequest;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;
import java.util.UUID;

public class SendDeleteCreditCardAction extends ClientWsAction<BaseResponse> {

    private UUID cardId;

    public SendDeleteCreditCardAction(UUID cardId) {
        this.cardId = cardId;
    }

    @Override
    public BaseResponse execute(ClientWsManager wsManager) throws IOException, ServerException {

        if (cardId == null) throw new NullPointerException("cardId");

        DeleteCreditCardRequest request = new DeleteCreditCardRequest();
        request.creditCardId = this.cardId;
        return wsManager.doRequest("/creditCard/delete", request, null, BaseResponse.class, true, false);

    }
}
