/*
 * Loads the user's saved credit cards from "/creditCard/load" through an injected ClientWsManager.
 * An IOException does not throw: it sets networkProblems and makes execute return null. A
 * ServerException is rethrown wrapped in a RuntimeException.
 */
package com.telsaria.taxidroid.client.actions.job;

import com.google.inject.Inject;
import com.telsaria.taxidroid.actions.GetCollectionAction;
import com.telsaria.taxidroid.client.pojo.CreditCard;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.LoadCreditCardResponse;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ReceiveCreditCardsAction extends GetCollectionAction<CreditCard> {

    @Inject
    private ClientWsManager wsManager;

    /**
     * Reset to false at the start of every execute and set to true only when the request throws
     * IOException, so it describes only the last call.
     */
    public boolean networkProblems = false;

    @Override
    public Collection<CreditCard> execute() {

        List<CreditCard> creditCards = null;

        try {
            networkProblems = false;
            LoadCreditCardResponse response = wsManager.doRequest(
                    "/creditCard/load",
                    null,
                    null,
                    LoadCreditCardResponse.class);
            // A null response gives an empty list rather than null, so null from execute only ever
            // follows an IOException.
            creditCards = response == null ? Collections.<CreditCard>emptyList() : Arrays.asList(response.creditCards);

        } catch (IOException e) {
            networkProblems = true;
        } catch (ServerException e) {
            throw new RuntimeException(e);
        }

        return creditCards;
    }
}
