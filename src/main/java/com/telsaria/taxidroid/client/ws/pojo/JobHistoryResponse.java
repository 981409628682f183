/*
 * Reply carrying the single job returned for a job history request.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.Job;

public class JobHistoryResponse extends BaseResponse{
    public Job jobHistoryItem;
}
