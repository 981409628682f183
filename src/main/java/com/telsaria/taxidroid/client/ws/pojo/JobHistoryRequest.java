/*
 * Request body naming the job whose history item is requested by UUID.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import java.util.UUID;

public class JobHistoryRequest {
    public UUID jobId;
}
