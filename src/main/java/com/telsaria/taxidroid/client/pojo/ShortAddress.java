/*
 * Stores a place's id, coordinates, name, formatted address, airport flag and notes, and serves
 * the formatted address through the searchable-address interface.
 */
package com.telsaria.taxidroid.client.pojo;

import com.telsaria.taxidroid.activity.map.SearchableAddress;

import flexjson.JSON;

import java.io.Serializable;

public class ShortAddress implements SearchableAddress, Serializable {
	private static final long serialVersionUID = 2212496325459298767L;

	public String id;
	public Double latitude;
	public Double longitude;
	public String name;
	public String formattedAddress;
	public Boolean airport;
	public String notes;

	/**
	 * Excluded from flexjson output, so serializing adds no extra address property beside
	 * formattedAddress.
	 */
	@Override
	@JSON(include = false)
	public String getAddress() {
		return formattedAddress;
	}
}
