/*
 * Confirms a priced job by sending most of its booking data to "/job/confirm" and returns the
 * ConfirmJobResponse. The job is set at construction. It must already have a payment type, a
 * service, a price, either a true asap or a date, and at least two stops, each with an address id.
 * Any failed check throws before a request is built.
 */
package com.telsaria.taxidroid.client.actions.job;

import com.telsaria.taxidroid.app.utils.BooleanUtils;
import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.Stop;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.ConfirmJobRequest;
import com.telsaria.taxidroid.client.ws.pojo.ConfirmJobResponse;
import com.telsaria.taxidroid.ws.ServerException;
import com.telsaria.taxidroid.ws.TransformPlan;

import java.io.IOException;

public class SendConfirmJobAction extends ClientWsAction<ConfirmJobResponse> {

    /**
     * Built once for all instances. excludePlan names every reference path plus the instructions'
     * field and name, and include then names the reference id, name and value.
     */
    private static final TransformPlan plan = TransformPlan.excludePlan(
            "references.*", "instructions.field", "instructions.name"
    ).include("references.id", "references.name", "references.value");

    public Job job;

    public SendConfirmJobAction(Job job) {
        this.job = job;
    }

    @Override
    public ConfirmJobResponse execute(ClientWsManager wsManager) throws IOException, ServerException {

        if (job == null) throw new NullPointerException("job");
        if (job.paymentType == null) throw new NullPointerException("job.paymentType");
        if (job.service == null) throw new NullPointerException("job.service");
        if (job.price == null) throw new NullPointerException("job.price");
        if (BooleanUtils.isNotTrue(job.asap) && job.date == null) throw new NullPointerException("set job.asap to true or set job.date");
        if (job.stops == null) throw new NullPointerException("job.stops");
        if (job.stops.size() < 2) throw new IllegalArgumentException("job must have at least two stops");
        for (Stop stop : job.stops) {
            if (stop.address == null) throw new NullPointerException("job.stop.address");
            if (stop.address.id == null) throw new NullPointerException("job.stop.address.id");
        }

        ConfirmJobRequest request = new ConfirmJobRequest();
        request.jobId = job.id;
        request.paymentType = job.paymentType;
        // The credit card, references, instructions, contact and notes are copied without checks
        // and may be null.
        request.creditCard = job.creditCard;
        request.service = job.service;
        request.price = job.price;
        request.asap = job.asap;
        // Unlike the price request, the date is copied even when asap is true.
        request.date = job.date;
        request.stops = job.stops;
        request.references = job.references;
        request.instructions = job.instructions;
        request.contact = job.contact;
        request.notes = job.notes;

        return wsManager.doRequest("/job/confirm", request, plan, ConfirmJobResponse.class, true, false);

    }

}
