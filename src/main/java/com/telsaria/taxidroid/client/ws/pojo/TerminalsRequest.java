/*
 * Request body asking for airport terminals by airport id, search type and name.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.enums.AddressSearchType;

public class TerminalsRequest {
    public String airportId;
    public AddressSearchType type;
    public String name;
}
