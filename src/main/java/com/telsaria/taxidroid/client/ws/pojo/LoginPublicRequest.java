/*
 * Login request with caller name, phone, email and device, posted to /login/public.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.DeviceInfo;

public class LoginPublicRequest {
    public String callerName;
    public String phoneNumber;
    public String email;
    public DeviceInfo device;
}
