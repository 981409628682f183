/*
 * Asks the registration recovery endpoint to start password recovery for an email and device, and
 * returns only the reply's status. Both public fields are filled by the constructor and must be
 * non-null before execute is called.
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

public class ReceiveRecoveryPasswordAction extends ClientWsAction<ResponseStatus> {

    public String email;
    public DeviceInfo device;

    public ReceiveRecoveryPasswordAction(String email, DeviceInfo device) {
        this.email = email;
        this.device = device;
    }

    @Override
    public ResponseStatus execute(ClientWsManager wsManager) throws IOException, ServerException {
        // The null checks run before the request is built. A missing email or device surfaces as a
        // NullPointerException naming that field, and nothing is sent.
        if (email == null)
            throw new NullPointerException("email");
        if (device == null)
            throw new NullPointerException("device");
        RecoveryPasswordRequest request = new RecoveryPasswordRequest();
        request.email = email;
        request.device = device;
        // Only the status is kept from the BaseResponse. Transport problems and server errors
        // leave through the declared IOException and ServerException instead.
        BaseResponse response = wsManager.doRequest("/registration/recovery", request, null, BaseResponse.class, true);
        return response.status;
    }
}
