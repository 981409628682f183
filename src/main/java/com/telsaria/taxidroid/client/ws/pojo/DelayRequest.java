/*
 * Request body asking for the delay of a service at a pickup address.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.JobService;

public class DelayRequest {
    public String pickupAddressId;
    public JobService service;
}
