/*
 * Login request with email, password and device info, posted to /login/email.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.DeviceInfo;

public class LoginEmailRequest {
    public String email;
    public String password;
    public DeviceInfo device;
}
