/*
 * Request body asking for prebooking limits at a pickup address, service and job date.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.JobService;

import java.util.Date;

/**
 * jobDate is written as dd/MM/yyyy HH:mm in the device zone.
 */
public class PrebookLimitRequest {
    public String pickupAddressId;
    public JobService service;
    public Date jobDate;
}
