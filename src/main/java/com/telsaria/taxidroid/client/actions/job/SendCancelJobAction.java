/*
 * Wraps a caller-supplied job and, on execute, turns it into a CancelJobRequest. The request is
 * posted with a single trailing flag set to true, and the server's BaseResponse is returned.
 */
package com.telsaria.taxidroid.client.actions.job;

import com.telsaria.taxidroid.app.utils.BooleanUtils;
import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.BaseResponse;
import com.telsaria.taxidroid.client.ws.pojo.CancelJobRequest;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;

/**
 * Cancels a job through "/job/cancel". Only the job's id is sent.
 */
public class SendCancelJobAction extends ClientWsAction<BaseResponse> {

    public Job job;

    public SendCancelJobAction(Job job) {
        this.job = job;
    }

    @Override
    public BaseResponse execute(ClientWsManager wsManager) throws IOException, ServerException {

        if (job == null) throw new NullPointerException("job");

        // Jobs whose asap flag is true are refused locally with IllegalStateException, before any
        // request is built, so the server never receives them.
        if (BooleanUtils.isTrue(job.asap)) throw new IllegalStateException("asap jobs can't be cancelled");

        CancelJobRequest request = new CancelJobRequest();
        request.jobId = job.id;
        return wsManager.doRequest("/job/cancel", request, null, BaseResponse.class, true);
    }
}
