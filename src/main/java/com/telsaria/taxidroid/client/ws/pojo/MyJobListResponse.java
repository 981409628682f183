/*
 * Reply carrying the array of job summaries for a job list.
 */
package com.telsaria.taxidroid.client.ws.pojo;

public class MyJobListResponse extends BaseResponse {
    public JobItem[] jobs;
}
