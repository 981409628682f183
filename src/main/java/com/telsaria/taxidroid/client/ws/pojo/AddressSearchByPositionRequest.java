/*
 * Request body for searching addresses near a latitude and longitude, with nullable limit.
 */
package com.telsaria.taxidroid.client.ws.pojo;

public class AddressSearchByPositionRequest {
    public Double latitude;
    public Double longitude;
    public Integer limit;
}
