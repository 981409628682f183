/*
 * Request body giving an address search type and a nullable result limit.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.enums.AddressSearchType;

public class AddressBookRequest {
    public AddressSearchType type;
    public Integer limit;
}
