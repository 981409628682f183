/*
 * Wraps one web service call so its two checked exceptions become flags that callers read after
 * the run. A network failure sets networkProblems and is logged as a warning. A server failure
 * sets serverError and is logged as an error with its stack trace.
 */
package com.telsaria.taxidroid.actions;

import com.google.inject.Inject;
import com.telsaria.taxidroid.app.Logger;
import com.telsaria.taxidroid.ws.ServerException;
import com.telsaria.taxidroid.ws.WsManager;

import java.io.IOException;

/**
 * An action that talks to the web service. The outcome of the latest run is kept in result,
 * networkProblems and serverError; a failed run leaves result null.
 */
public abstract class WsAction<T> extends Action<T> {
    private static final String LOG_TAG = WsAction.class.getSimpleName();

    @Inject
    private WsManager wsManager;

    public T result;

    public boolean networkProblems;

    public boolean serverError;

    public abstract T execute(WsManager wsManager) throws IOException, ServerException;

    @Override
    public T execute() {
        // Reset before each run so a reused action never reports an earlier run's flags next to a
        // new outcome.
        result = null;
        networkProblems = false;
        serverError = false;
        try {
            // The field is assigned only on success, so after a caught exception it keeps the null
            // set above.
            result = execute(wsManager);
        } catch (IOException e) {
            Logger.w(LOG_TAG, getClass().getSimpleName() + ": " + e);
            networkProblems = true;
        } catch (ServerException e) {
            Logger.e(LOG_TAG, getClass().getSimpleName() + ": " + e.getMessage(), e);
            serverError = true;
        }
        return result;
    }
}
