/*
 * Reply carrying the delay value; it is null if the server omits it.
 */
package com.telsaria.taxidroid.client.ws.pojo;

public class DelayResponse extends BaseResponse{
    public Integer delay;
}
