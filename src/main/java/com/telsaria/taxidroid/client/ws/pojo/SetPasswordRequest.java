/*
 * Request body setting a password with email, password, confirmation, code and device info.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.DeviceInfo;

public class SetPasswordRequest {
    public String email;
    public String password;
    public String confirmation;
    public String code;
    public DeviceInfo device;
}
