/*
 * Carries a driver's coordinates, vehicle model, registration and colour, name, callsign and
 * phone; the boxed coordinates may be null.
 */
package com.telsaria.taxidroid.client.pojo;

import java.io.Serializable;

public class Driver implements Serializable {
	private static final long serialVersionUID = -2931383094879947508L;

	public Double latitude;
	public Double longitude;
	public String carModel;
	public String carRegNumber;
	public String vehicleColor;
	public String name;
	public String callsign;
	public String phone;
}
