/*
 * Describes a payment card by its UUID, holder name, number, type, expiry month and year, and
 * security number, with every card detail kept as a string.
 */
package com.telsaria.taxidroid.client.pojo;

import java.io.Serializable;
import java.util.UUID;

public class CreditCard implements Serializable {
    private static final long serialVersionUID = 6696057428729634591L;

    public UUID id;
    public String holderName;
    public String number;
    public String type;
    public String expiryMonth;
    public String expiryYear;
    public String securityNumber;
}
