/*
 * Request body for searching addresses by text, with search type and nullable limit.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.enums.AddressSearchType;

public class AddressSearchByNameRequest {
    public String searchString;
    public AddressSearchType type;
    public Integer limit;
}
