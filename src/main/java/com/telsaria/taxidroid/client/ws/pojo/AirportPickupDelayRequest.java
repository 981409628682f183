/*
 * Request body asking for the pickup delay at an airport stop for a service.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.JobService;
import com.telsaria.taxidroid.client.pojo.Stop;

public class AirportPickupDelayRequest {
    public JobService service;
    public Stop pickupStop;
    /**
     * Primitive int, so it is sent as 0 when not set.
     */
    public int pickupTimeDelay;
}
