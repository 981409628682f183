/*
 * Login request with a list of authentication field values and device info.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.DeviceInfo;

import java.util.List;

public class LoginAccountRequest {
    public List<AuthFieldValue> authentication;
    public DeviceInfo device;
}
