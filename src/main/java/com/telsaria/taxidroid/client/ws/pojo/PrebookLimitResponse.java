/*
 * Reply giving the nearest allowed earlier and later dates, both parsed by DateFactory.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import java.util.Date;

public class PrebookLimitResponse extends BaseResponse{
    public Date nearestEarlier;
    public Date nearestLater;
}
