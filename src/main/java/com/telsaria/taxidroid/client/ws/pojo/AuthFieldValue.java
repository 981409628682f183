/*
 * One key and value pair of the authentication list in LoginAccountRequest.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.ws.pojo.enums.LoginFieldType;

public class AuthFieldValue {
    public LoginFieldType key;
    public String value;
}
