/*
 * Fetches a job's driver position by job id from "/job/driverPosition". A null id is rejected
 * before any request. The two trailing flags passed to doRequest are false then true, the opposite
 * of the true, false pair used by the delay, price and confirm actions.
 */
package com.telsaria.taxidroid.client.actions.job;

import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.DriverPositionRequest;
import com.telsaria.taxidroid.client.ws.pojo.DriverPositionResponse;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;
import java.util.UUID;

public class ReceiveDriverPositionAction extends ClientWsAction<DriverPositionResponse> {

    public UUID jobId;

    public ReceiveDriverPositionAction(UUID jobId) {
        this.jobId = jobId;
    }

    @Override
    public DriverPositionResponse execute(ClientWsManager wsManager) throws IOException, ServerException {

        if (jobId == null) throw new NullPointerException("jobId");

        DriverPositionRequest requets = new DriverPositionRequest();
        requets.jobId = jobId;
        return wsManager.doRequest("/job/driverPosition", requets, null, DriverPositionResponse.class, false, true);
    }
}
