/*
 * Requests a job's delay from "/job/delay", sending only the job's service and the address id of
 * its first stop. The job is a public field set at construction. execute checks every value it
 * reads and throws before any request when one is missing.
 */
package com.telsaria.taxidroid.client.actions.job;

import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.Stop;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.DelayRequest;
import com.telsaria.taxidroid.client.ws.pojo.DelayResponse;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;

public class ReceiveDelayAction extends ClientWsAction<DelayResponse> {

    public Job job;

    public ReceiveDelayAction(Job job) {
        this.job = job;
    }

    @Override
    public DelayResponse execute(ClientWsManager wsManager) throws IOException, ServerException {

        if (job == null) throw new NullPointerException("job");
        if (job.service == null) throw new NullPointerException("job.service");
        if (job.stops == null) throw new NullPointerException("job.stops");
        if (job.stops.size() < 1) throw new IllegalArgumentException("job hasn't a pickup");
        // The first stop is treated as the pickup. Only its address id goes into the request,
        // unlike the airport delay action, which sends the whole stop.
        Stop pickup = job.stops.get(0);
        if (pickup.address == null) throw new NullPointerException("pickup.address");
        if (pickup.address.id == null) throw new NullPointerException("pickup.address.id");

        DelayRequest request = new DelayRequest();
        request.service = job.service;
        request.pickupAddressId = pickup.address.id;
        return wsManager.doRequest("/job/delay", request, null, DelayResponse.class, true, false);

    }
}
