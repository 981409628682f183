/*
 * Aggregates one booking: its id, number, version, date and status, notes, stops, references and
 * special instructions, asap and cancellable flags, payment type and price, driver, contact,
 * delay, service and card. Every field is a boxed or object type, so any of them can be null when
 * the data lacks it.
 */
package com.telsaria.taxidroid.client.pojo;

import com.telsaria.taxidroid.client.pojo.enums.JobStatus;
import com.telsaria.taxidroid.client.pojo.enums.PaymentType;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Job implements Serializable {
	private static final long serialVersionUID = 7890403703899350494L;

	public UUID id;
	public String number;
	/**
	 * Version number of the job; MonitorJobService compares a server-reported version against this
	 * kind of value to decide when to refetch.
	 */
	public Integer version;
	public Date date;
	public JobStatus status;
	public String notes;
	public List<Stop> stops;
	public List<Reference> references;
	public List<SpecialInstruction> instructions;
	public Boolean asap;
	public Boolean cancellable;
	public PaymentType paymentType;
	public Price price;
	public Driver driver;
	public Contact contact;
	public Integer delay;
	public JobService service;
	public CreditCard creditCard;

}
