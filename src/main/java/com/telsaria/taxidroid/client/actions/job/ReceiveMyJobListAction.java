/*
 * Loads the current user's job list from "/job/loadList" through an injected ClientWsManager and
 * returns it as a collection of JobItem. An IOException is absorbed: networkProblems becomes true
 * and execute returns null, while a null response gives an empty list. A ServerException is
 * rethrown wrapped in a RuntimeException.
 */
package com.telsaria.taxidroid.client.actions.job;

import com.google.inject.Inject;
import com.telsaria.taxidroid.actions.GetCollectionAction;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.JobItem;
import com.telsaria.taxidroid.client.ws.pojo.MyJobListResponse;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ReceiveMyJobListAction extends GetCollectionAction<JobItem> {

    @Inject
    private ClientWsManager wsManager;

    /**
     * Cleared at the start of each execute, so it describes only the most recent call.
     */
    public boolean networkProblems = false;

    @Override
    public Collection<JobItem> execute() {

        List<JobItem> jobs;
        try {
            networkProblems = false;
            MyJobListResponse response = wsManager.doRequest(
                    "/job/loadList",
                    null,
                    null,
                    MyJobListResponse.class,
                    false,
                    false);
            jobs = response == null ? Collections.<JobItem>emptyList() : Arrays.asList(response.jobs);

        } catch (IOException e) {
            networkProblems = true;
            jobs = null;
        } catch (ServerException e) {
            throw new RuntimeException(e);
        }

        return jobs;
    }
}
