/*
 * Extends the generic price request with a list of special instructions to send along with the
 * price query.
 */
package com.telsaria.taxidroid.client.ozo.ws.pojo;

import com.telsaria.taxidroid.client.pojo.SpecialInstruction;
import com.telsaria.taxidroid.client.ws.pojo.PriceRequest;

import java.util.List;

public class OzoPriceRequest extends PriceRequest {

    public List<SpecialInstruction> instructions;
}
