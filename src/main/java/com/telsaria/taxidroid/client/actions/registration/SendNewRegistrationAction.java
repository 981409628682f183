/*
 * Submits a new registration of name, phone, email and device to the registration endpoint and
 * returns the status the server answers with. All four public fields are set by the constructor,
 * and execute refuses to send unless every one is non-null. Errors from the web-service manager
 * propagate unchanged to the caller.
 */
package com.telsaria.taxidroid.client.actions.registration;

import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.pojo.DeviceInfo;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.BaseResponse;
import com.telsaria.taxidroid.client.ws.pojo.NewRegistrationRequest;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;

public class SendNewRegistrationAction extends ClientWsAction<ResponseStatus> {

    public String name;
    public String phone;
    public String email;
    public DeviceInfo device;

    public SendNewRegistrationAction(String name, String phone, String email, DeviceInfo device) {
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.device = device;
    }

    @Override
    public ResponseStatus execute(ClientWsManager wsManager) throws IOException, ServerException {
        // The fields are checked in order: name, phone, email, device. The first null one stops
        // execution with a NullPointerException carrying its name.
        if (name == null)
            throw new NullPointerException("name");
        if (phone == null)
            throw new NullPointerException("phone");
        if (email == null)
            throw new NullPointerException("email");
        if (device == null)
            throw new NullPointerException("device");
        NewRegistrationRequest request = new NewRegistrationRequest();
        request.name = name;
        request.phone = phone;
        request.email = email;
        request.device = device;
        // The reply is read as a plain BaseResponse, so apart from its status nothing the server
        // returns reaches the caller.
        BaseResponse response = wsManager.doRequest("/registration/new", request, null, BaseResponse.class, true);
        return response.status;
    }
}
