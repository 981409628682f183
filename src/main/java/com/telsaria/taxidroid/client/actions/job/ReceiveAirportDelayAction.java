/*
 * Asks "/job/airportPickupDelay" for a job's airport pickup delay. The request carries the job's
 * service, its first stop as the pickup, and a delay value given at construction. Every check in
 * execute runs before the request is built, so a job with no service, no stops, or no pickup
 * address id throws and nothing is sent.
 */
package com.telsaria.taxidroid.client.actions.job;

import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.Stop;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.AirportPickupDelayRequest;
import com.telsaria.taxidroid.client.ws.pojo.AirportPickupDelayResponse;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;

public class ReceiveAirportDelayAction extends ClientWsAction<AirportPickupDelayResponse> {

    private Job job;
    private int delay;

    public ReceiveAirportDelayAction(Job job, int delay) {
        this.job = job;
        this.delay = delay;
    }

    @Override
    public AirportPickupDelayResponse execute(ClientWsManager wsManager) throws IOException, ServerException {

        if (job == null) throw new NullPointerException("job");
        if (job.service == null) throw new NullPointerException("job.service");
        if (job.stops == null) throw new NullPointerException("job.stops");
        // The first stop is taken as the pickup, so an empty stop list is rejected, while a single
        // stop is enough here.
        if (job.stops.size() < 1) throw new IllegalArgumentException("job hasn't a pickup");
        Stop pickup = job.stops.get(0);
        if (pickup.address == null) throw new NullPointerException("pickup.address");
        if (pickup.address.id == null) throw new NullPointerException("pickup.address.id");

        AirportPickupDelayRequest request = new AirportPickupDelayRequest();
        request.service = job.service;
        request.pickupStop = pickup;
        // The delay is passed through as given, so zero or negative values reach the server
        // unchanged.
        request.pickupTimeDelay = delay;
        return wsManager.doRequest("/job/airportPickupDelay", request, null, AirportPickupDelayResponse.class, true, false);

    }
}
