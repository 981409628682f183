/*
 * Reply carrying the array of option strings for a reference.
 */
package com.telsaria.taxidroid.client.ws.pojo;

public class ReferenceOptionResponse extends BaseResponse {
    public String[] values;
}
