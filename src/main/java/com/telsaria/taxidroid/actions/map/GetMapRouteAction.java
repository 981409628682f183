/*
 * Builds a request map of the two points' coordinates, sends it to the route service and turns the
 * list it returns into MapPoints. An empty list is returned when the service sends no list back.
 * Network and server failures surface through WsAction's flags.
 */
package com.telsaria.taxidroid.actions.map;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.telsaria.taxidroid.actions.WsAction;
import com.telsaria.taxidroid.activity.map.MapPoint;
import com.telsaria.taxidroid.ws.ServerException;
import com.telsaria.taxidroid.ws.WsManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the route web service for the path points between two points. The service's address is
 * the preference ROUTE_SERVICE_URI, by default the string resource routeServiceUri.
 */
public class GetMapRouteAction extends WsAction<List<MapPoint>> {
    public static final String ROUTE_SERVICE_URI = "ROUTE_SERVICE_URI";

    @Inject
    private Application application;

    @Inject
    private SharedPreferences prefs;

    private MapPoint begin;

    private MapPoint end;

    public GetMapRouteAction(MapPoint begin, MapPoint end) {
        this.begin = begin;
        this.end = end;
    }

    @Override
    public List<MapPoint> execute(WsManager wsManager) throws IOException, ServerException {
        // The resource is looked up by name at run time, and getIdentifier gives 0 when no such
        // string exists.
        int uriResId = application.getResources().getIdentifier("routeServiceUri", "string", application.getPackageName());
        // The default is computed before the preference is read, so the string resource must exist
        // even when ROUTE_SERVICE_URI is set.
        String uri = prefs.getString(ROUTE_SERVICE_URI, application.getString(uriResId));

        Map<String, Double> request = new HashMap<String, Double>();
        request.put("beginLatitude", begin.latitude);
        request.put("beginLongitude", begin.longitude);
        request.put("endLatitude", end.latitude);
        request.put("endLongitude", end.longitude);

        // The reply is read as a raw List of maps whose values are Numbers, so integer and decimal
        // coordinates both convert.
        List<Map<String, Number>> points = wsManager.getResponse(wsManager.doRequest(wsManager.makeRequest(uri, request)), List.class);
        List<MapPoint> result = new ArrayList<MapPoint>();
        if (points != null) {
            for (Map<String, Number> point : points) {
                // Each point must carry both keys; a missing one makes get return null and
                // doubleValue throw.
                result.add(new MapPoint(point.get("latitude").doubleValue(), point.get("longitude").doubleValue()));
            }
        }
        return result;
    }
}
