/*
 * Reply carrying the array of credit cards loaded for the session.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.CreditCard;

public class LoadCreditCardResponse extends BaseResponse{
    public CreditCard[] creditCards;
}
