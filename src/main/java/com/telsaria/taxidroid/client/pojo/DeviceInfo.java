/*
 * Collects device and app details as a serializable record; type and osId come preset for Android,
 * while appVersion is a primitive that reads 0 when unset.
 */
package com.telsaria.taxidroid.client.pojo;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
	private static final long serialVersionUID = 8746271821993681537L;

	public String imei;
	public String model;
	public String osVersion;
	public String deviceId;
	public String fingerprint;
	public String type = "ANDROID";
	public String osId = "Android OS";
	public Integer screenWidth;
	public Integer screenHeight;
	public int appVersion;
	public String appId;
}
