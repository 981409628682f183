/*
 * Request body for confirming a job. It carries the service, payment details, stops, contact,
 * references, instructions, notes, price and job id. The date is written through DateTransformer
 * as dd/MM/yyyy HH:mm in the device zone, so seconds are lost.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.Contact;
import com.telsaria.taxidroid.client.pojo.CreditCard;
import com.telsaria.taxidroid.client.pojo.JobService;
import com.telsaria.taxidroid.client.pojo.Price;
import com.telsaria.taxidroid.client.pojo.Reference;
import com.telsaria.taxidroid.client.pojo.SpecialInstruction;
import com.telsaria.taxidroid.client.pojo.Stop;
import com.telsaria.taxidroid.client.pojo.enums.PaymentType;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ConfirmJobRequest{
    public JobService service;
    public CreditCard creditCard;
    /**
     * Boolean object, so it can be sent as null, unlike PriceRequest.asap.
     */
    public Boolean asap;
    public Date date;
    public String notes;
    public Contact contact;
    public List<Reference> references;
    public List<SpecialInstruction> instructions;
    public List<Stop> stops;
    public Price price;
    public PaymentType paymentType;
    public UUID jobId;
}
