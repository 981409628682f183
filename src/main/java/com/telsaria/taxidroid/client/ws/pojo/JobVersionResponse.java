/*
 * Reply carrying a job's version number, which may be null.
 */
package com.telsaria.taxidroid.client.ws.pojo;

public class JobVersionResponse extends BaseResponse {
    public Integer version;
}
