/*
 * Logs a registered user in by email and password, and keeps the session only if the server offers
 * credit-card payment. On an OK login it sets the default time zone, then looks for CREDIT_CARD
 * among the returned payment types. On a match, the context is limited to that one type and gets
 * services, instructions and settings; otherwise the session is logged out again. A non-OK server
 * status is returned as is, with the context untouched.
 */
package com.telsaria.taxidroid.client.actions.login;

import com.google.inject.Inject;
import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.DeviceInfo;
import com.telsaria.taxidroid.client.pojo.enums.PaymentType;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.LoginEmailRequest;
import com.telsaria.taxidroid.client.ws.pojo.LoginResponse;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;
import java.util.TimeZone;

public class RegisteredCardUserLoginAction extends ClientWsAction<ResponseStatus> {

    @Inject
    private ClientContext context;

    public DeviceInfo deviceInfo;
    private String email;
    private String password;

    public RegisteredCardUserLoginAction(DeviceInfo deviceInfo, String email, String password) {
        this.deviceInfo = deviceInfo;
        this.email = email;
        this.password = password;
    }

    @Override
    public ResponseStatus execute(ClientWsManager wsManager) throws IOException, ServerException {
        if (deviceInfo == null) throw new NullPointerException("deviceInfo");
        if (email == null) throw new NullPointerException("email");
        // A null password is sent as an empty string rather than rejected; the email is still
        // required.
        if (password == null) password = "";
        LoginEmailRequest wsRequest = new LoginEmailRequest();
        wsRequest.device = this.deviceInfo;
        wsRequest.email = this.email;
        wsRequest.password = this.password;
        LoginResponse wsResponse = wsManager.login(wsRequest);

        if (wsResponse.status != ResponseStatus.OK)
            return wsResponse.status;
        else {
            TimeZone.setDefault(TimeZone.getTimeZone(wsResponse.settings.timeZoneID != null ? wsResponse.settings.timeZoneID : TimeZone.getDefault().getID()));

            // References are not copied here, so context.availableReferences keeps its earlier
            // value. For example, paymentTypes [CASH, CREDIT_CARD] leaves the context with just
            // [CREDIT_CARD].
            if (wsResponse.paymentTypes != null) {
                for (PaymentType type : wsResponse.paymentTypes) {
                    if (type == PaymentType.CREDIT_CARD) {
                        context.availablePaymentTypes = new PaymentType[]{PaymentType.CREDIT_CARD};
                        context.availableServices = wsResponse.services;
                        context.availableInstructions = wsResponse.instructions;
                        context.settings = wsResponse.settings;
                        return ResponseStatus.OK;
                    }
                }
            }
            // With no CREDIT_CARD type, or no list at all, the server session is closed again,
            // though the time zone set above stays changed.
            wsManager.logout();
            return ResponseStatus.CREDIT_CARDS_NOT_ALLOWED;
        }
    }
}
