/*
 * Sends a service, a job date and a pickup address id, all given at construction, to
 * "/job/checkLimit" and returns the PrebookLimitResponse. execute throws NullPointerException for
 * whichever of the three is missing before anything is built. It then copies all three into a
 * PrebookLimitRequest.
 */
package com.telsaria.taxidroid.client.actions.job;

import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.pojo.JobService;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.PrebookLimitRequest;
import com.telsaria.taxidroid.client.ws.pojo.PrebookLimitResponse;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;
import java.util.Date;

public class ReceivePrebookLimitAction extends ClientWsAction<PrebookLimitResponse> {

    public JobService service;
    public Date jobDate;
    public String pickupAddressId;

    public ReceivePrebookLimitAction(JobService service, Date jobDate, String pickupAddressId) {
        this.service = service;
        this.jobDate = jobDate;
        this.pickupAddressId = pickupAddressId;
    }

    @Override
    public PrebookLimitResponse execute(ClientWsManager wsManager) throws IOException, ServerException {

        if (service == null) throw new NullPointerException("service");
        if (jobDate == null) throw new NullPointerException("jobDate");
        if (pickupAddressId == null) throw new NullPointerException("pickupAddressId");

        PrebookLimitRequest request = new PrebookLimitRequest();
        request.service = service;
        request.jobDate = jobDate;
        request.pickupAddressId = pickupAddressId;

        // This call uses the doRequest overload that takes a single trailing flag, set to true
        // here, and passes no transform plan.
        return wsManager.doRequest(
                "/job/checkLimit",
                request,
                null,
                PrebookLimitResponse.class,
                true
        );
    }

}
