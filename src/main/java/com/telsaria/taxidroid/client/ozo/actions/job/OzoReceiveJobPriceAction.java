/*
 * Asks the server to price the inherited job. The job is first checked for a service, a date
 * unless asap, at least two stops, and an address id on each stop. It then copies the priceable
 * fields into an OzoPriceRequest, sends it to "/job/price" through the transform plan and returns
 * the PriceResponse.
 */
package com.telsaria.taxidroid.client.ozo.actions.job;

import com.telsaria.taxidroid.app.utils.BooleanUtils;
import com.telsaria.taxidroid.client.actions.job.ReceiveJobPriceAction;
import com.telsaria.taxidroid.client.ozo.ws.pojo.OzoPriceRequest;
import com.telsaria.taxidroid.client.pojo.Stop;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.PriceResponse;
import com.telsaria.taxidroid.ws.ServerException;
import com.telsaria.taxidroid.ws.TransformPlan;

import java.io.IOException;

public class OzoReceiveJobPriceAction extends ReceiveJobPriceAction {

    /**
     * All address fields are excluded first, then only the id and formattedAddress are added back.
     * Each stop therefore sends a slim address, with no stop id or back-reference to the job.
     */
    private static final TransformPlan plan = TransformPlan.excludePlan("stops.id", "stops.job", "stops.address.*", "instructions.field").
            include("stops.address.id", "stops.address.formattedAddress");

    @Override
    public PriceResponse execute(ClientWsManager wsManager) throws IOException, ServerException {
        if (job == null) {
            throw new NullPointerException("job");
        }
        if (job.service == null) {
            throw new NullPointerException("job.service");
        }
        // Unless asap is true, a date is required.
        if (BooleanUtils.isNotTrue(job.asap)) {
            if (job.date == null) {
                throw new NullPointerException("set job.asap to true or set job.date");
            }
        }
        if (job.stops == null) {
            throw new NullPointerException("job.stops");
        }
        // For example, a job with a single pickup stop is rejected before any request is made.
        if (job.stops.size() < 2) {
            throw new IllegalArgumentException("job must have at least two stops");
        }
        for (Stop stop : job.stops) {
            if (stop.address == null) {
                throw new NullPointerException("job.stop.address");
            }
            // The plan sends the address id, so it must be set on every stop.
            if (stop.address.id == null) {
                throw new NullPointerException("job.stop.address.id");
            }
        }

        OzoPriceRequest request = new OzoPriceRequest();
        request.asap = job.asap;
        request.service = job.service;
        request.stops = job.stops;

        // A date is sent only for jobs that are not asap. An asap job sends no jobDate even if
        // job.date is set.
        if (BooleanUtils.isNotTrue(job.asap)) {
            request.jobDate = job.date;
        }
        request.paymentType = job.paymentType;
        request.instructions = job.instructions;

        return wsManager.doRequest("/job/price", request, plan, PriceResponse.class, true, false);
    }
}
