/*
 * Gives the text that labels an address among several candidates.
 */
package com.telsaria.taxidroid.activity.map;

public interface SearchableAddress {
	String getAddress();
}
