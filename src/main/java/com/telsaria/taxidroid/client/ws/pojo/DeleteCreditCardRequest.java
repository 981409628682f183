/*
 * Request body naming the stored credit card to delete by its UUID.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import java.util.UUID;

public class DeleteCreditCardRequest {
    public UUID creditCardId;
}
