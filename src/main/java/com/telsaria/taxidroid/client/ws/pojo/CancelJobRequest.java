/*
 * Request body naming the job to cancel by its UUID.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import java.util.UUID;

public class CancelJobRequest {
    public UUID jobId;
}
