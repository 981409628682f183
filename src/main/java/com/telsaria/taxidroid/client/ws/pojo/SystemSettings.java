/*
 * Settings block of a login reply with limits, delays, flags and a time zone ID. Every field is a
 * wrapper type, so a value the server omits stays null and callers must check for it.
 */
package com.telsaria.taxidroid.client.ws.pojo;

public class SystemSettings {
    public Integer addressLoadingLimit;
    public Boolean airlineUsed;
    public String timeZoneID;
    public Integer airportPickupTimeDelay;
    public Integer driverPositionServiceDelay;
    public Integer jobVersionServiceDelay;
    public Boolean showPrice;
    public Boolean cvcRequiredForNewCreditCard;
    public Boolean cvcRequiredForExistingCreditCard;
}
