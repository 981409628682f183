/*
 * Loads one job's details from "/job/jobHistory" and returns the job carried in the response.
 * Before returning, it stamps the requested id onto that job. It also gives every special
 * instruction that has no field a new SpecialInstructionField named after the instruction, so each
 * instruction in the returned job has a non-null field.
 */
package com.telsaria.taxidroid.client.actions.job;

import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.SpecialInstruction;
import com.telsaria.taxidroid.client.pojo.SpecialInstructionField;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.JobHistoryRequest;
import com.telsaria.taxidroid.client.ws.pojo.JobHistoryResponse;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;
import java.util.UUID;

public class ReceiveJobAction extends ClientWsAction<Job> {

    public UUID jobId;

    public ReceiveJobAction(UUID jobId) {
        this.jobId = jobId;
    }

    @Override
    public Job execute(ClientWsManager wsManager) throws IOException, ServerException {

        if (jobId == null) throw new NullPointerException("jobId");

        JobHistoryRequest request = new JobHistoryRequest();
        request.jobId = jobId;
        JobHistoryResponse response = wsManager.doRequest("/job/jobHistory", request, null, JobHistoryResponse.class);
        // The requested id overwrites whatever id the server sent, so the returned job always
        // carries jobId.
        response.jobHistoryItem.id = jobId;

        Job job = response.jobHistoryItem;

        if (job.instructions != null) {
            for (SpecialInstruction specialInstruction : job.instructions) {
                if (specialInstruction.field == null) {
                    specialInstruction.field = new SpecialInstructionField();
                    specialInstruction.field.name = specialInstruction.name;
                }
            }
        }

        return job;
    }
}
