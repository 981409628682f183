/*
 * JUnit rule for the client action tests. Before each test it starts BookingServer and writes its
 * address into the default preferences the app reads, and after each test it stops it. In between
 * it gives tests the application, injected instances and the app's executor.
 */
package com.telsaria.taxidroid;

import android.app.Application;
import android.preference.PreferenceManager;

import com.telsaria.taxidroid.actions.Action;
import com.telsaria.taxidroid.actions.ActionExecutor;
import com.telsaria.taxidroid.actions.map.GetMapRouteAction;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.ws.pojo.AuthFieldValue;
import com.telsaria.taxidroid.client.ws.pojo.enums.LoginFieldType;
import com.telsaria.taxidroid.stubs.server.BookingServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/**
 * Starts the stand-in booking server on a free port for each test, points the app's SERVER_URI
 * and ROUTE_SERVICE_URI at it, and runs actions through the app's own ActionExecutor.
 */
public class BookingServerRule extends ExternalResource {
    public BookingServer server;

    @Override
    protected void before() throws Throwable {
        // Port 0 asks the system for any free port, so runs do not clash over a fixed one.
        server = new BookingServer(0);
        server.start();
        // commit() writes at once, so the test's first action already reads both addresses; routes
        // are served under /route of the same server.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(C.context.SERVER_URI, server.getUri())
                .putString(GetMapRouteAction.ROUTE_SERVICE_URI, server.getUri() + "/route")
                .commit();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public <T> T get(Class<T> type) {
        // Instances come from the application's RoboGuice injector, the one the app's own code
        // uses.
        return RoboGuice.getInjector(app()).getInstance(type);
    }

    public <T> T execute(Action<T> action) {
        // Goes through ActionExecutor so the action's @Inject members, its WsManager among them,
        // are set before it runs.
        return get(ActionExecutor.class).execute(action);
    }

    /** The account and caller fields of an account login, in a list that takes a PIN too. */
    public static List<AuthFieldValue> auth(String account, String caller) {
        // Copied into an ArrayList because Arrays.asList is fixed-size and callers add a PIN
        // field.
        return new ArrayList<AuthFieldValue>(Arrays.asList(field(LoginFieldType.ACCOUNT, account), field(LoginFieldType.CALLER, caller)));
    }

    public static AuthFieldValue field(LoginFieldType key, String value) {
        AuthFieldValue field = new AuthFieldValue();
        field.key = key;
        field.value = value;
        return field;
    }
}
