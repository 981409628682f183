/*
 * Adapts the generic WsAction contract to client actions: the inherited execute casts its manager
 * to ClientWsManager and hands it to the abstract client overload.
 */
package com.telsaria.taxidroid.client.actions;

import com.telsaria.taxidroid.actions.WsAction;
import com.telsaria.taxidroid.client.ws.ClientWsManager;
import com.telsaria.taxidroid.ws.ServerException;
import com.telsaria.taxidroid.ws.WsManager;

import java.io.IOException;

public abstract class ClientWsAction<T> extends WsAction<T> {

    public abstract T execute(ClientWsManager wsManager) throws IOException, ServerException;

    @Override
    public T execute(WsManager wsManager) throws IOException, ServerException {
        // A manager of any other type fails here with ClassCastException.
        ClientWsManager clientWsManager = (ClientWsManager) wsManager;
        return execute(clientWsManager);
    }

}
