/*
 * Reply giving asap flag, job date and delay; jobDate is parsed by DateFactory.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import java.util.Date;

public class AirportPickupDelayResponse extends BaseResponse{
    public Boolean asap;
    public Date jobDate;
    public Integer delay;
}
