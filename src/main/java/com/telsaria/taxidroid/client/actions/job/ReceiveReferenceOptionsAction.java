/*
 * Fetches the option values for a reference from "/reference/option" and returns the response's
 * values array. The request carries the reference's id and a master value. The constructor's
 * parentValue argument is stored as masterValue and sent under that name as the request's
 * masterValue.
 */
package com.telsaria.taxidroid.client.actions.job;

import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.ReferenceOptionRequest;
import com.telsaria.taxidroid.client.ws.pojo.ReferenceOptionResponse;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;
import java.util.UUID;

public class ReceiveReferenceOptionsAction extends ClientWsAction<String[]> {

    /**
     * Both fields start null and are public, so they can be replaced between construction and
     * execute. execute throws if either is null at the moment it runs.
     */
    public String masterValue = null;
    public UUID referenceId = null;

    public ReceiveReferenceOptionsAction(String parentValue, UUID referenceId) {

        this.masterValue = parentValue;
        this.referenceId = referenceId;
    }

    @Override
    public String[] execute(ClientWsManager wsManager) throws IOException, ServerException {

        if (masterValue == null) throw new NullPointerException("masterValue");
        if (referenceId == null) throw new NullPointerException("referenceId");

        ReferenceOptionRequest optRequest = new ReferenceOptionRequest();
        optRequest.entityId = referenceId;
        optRequest.masterValue = masterValue;
        ReferenceOptionResponse response = wsManager.doRequest(
                "/reference/option",
                optRequest,
                null,
                ReferenceOptionResponse.class);
        return response.values;
    }
}
