/*
 * Sends an email and device description to the registration check endpoint and returns only the
 * status from the server's reply. The public fields are set by the constructor and must both be
 * non-null when execute runs.
 */
package com.telsaria.taxidroid.client.actions.registration;

import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.pojo.DeviceInfo;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.BaseResponse;
import com.telsaria.taxidroid.client.ws.pojo.RecoveryPasswordRequest;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;

public class ReceiveCheckUserExistAction extends ClientWsAction<ResponseStatus> {

    public String email;
    public DeviceInfo device;

    public ReceiveCheckUserExistAction(String email, DeviceInfo device) {
        this.email = email;
        this.device = device;
    }

    @Override
    public ResponseStatus execute(ClientWsManager wsManager) throws IOException, ServerException {
        // Both fields are checked before any request is built, so a missing value fails here with
        // a NullPointerException naming the field rather than as a partial request.
        if (email == null)
            throw new NullPointerException("email");
        if (device == null)
            throw new NullPointerException("device");
        // The check call builds a RecoveryPasswordRequest and fills only its email and device.
        RecoveryPasswordRequest request = new RecoveryPasswordRequest();
        request.email = email;
        request.device = device;
        BaseResponse response = wsManager.doRequest("/registration/check", request, null, BaseResponse.class, true);
        return response.status;
    }
}
