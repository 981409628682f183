/*
 * Sends the email, code, new password and its confirmation to the registration password endpoint
 * and returns the whole LoginResponse. On an OK status it also resets the default time zone of the
 * whole JVM from the server settings. That affects every later date formatting and calendar use in
 * the process.
 */
package com.telsaria.taxidroid.client.actions.registration;

import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.pojo.DeviceInfo;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.LoginResponse;
import com.telsaria.taxidroid.client.ws.pojo.SetPasswordRequest;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;
import java.util.TimeZone;

public class ReceiveConfirmPasswordAction extends ClientWsAction<LoginResponse> {

    public String email;
    public String code;
    public String password;
    public String confirmation;
    public DeviceInfo device;


    public ReceiveConfirmPasswordAction(String email, String code, String password, String confirmation, DeviceInfo device) {
        this.email = email;
        this.code = code;
        this.password = password;
        this.confirmation = confirmation;
        this.device = device;
    }

    @Override
    public LoginResponse execute(ClientWsManager wsManager) throws IOException, ServerException {
        // Each of the five fields is checked in turn. The first null one raises a
        // NullPointerException carrying its name, and no request is sent.
        if (email == null)
            throw new NullPointerException("email");
        if (code == null)
            throw new NullPointerException("code");
        if (password == null)
            throw new NullPointerException("password");
        if (confirmation == null)
            throw new NullPointerException("confirmation");
        if (device == null)
            throw new NullPointerException("device");
        SetPasswordRequest request = new SetPasswordRequest();
        request.email = email;
        request.code = code;
        request.password = password;
        request.confirmation = confirmation;
        request.device = device;
        LoginResponse response = wsManager.doRequest("/registration/password", request, null, LoginResponse.class, true);
        // response.settings is read only on OK, so other statuses are returned without touching it
        // or the time zone.
        if (response.status == ResponseStatus.OK) {
            // When timeZoneID is null, the current default's own ID is passed back, so the default
            // stays as it was. An ID the platform does not recognise makes TimeZone.getTimeZone
            // return GMT, which then becomes the default.
            TimeZone.setDefault(TimeZone.getTimeZone((response.settings.timeZoneID != null) ? response.settings.timeZoneID : TimeZone.getDefault().getID()));
        }
        return response;
    }
}
