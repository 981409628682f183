/*
 * Reply to a job confirmation, giving delay, date, number, price and job id.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.Price;

import java.util.Date;
import java.util.UUID;

public class ConfirmJobResponse extends BaseResponse{
    public Integer delay;
    /**
     * Parsed from dd/MM/yyyy HH:mm by DateFactory.
     */
    public Date date;
    public String number;
    public Price price;
    public UUID jobId;
}
