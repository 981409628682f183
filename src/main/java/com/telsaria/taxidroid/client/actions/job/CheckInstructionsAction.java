/*
 * Sends a job's special instructions to "/instructions/check" and returns the server's
 * BaseResponse. The job is given at construction, and only its instructions list is copied into a
 * CheckSpecialInstructionRequest. execute throws NullPointerException for a null job or null
 * instructions before any request is made.
 */
package com.telsaria.taxidroid.client.actions.job;

import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.BaseResponse;
import com.telsaria.taxidroid.client.ws.pojo.CheckSpecialInstructionRequest;
import com.telsaria.taxidroid.ws.ServerException;
import com.telsaria.taxidroid.ws.TransformPlan;

import java.io.IOException;

public class CheckInstructionsAction extends ClientWsAction<BaseResponse> {

    /**
     * One plan is shared by every instance. It is built with excludePlan on the instructions'
     * field path and passed to doRequest with each request.
     */
    private static final TransformPlan plan = TransformPlan.excludePlan("instructions.field");

    private Job job;

    public CheckInstructionsAction(Job job) {
        this.job = job;
    }

    @Override
    public BaseResponse execute(ClientWsManager wsManager) throws IOException, ServerException {

        if (job == null) throw new NullPointerException("job");
        if (job.instructions == null) throw new NullPointerException("job.instructions");

        CheckSpecialInstructionRequest request = new CheckSpecialInstructionRequest();
        request.instructions = job.instructions;
        return wsManager.doRequest(
                "/instructions/check",
                request,
                plan,
                BaseResponse.class,
                true,
                false);

    }
}
