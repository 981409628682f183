/*
 * Base of every reply type; doRequest compares status with OK and reports errorMessage.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;

public class BaseResponse {
    public String errorMessage;
    public ResponseStatus status;
}
