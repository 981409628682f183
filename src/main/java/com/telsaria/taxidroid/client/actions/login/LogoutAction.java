/*
 * Ends the session by clearing the login data held in ClientContext and then asking
 * ClientWsManager to log out.
 */
package com.telsaria.taxidroid.client.actions.login;

import com.google.inject.Inject;
import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.ws.ServerException;

import java.io.IOException;

public class LogoutAction extends ClientWsAction<Void> {

    @Inject
    private ClientContext context;

    @Override
    public Void execute(ClientWsManager wsManager) throws IOException, ServerException {
        // The context is cleared before the server call, so local state is reset even if logout
        // throws.
        context.availableServices = null;
        context.availableInstructions = null;
        context.availablePaymentTypes = null;
        context.availableReferences = null;
        context.settings = null;
        wsManager.logout();
        return null;
    }
}
