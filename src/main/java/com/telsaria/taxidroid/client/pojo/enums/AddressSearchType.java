/*
 * Enumerates the two address search types, P and D.
 */
package com.telsaria.taxidroid.client.pojo.enums;

public enum AddressSearchType {
	P, D
}
