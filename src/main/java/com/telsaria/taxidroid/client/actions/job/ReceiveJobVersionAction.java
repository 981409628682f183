/*
 * Reads a job's current version number from "/job/version" and returns it as an Integer. The job
 * id is set at construction, checked for null before the request, and the response's version field
 * is returned as it arrives.
 */
package com.telsaria.taxidroid.client.actions.job;

import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.JobVersionRequest;
import com.telsaria.taxidroid.client.ws.pojo.JobVersionResponse;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;
import java.util.UUID;

public class ReceiveJobVersionAction extends ClientWsAction<Integer> {

    public UUID jobId;

    public ReceiveJobVersionAction(UUID jobId) {
        this.jobId = jobId;
    }

    @Override
    public Integer execute(ClientWsManager wsManager) throws IOException, ServerException {

        if (jobId == null) throw new NullPointerException("jobId");

        JobVersionRequest requets = new JobVersionRequest();
        requets.jobId = jobId;
        // Uses the same false, true flag pair as the driver position request.
        JobVersionResponse response = wsManager.doRequest("/job/version", requets, null,
                JobVersionResponse.class, false, true);
        return response.version;
    }
}
