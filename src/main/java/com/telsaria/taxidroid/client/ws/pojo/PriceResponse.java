/*
 * Reply carrying the price quoted for a PriceRequest.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.Price;

public class PriceResponse extends BaseResponse{
    public Price price;
}
