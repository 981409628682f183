/*
 * Holds one stop of a job: its address and notes, plus flight number, airline, landed flag,
 * arrival time and origin.
 */
package com.telsaria.taxidroid.client.pojo;

import java.io.Serializable;
import java.util.Date;

public class Stop implements Serializable {
	private static final long serialVersionUID = -764252826932139838L;

	public ShortAddress address;
	public String notes;
	public String flightNumber;
	public String airline;
	public Boolean landed;
	public Date arrivalTime;
	public String arrivalFrom;
}
