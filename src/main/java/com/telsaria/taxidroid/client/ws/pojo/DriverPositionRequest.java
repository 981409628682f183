/*
 * Request body naming the job whose driver position is requested.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import java.util.UUID;

public class DriverPositionRequest {
    public UUID jobId;
}
