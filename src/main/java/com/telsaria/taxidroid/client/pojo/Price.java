/*
 * Holds a price's net, gross and tax totals both as numbers and as preformatted display strings.
 */
package com.telsaria.taxidroid.client.pojo;

import java.io.Serializable;

public class Price implements Serializable {
	private static final long serialVersionUID = -5527632824300440123L;

	public Double net;
	public Double gross;
	public Double taxTotal;
	public String formattedNet;
	public String formattedGross;
	public String formattedTaxTotal;
}
