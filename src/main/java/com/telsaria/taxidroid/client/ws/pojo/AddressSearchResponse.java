/*
 * Reply carrying the array of short addresses found by an address search.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.ShortAddress;

public class AddressSearchResponse extends BaseResponse{
    public ShortAddress[] addresses;
}
