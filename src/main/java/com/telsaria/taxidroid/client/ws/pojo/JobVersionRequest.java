/*
 * Request body naming the job whose version number is requested.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import java.util.UUID;

public class JobVersionRequest {
    public UUID jobId;
}
