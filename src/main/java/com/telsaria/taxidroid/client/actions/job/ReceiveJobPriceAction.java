/*
 * Asks "/job/price" for the price of a job assembled by the caller. The job must be set through
 * the public field before execute, since no constructor takes it. Validation requires a service,
 * either a true asap or a date, and at least two stops, each with an address id.
 */
package com.telsaria.taxidroid.client.actions.job;

import com.telsaria.taxidroid.app.utils.BooleanUtils;
import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.Stop;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.PriceRequest;
import com.telsaria.taxidroid.client.ws.pojo.PriceResponse;
import com.telsaria.taxidroid.ws.ServerException;
import com.telsaria.taxidroid.ws.TransformPlan;

import java.io.IOException;

public class ReceiveJobPriceAction extends ClientWsAction<PriceResponse> {

    /**
     * Built once and shared. excludePlan names the stop id, job and address paths plus the payment
     * type, and include then names the stop address id and formatted address.
     */
    private static final TransformPlan plan = TransformPlan.excludePlan(
            "stops.id", "stops.job", "stops.address.*", "paymentType"
    ).include("stops.address.id", "stops.address.formattedAddress");

    public Job job;

    @Override
    public PriceResponse execute(ClientWsManager wsManager) throws IOException, ServerException {

        if (job == null) throw new NullPointerException("job");
        if (job.service == null) throw new NullPointerException("job.service");
        if (BooleanUtils.isNotTrue(job.asap) && job.date == null) throw new NullPointerException("set job.asap to true or set job.date");
        if (job.stops == null) throw new NullPointerException("job.stops");
        // With one stop, for example only a pickup, execute throws IllegalArgumentException before
        // any address is checked.
        if (job.stops.size() < 2) throw new IllegalArgumentException("job must have at least two stops");
        for (Stop stop : job.stops) {
            if (stop.address == null) throw new NullPointerException("job.stop.address");
            if (stop.address.id == null) throw new NullPointerException("job.stop.address.id");
        }

        PriceRequest request = new PriceRequest();
        request.asap = job.asap;
        request.service = job.service;
        request.stops = job.stops;
        request.paymentType = job.paymentType;
        // Unless asap is true, the date is sent. When asap is true, jobDate stays unset even if
        // job.date holds a value.
        if (BooleanUtils.isNotTrue(job.asap)) request.jobDate = job.date;
        return wsManager.doRequest("/job/price", request, plan, PriceResponse.class, true, false);

    }
}
