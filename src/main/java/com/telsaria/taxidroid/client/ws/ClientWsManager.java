/*
 * Web-service client that sends JSON requests to the server address stored in shared preferences,
 * tags each request with the current session id and parses replies into BaseResponse subclasses.
 * The three login methods store the returned session id and their own request in the shared
 * ClientContext. When the server answers 401, doRequest can replay those stored requests to get a
 * new session, and logout removes them. Dates are written and read through DateTransformer and
 * DateFactory. The deserializer is also set up for the UUID-keyed instruction map in login
 * replies. Relogin only happens after a login has stored a session id; until then a 401 just
 * yields null.
 */
package com.telsaria.taxidroid.client.ws;

import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.SpecialInstructionField;
import com.telsaria.taxidroid.client.ws.pojo.BaseResponse;
import com.telsaria.taxidroid.client.ws.pojo.LoginAccountRequest;
import com.telsaria.taxidroid.client.ws.pojo.LoginEmailRequest;
import com.telsaria.taxidroid.client.ws.pojo.LoginPublicRequest;
import com.telsaria.taxidroid.client.ws.pojo.LoginResponse;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;
import com.telsaria.taxidroid.events.GlobalEvent;
import com.telsaria.taxidroid.ws.ServerException;
import com.telsaria.taxidroid.ws.TransformPlan;
import com.telsaria.taxidroid.ws.UUIDFactory;
import com.telsaria.taxidroid.ws.WsManager;

import flexjson.JSONDeserializer;
import flexjson.ObjectFactory;
import flexjson.transformer.Transformer;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

import roboguice.event.EventManager;

public class ClientWsManager extends WsManager {

    /**
     * Added to every request built here and carries whatever context.sessionId holds at that
     * moment.
     */
    private static final String USER_SESSION_ID_HEADER = "UserSessionId";
    private static final String JSON_CONTENT_TYPE = "application/json;charset=UTF-8";

    @Inject
    private EventManager eventManager;
    @Inject
    private ClientContext context;
    @Inject
    private SharedPreferences preferences;
    /**
     * Each thread entering the relogin path sets this false, and a successful relogin sets it
     * true. A thread that gets the lock after another thread's relogin succeeded therefore sees
     * true and retries without logging in again.
     */
    private volatile boolean reloginIsOk;

    /**
     * On OK, stores the session id and keeps the request so a later 401 can replay it. Status is
     * not checked here because ignoreStatus is true, so callers must read response.status; a 401
     * answer gives null.
     */
    public LoginResponse login(LoginPublicRequest loginRequest) throws IOException, ServerException {
        LoginResponse response = doRequest("/login/public", loginRequest, null, LoginResponse.class, true);
        if (response != null && response.status == ResponseStatus.OK) {
            context.sessionId = response.sessionId.toString();
            context.put(C.context.USER_LOGIN_REQUEST, loginRequest);
        }
        return response;
    }

    /**
     * Works like the public login but posts to /login/account. The request is kept under
     * ACCOUNT_LOGIN_REQUEST, which relogin tries first.
     */
    public LoginResponse login(LoginAccountRequest loginRequest) throws IOException, ServerException {
        LoginResponse response = doRequest("/login/account", loginRequest, null, LoginResponse.class, true);
        if (response != null && response.status == ResponseStatus.OK) {
            context.sessionId = response.sessionId.toString();
            context.put(C.context.ACCOUNT_LOGIN_REQUEST, loginRequest);
        }
        return response;
    }

    /**
     * Email variant, posting to /login/email. Its stored request is tried second during relogin,
     * after the account request.
     */
    public LoginResponse login(LoginEmailRequest loginRequest) throws IOException, ServerException {
        LoginResponse response = doRequest("/login/email", loginRequest, null, LoginResponse.class, true);
        if (response != null && response.status == ResponseStatus.OK) {
            context.sessionId = response.sessionId.toString();
            context.put(C.context.EMAIL_LOGIN_REQUEST, loginRequest);
        }
        return response;
    }

    /**
     * With sessionId and every stored login request gone, a later 401 on the relogin path returns
     * null instead of logging back in. Cookies are then cleared through the base class.
     */
    public void logout() {
        context.sessionId = null;
        if (context.containsKey(C.context.ACCOUNT_LOGIN_REQUEST))
            context.remove(C.context.ACCOUNT_LOGIN_REQUEST);
        if (context.containsKey(C.context.USER_LOGIN_REQUEST))
            context.remove(C.context.USER_LOGIN_REQUEST);
        if (context.containsKey(C.context.EMAIL_LOGIN_REQUEST))
            context.remove(C.context.EMAIL_LOGIN_REQUEST);

        clearCookies();
    }

    /**
     * Shortcut that throws ServerException on any non-OK status and never attempts relogin.
     */
    public <T extends BaseResponse> T doRequest(
            String url,
            Object request,
            TransformPlan transformPlan,
            Class<T> responseClass) throws IOException, ServerException {
        return doRequest(url, request, transformPlan, responseClass, false);
    }

    /**
     * Passes isRelogin false, so a 401 fires DisconnectedEvent and returns null. The login methods
     * go through here with ignoreStatus true.
     */
    public <T extends BaseResponse> T doRequest(
            String url,
            Object request,
            TransformPlan transformPlan,
            Class<T> responseClass,
            boolean ignoreStatus) throws IOException, ServerException {
        return doRequest(url, request, transformPlan, responseClass, ignoreStatus, false);
    }

    /**
     * When isRelogin is true, a 401 triggers an automatic relogin, and the retry passes true
     * again. Returns null for a 401 that is not recovered; otherwise it returns the parsed reply.
     */
    public <T extends BaseResponse> T doRequest(
            String url,
            Object request,
            TransformPlan transformPlan,
            Class<T> responseClass,
            boolean ignoreStatus,
            boolean isRelogin) throws IOException, ServerException {
        // Without SERVER_URI nothing is sent, and the else branch throws IllegalStateException.
        String serverUri = preferences.getString(C.context.SERVER_URI, null);
        if (serverUri != null) {
            HttpUriRequest httpRequest = makeRequest(serverUri + url, request, transformPlan);
            httpRequest.addHeader(USER_SESSION_ID_HEADER, context.sessionId);

            HttpResponse httpResponse = doRequest(httpRequest);
            T response;
            // Only 401 gets special handling; every other status is parsed by getResponse.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                if (!isRelogin) {
                    eventManager.fire(new DisconnectedEvent());
                    response = null;
                } else {
                    // Cleared before taking the lock, so the check below is true only if another
                    // thread finished a relogin while this one waited.
                    reloginIsOk = false;
                    // Locking on this manager lets only one thread at a time run the relogin.
                    synchronized (this) {
                        if (reloginIsOk) {
                            response = doRequest(url, request, transformPlan, responseClass, ignoreStatus, true);
                        } else {
                            // A null session id means no login happened or logout ran, so there is
                            // nothing to renew.
                            if (context.sessionId == null) {
                                response = null;
                            } else {                                                            //make relogin
                                // Stored requests are tried in the order account, email, public.
                                // When several are stored, the last one tried decides the outcome.
                                // An IOException from a try is ignored, while a ServerException
                                // propagates out of doRequest.
                                LoginResponse loginResponse = null;
                                if (context.containsKey(C.context.ACCOUNT_LOGIN_REQUEST)) {
                                    try {
                                        loginResponse = login((LoginAccountRequest) context.get(C.context.ACCOUNT_LOGIN_REQUEST));
                                    } catch (IOException e) {
                                        //nothing to do
                                    }
                                }
                                if (context.containsKey(C.context.EMAIL_LOGIN_REQUEST)) {
                                    try {
                                        loginResponse = login((LoginEmailRequest) context.get(C.context.EMAIL_LOGIN_REQUEST));
                                    } catch (IOException e) {
                                        //nothing to do
                                    }
                                }
                                if (context.containsKey(C.context.USER_LOGIN_REQUEST)) {
                                    try {
                                        loginResponse = login((LoginPublicRequest) context.get(C.context.USER_LOGIN_REQUEST));
                                    } catch (IOException e) {
                                        //nothing to do
                                    }
                                }
                                // On success the original request is resent, carrying the new
                                // session id that login just stored in context.
                                if (loginResponse != null && loginResponse.status == ResponseStatus.OK) {
                                    reloginIsOk = true;
                                    response = doRequest(url, request, transformPlan, responseClass, ignoreStatus, true);
                                } else {
                                    // On a failed relogin, listeners are told, and sessionId is
                                    // cleared so later 401s go straight to null.
                                    eventManager.fire(new DisconnectedEvent());
                                    context.sessionId = null;
                                    response = null;
                                }
                            }
                        }
                    }
                }
            } else {
                // With ignoreStatus false, a non-OK status becomes a ServerException carrying the
                // server's errorMessage. With true, the caller must check status itself.
                response = getResponse(httpResponse, responseClass);
                if (!ignoreStatus) {
                    if (response.status != ResponseStatus.OK) {
                        throw new ServerException(response.errorMessage);
                    }
                }
            }
            return response;
        } else {
            throw new IllegalStateException("There is no server uri in shared prefs. init it with key C.context.SERVER_URI");
        }
    }

    @Override
    protected String getPojoJsonContentType() {
        return JSON_CONTENT_TYPE;
    }

    /**
     * Adds the Date serializer to the base set, so request dates are written as dd/MM/yyyy HH:mm
     * in the device time zone.
     */
    @Override
    protected Map<Transformer, Class<?>> getTransformers() {
        Map<Transformer, Class<?>> transformers = super.getTransformers();
        transformers.put(DateTransformer.getInstance(), Date.class);
        return transformers;
    }

    /**
     * Parses Date fields in replies with the same pattern and zone.
     */
    @Override
    protected Map<Class<?>, ObjectFactory> getFactories() {
        Map<Class<?>, ObjectFactory> factories = super.getFactories();
        factories.put(Date.class, DateFactory.getInstance());
        return factories;
    }

    @Override
    protected void configDeserializer(JSONDeserializer deserializer) {
        super.configDeserializer(deserializer);
        // These paths match LoginResponse.instructions: map keys become UUIDs and each array
        // element becomes a SpecialInstructionField.
        deserializer.use("instructions.keys", UUIDFactory.getInstance());
        deserializer.use("instructions.values.values", SpecialInstructionField.class);
    }

    /**
     * Fired when a 401 is not recovered by relogin.
     */
    @GlobalEvent
    public static class DisconnectedEvent{}
}
