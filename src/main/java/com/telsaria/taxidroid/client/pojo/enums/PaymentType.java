/*
 * Payment kinds, each carrying the fixed id that getId returns, so reordering the constants leaves
 * the ids unchanged.
 */
package com.telsaria.taxidroid.client.pojo.enums;

import com.telsaria.taxidroid.entity.enums.IdEnum;

public enum PaymentType implements IdEnum {
	CASH(0), INVOICE(1), CREDIT_CARD(2);

	private int id;

	private PaymentType(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}
}
