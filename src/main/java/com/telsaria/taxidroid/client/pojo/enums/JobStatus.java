/*
 * Lists a job's states with fixed ids returned by getId, from NEW at -1 and BOOKED at 0 up to
 * CANCELLED at 50.
 */
package com.telsaria.taxidroid.client.pojo.enums;

import com.telsaria.taxidroid.entity.enums.IdEnum;

public enum JobStatus implements IdEnum{
	NEW(-1), BOOKED(0), DRIVER_ON_WAY(10), DRIVER_AT_PICKUP(20), PASSENGER_ON_BOARD(
			30), DONE(40), CANCELLED(50);

	private int id;

	private JobStatus(int id) {
		this.id = id;
	}

    @Override
	public int getId() {
		return id;
	}
}
