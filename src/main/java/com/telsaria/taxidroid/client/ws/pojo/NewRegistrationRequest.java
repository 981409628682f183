/*
 * Registration request with name, email, phone and device info.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.DeviceInfo;

public class NewRegistrationRequest {
    public String name;
    public String email;
    public String phone;
    public DeviceInfo device;
}
