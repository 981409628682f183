/*
 * Request body asking for password recovery by email, with device info.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.DeviceInfo;

public class RecoveryPasswordRequest {
    public String email;
    public DeviceInfo device;
}
