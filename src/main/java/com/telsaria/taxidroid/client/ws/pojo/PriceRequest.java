/*
 * Request body for a price quote covering timing, service, stops and payment type.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.JobService;
import com.telsaria.taxidroid.client.pojo.Stop;
import com.telsaria.taxidroid.client.pojo.enums.PaymentType;

import java.util.Date;
import java.util.List;

public class PriceRequest {
    /**
     * Primitive boolean, so it is sent as false when not set, unlike the nullable
     * ConfirmJobRequest.asap.
     */
    public boolean asap;
    public Date jobDate;
    public JobService service;
    public List<Stop> stops;
    public PaymentType paymentType;
}
