/*
 * Holds a contact's name, email address and phone number as plain serializable strings.
 */
package com.telsaria.taxidroid.client.pojo;

import java.io.Serializable;

public class Contact implements Serializable {
	private static final long serialVersionUID = -9180367446807475911L;

	public String name;
	public String email;
	public String phone;
}
