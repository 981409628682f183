/*
 * Reply carrying the driver's latitude and longitude, either of which may be null.
 */
package com.telsaria.taxidroid.client.ws.pojo;

public class DriverPositionResponse extends BaseResponse {
    public Double latitude;
    public Double longitude;
}
