/*
 * Logs a customer in with a list of authentication field values and, on success, loads the
 * server's data into the shared ClientContext. execute builds a LoginAccountRequest and sends it
 * through ClientWsManager.login. On an OK status it copies payment types, services, references,
 * instructions and settings into the context, sets the JVM default time zone, and then fetches
 * option lists for top-level references. Any other status leaves the context untouched and returns
 * the response unchanged.
 */
package com.telsaria.taxidroid.client.actions.login;

import com.google.inject.Inject;
import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.DeviceInfo;
import com.telsaria.taxidroid.client.pojo.Reference;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.client.ws.pojo.AuthFieldValue;
import com.telsaria.taxidroid.client.ws.pojo.LoginAccountRequest;
import com.telsaria.taxidroid.client.ws.pojo.LoginResponse;
import com.telsaria.taxidroid.client.ws.pojo.ReferenceOptionRequest;
import com.telsaria.taxidroid.client.ws.pojo.ReferenceOptionResponse;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;
import java.util.List;
import java.util.TimeZone;

public class CustomerAccountLoginAction extends ClientWsAction<LoginResponse> {

    /**
     * Filled by Guice member injection, not by the constructor, so the action must be injected
     * before execute runs.
     */
    @Inject
    private ClientContext context;

    public DeviceInfo deviceInfo;
    public List<AuthFieldValue> authentication;

    public CustomerAccountLoginAction(DeviceInfo deviceInfo, List<AuthFieldValue> authentication) {
        this.deviceInfo = deviceInfo;
        this.authentication = authentication;
    }

    @Override
    public LoginResponse execute(ClientWsManager wsManager) throws IOException, ServerException {
        // Both inputs are checked before any request is built, so a missing argument fails without
        // network traffic.
        if (deviceInfo == null) throw new NullPointerException("deviceInfo");
        if (authentication == null) throw new NullPointerException("authentication");
        LoginAccountRequest wsRequest = new LoginAccountRequest();
        wsRequest.device = this.deviceInfo;
        wsRequest.authentication = this.authentication;
        LoginResponse wsResponse = wsManager.login(wsRequest);

        if (wsResponse.status == ResponseStatus.OK) {
            context.availablePaymentTypes = wsResponse.paymentTypes;
            context.availableServices = wsResponse.services;
            context.availableReferences = wsResponse.references;
            context.availableInstructions = wsResponse.instructions;
            context.settings = wsResponse.settings;
            // When the server sends no zone ID, the current default's own ID is looked up, which
            // leaves the default zone as it was.
            TimeZone.setDefault(TimeZone.getTimeZone(wsResponse.settings.timeZoneID != null ? wsResponse.settings.timeZoneID : TimeZone.getDefault().getID()));

            // Only references with no dependOn get their options here. These Reference objects are
            // the ones now held in context.availableReferences, so the context sees the filled
            // options. An IOException in this loop propagates after the context has already been
            // updated.
            for (Reference ref : wsResponse.references) {
                if (ref.dependOn == null) {
                    ReferenceOptionRequest referenceRequest = new ReferenceOptionRequest();
                    referenceRequest.entityId = ref.id;
                    ref.options = wsManager.doRequest("/reference/option", referenceRequest, null, ReferenceOptionResponse.class).values;
                }
            }
        }

        return wsResponse;
    }
}
