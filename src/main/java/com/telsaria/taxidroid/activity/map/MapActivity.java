/*
 * Base map screen that draws routes and point markers as overlays on a TaxidroidMapView and can
 * follow the device position reported by PositionService. A route is built by a background task
 * that fetches the path between each pair of consecutive points with GetMapRouteAction; the task
 * then fills an overlay that was added to the map empty. routedrawing is true while a fetch is
 * pending, and onRouteDrawn is called when it ends. startCurrentLocationTask binds the service and
 * moves a marker, rotated by bearing if asked, on every position update. Position callbacks
 * requested before the service connects are queued and handed to it once it connects.
 */
package com.telsaria.taxidroid.activity.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.telsaria.taxidroid.R;
import com.telsaria.taxidroid.actions.Action;
import com.telsaria.taxidroid.actions.map.GetMapRouteAction;
import com.telsaria.taxidroid.activity.TaxidroidActivityDelegator;
import com.telsaria.taxidroid.app.C;
import com.telsaria.taxidroid.entity.enums.PositionSource;
import com.telsaria.taxidroid.services.LocalBinderServiceConnection;
import com.telsaria.taxidroid.services.PositionService;
import com.telsaria.taxidroid.widget.TaxidroidMapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.activity.RoboMapActivity;

public class MapActivity extends RoboMapActivity
{

  protected TaxidroidActivityDelegator delegator = null;

  protected LocalBinderServiceConnection<PositionService> positionServiceConnection = null;

  protected MapPointOverlay currentLocationOverlay = null;

  protected boolean autoCentering = true;

  protected volatile boolean routedrawing = false;

  protected TaxidroidMapView mapView;

  private List<PositionService.WaitPositionCallback> waitPositionCallbacks;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    delegator = createDelegator();
    // The delegator is created by hand, so its members are injected here.
    RoboGuice.getInjector(getApplicationContext()).injectMembers(delegator);

    setContentView(getContentView());

    mapView = (TaxidroidMapView)findViewById(R.id.map_view);

    // The default center comes from string resources; if either value is zero, the map is not
    // centered here.
    double defaultLatitude =
        Double.parseDouble(getString(R.string.default_map_location_latitude));
    double defaultLongitude =
        Double.parseDouble(getString(R.string.default_map_location_longitude));

    if (defaultLatitude != 0 && defaultLongitude != 0)
    {
      MapController mc = mapView.getController();
      mc.setCenter(getGeoPoint(defaultLatitude, defaultLongitude));
      mc.setZoom(17);
    }
  }

  /**
   * Retrives from server list containing all route points. Needed route should be built using
   * points
   * 
   * @param points Contain <code>MapPoint</code> array with route coordinates. Example can be "Point
   *          A" and "Point B"
   * @param callback
   */
  private void getRoute(MapPoint[] points, GetRouteCallback callback)
  {
    if (callback == null) throw new NullPointerException("callback");
    if (points == null) throw new NullPointerException("points");

    // Zero or one point needs no server call, so the callback runs at once on the calling thread;
    // two or more points go through a background task, and the callback then runs on the UI thread
    // in onPostExecute.
    if (points.length == 0)
    {
      callback.callback(Collections.<MapPoint> emptyList());
    }
    else if (points.length == 1)
    {
      callback.callback(Arrays.asList(points));
    }
    else
    {
      new AsyncTask<MapPoint, MapPoint[], List<MapPoint>>() {

        /**
         * Gets list of all points existing on route. Result route can be built using this points.
         * For example, if two arguments, "Point A" and "Point B", are sent, the resulting route
         * will be "Point A" -&gt; result[1..n] -&gt; "Point B"
         * 
         * @param params
         *          Contain 2 or more points.
         * @return List of <code>MapPoint</code> which will be result of execution "Route" request to
         *         server
         */
        @Override
        protected List<MapPoint> doInBackground(MapPoint... params)
        {
          // Result order is each input point followed by the path to the next one. A segment's
          // path with network problems is left out. Example: A, B, C gives [A, A→B path..., B,
          // B→C path..., C].
          List<MapPoint> route = new ArrayList<MapPoint>();

          // Declared outside the loop so that after the loop it points to the last point, which is
          // added after the loop.
          int i;
          for (i = 0; i < params.length - 1; i++)
          {
            MapPoint beginPoint = params[i];
            MapPoint endPoint = params[i + 1];
            route.add(beginPoint);

            GetMapRouteAction routeAction = new GetMapRouteAction(beginPoint, endPoint);
            // Runs synchronously through the delegator on this background thread; its result is
            // read right after.
            executeAction(routeAction);

            if (!routeAction.networkProblems)
            {
              route.addAll(routeAction.result);
            }
          }
          route.add(params[i]);

          return route;
        }

        @Override
        protected void onPostExecute(List<MapPoint> result)
        {
          callback.callback(result);
        }

      }.execute(points);
    }
  }

  /**
   * Adds <code>MapRouteOverlay</code> with route between given points.
   * 
   * @param points
   *          Contain 2 or more points.
   * @return <code>MapRouteOverlay</code> which contain pined points
   */
  protected MapRouteOverlay drawRoute(MapPoint... points)
  {
    return drawRoute(null, points);
  }

  /**
   * Adds <code>MapRouteOverlay</code> with route between given points.
   * 
   * @param zIndex
   *          Zindex on drawing. Defines order of painting objects on map
   * @param points
   *          Contain 2 or more points.
   * @return <code>MapRouteOverlay</code> which contain pined points
   */
  protected MapRouteOverlay drawRoute(Integer zIndex, MapPoint... points)
  {
    // Added empty so that it can be returned at once; the callback fills it once the route
    // arrives.
    final MapRouteOverlay overlay = new MapRouteOverlay(Collections.<MapPoint> emptyList());
    if (zIndex == null)
    {
      mapView.getOverlays().add(overlay);
    }
    else
    {
      // zIndex is a position in the overlay list; the javadoc above says it sets painting order.
      mapView.getOverlays().add(zIndex, overlay);
    }

    // Cleared in the callback once the overlay has the new route.
    routedrawing = true;
    getRoute(points, new GetRouteCallback(overlay) {
      @Override
      void callback(List<MapPoint> points)
      {
        routeOverlay.changeRoute(points);
        mapView.invalidate();

        routedrawing = false;
        onRouteDrawn();
      }

    });

    return overlay;
  }

  protected void onRouteDrawn()
  {

  }

  /**
   * Runs the same fetch as drawRoute but reuses an overlay that is already on the map and replaces
   * its points.
   */
  protected void redrawRoute(final MapRouteOverlay overlay, MapPoint... points)
  {
    routedrawing = true;
    getRoute(points, new GetRouteCallback(overlay) {
      @Override
      void callback(List<MapPoint> points)
      {
        routeOverlay.changeRoute(points);
        mapView.invalidate();

        routedrawing = false;
        onRouteDrawn();
      }

    });
  }

  protected MapPointOverlay drawPoint(MapPoint point)
  {
    return drawPoint(point, true);
  }

  /**
   * drawPoint(MapPoint) passes true for boundCenterBottom; the flag is handed to MapPointOverlay
   * unchanged.
   */
  protected MapPointOverlay drawPoint(MapPoint point, boolean boundCenterBottom)
  {
    MapPointOverlay overlay = new MapPointOverlay(point, boundCenterBottom);
    mapView.getOverlays().add(overlay);
    mapView.invalidate();

    return overlay;
  }

  protected void redrawPoint(MapPointOverlay overlay, MapPoint point)
  {
    overlay.changeItem(point);
    mapView.invalidate();
  }

  protected void clearOverlay(MapRouteOverlay overlay)
  {
    mapView.getOverlays().remove(overlay);
    mapView.invalidate();
  }

  protected void gotoLocation(double latitude, double longitude, int zoom)
  {
    MapController mc = mapView.getController();
    mc.animateTo(getGeoPoint(latitude, longitude));
    mc.setZoom(zoom);
  }

  protected void gotoBounds(double latitude1, double longitude1, double latitude2, double longitude2)
  {
    double earthRadius = 6371; // earth radius, km
    double degreeToRad = 57.2958;

    // This is the distance between the two points (in km).
    double s = earthRadius * Math.acos(Math.sin(latitude1 / degreeToRad) * Math.sin(latitude2 / degreeToRad)
        + Math.cos(latitude1 / degreeToRad) * Math.cos(latitude2 / degreeToRad)
        * Math.cos(longitude2 / degreeToRad - longitude1 / degreeToRad));

    // The base-2 logarithm lowers the zoom by one each time the distance doubles, and floor rounds
    // toward the wider view. If both points are the same, s is 0, the logarithm is negative
    // infinity, and the cast gives Integer.MAX_VALUE.
    int zoom = (int)Math.floor(8 - Math.log(1.6446 * s / Math.sqrt(207368)) / Math.log(2));

    // Centers on the plain average of the two corners' coordinates.
    gotoLocation((latitude1 + latitude2) / 2, (longitude1 + longitude2) / 2, zoom);

  }

  /**
   * Needs at least one point; it scans every point for extreme latitudes and longitudes and passes
   * them to gotoBounds as two corners.
   */
  protected void gotoRoute(List<MapPoint> points)
  {
    if (points == null) throw new NullPointerException("points");
    if (points.size() < 1) throw new IllegalArgumentException("at least one point");

    double maxLatitude = points.get(0).latitude;
    double minLatitude = maxLatitude;
    double maxLongitude = points.get(0).longitude;
    double minLongitude = maxLongitude;

    for (int i = 1; i < points.size(); i++)
    {
      MapPoint point = points.get(i);

      if (minLatitude < point.latitude) minLatitude = point.latitude;
      if (maxLatitude > point.latitude) maxLatitude = point.latitude;
      if (minLongitude < point.longitude) minLongitude = point.longitude;
      if (maxLongitude > point.longitude) maxLongitude = point.longitude;
    }

    gotoBounds(minLatitude, minLongitude, maxLatitude, maxLongitude);
  }

  protected void startCurrentLocationTask(final int drawableResId,
      final Integer rotateDrawableResId, final boolean boundCenterBottom)
  {
    // The position listener is only registered once the service has connected.
    positionServiceConnection = new LocalBinderServiceConnection<PositionService>() {
      @Override
      public void onServiceConnected(PositionService service)
      {
        PositionService.PositionChangedListener positionChangedListener =
            new PositionService.PositionChangedListener() {
              public void onLocationChanged(final Location location, PositionSource source)
              {
                // Each update is moved to the UI thread because it changes overlays and the map
                // view.
                runOnUiThread(new Runnable() {
                  public void run()
                  {
                    double latitude = location.getLatitude();
                    double longidute = location.getLongitude();

                    // The first fix creates the marker overlay; later fixes only move it.
                    if (currentLocationOverlay == null)
                    {
                      currentLocationOverlay =
                          new MapPointOverlay(new MapPoint(getResources().getDrawable(
                              drawableResId), latitude, longidute), boundCenterBottom)
                          {
                            @Override
                            public boolean onTouchEvent(MotionEvent event, MapView mapView)
                            {
                              // A touch that reaches this overlay turns auto-centering off, and
                              // nothing in this class turns it back on; returning false still lets
                              // the map handle the touch.
                              if (autoCentering)
                              {
                                autoCentering = false;
                              }

                              return false;
                            }
                          };
                      mapView.getOverlays().add(currentLocationOverlay);
                      mapView.invalidate();
                    }
                    else
                    {
                      MapPoint point = new MapPoint(latitude, longidute);

                      // Without a rotating drawable the new point is given no marker here.
                      if (rotateDrawableResId != null)
                      {
                        if (location.getSpeed() > 0)
                        {
                          // make rotation image for every 10 grad
                          float roundedBearing =
                              location.getBearing() - location.getBearing() % 10.0f;
                          if (rotatedPinMap == null)
                          {
                            rotatedPinMap = new HashMap<Float, BitmapDrawable>();
                          }

                          if (!rotatedPinMap.containsKey(roundedBearing))
                          {
                            Bitmap pin =
                                BitmapFactory.decodeResource(getResources(), rotateDrawableResId);

                            // Drawn into a bitmap the same size as the pin, rotated about its
                            // center.
                            Bitmap rotatedPin =
                                Bitmap.createBitmap(pin.getWidth(), pin.getHeight(),
                                    Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(rotatedPin);
                            canvas.rotate(roundedBearing, pin.getWidth() / 2, pin.getHeight() / 2);
                            canvas.drawBitmap(pin, 0, 0, null);

                            rotatedPinMap.put(roundedBearing, new BitmapDrawable(rotatedPin));
                          }

                          point.marker = rotatedPinMap.get(roundedBearing);
                        }
                        else
                        {
                          // With zero speed the plain drawable is used instead of a rotated one.
                          point.marker = getResources().getDrawable(drawableResId);
                        }
                      }

                      redrawPoint(currentLocationOverlay, point);
                    }

                    // Also runs for the first fix, so the map follows the device until a touch
                    // turns auto-centering off.
                    if (autoCentering)
                    {
                      gotoLocation(latitude, longidute, C.CURRENT_LOCATION_ZOOM);
                    }
                  }
                });
              }
            };
        service.addPositionChangedListener(positionChangedListener);

        // Shows the last known position at once instead of waiting for the next update.
        if (service.getCurrentPosition() != null)
        {
          positionChangedListener.onLocationChanged(service.getCurrentPosition(),
              PositionSource.UNKNOWN);
        }

        // Callbacks queued by getCurrentLocation before the service connected are handed over
        // here, and the queue is dropped.
        if (waitPositionCallbacks != null)
        {
          for (PositionService.WaitPositionCallback callback : waitPositionCallbacks)
          {
            service.getCurrentPosition(callback);
          }
          waitPositionCallbacks = null;
        }
      }
    };

    // BIND_AUTO_CREATE creates the service if it is not already running.
    bindService(new Intent(this, PositionService.class), positionServiceConnection,
        BIND_AUTO_CREATE);
  }

  protected void stopCurrentLocationTask()
  {
    if (positionServiceConnection != null)
    {
      // Clearing the connection afterwards makes a second call do nothing, and getCurrentLocation
      // throws until the task is started again.
      unbindService(positionServiceConnection);
      positionServiceConnection = null;
    }
  }

  protected Location getCurrentLocation()
  {
    // startCurrentLocationTask must have been called first.
    if (positionServiceConnection == null)
      throw new IllegalStateException(
          "location task is not started. invoke startCurrentLocationTask() first");

    return positionServiceConnection.service.getCurrentPosition();
  }

  protected void getCurrentLocation(PositionService.WaitPositionCallback callback)
  {
    if (positionServiceConnection == null)
      throw new IllegalStateException(
          "location task is not started. invoke startCurrentLocationTask() first");

    // The connection exists but the service has not connected yet, so the callback is queued for
    // onServiceConnected.
    if (positionServiceConnection.service == null)
    {
      if (waitPositionCallbacks == null)
      {
        waitPositionCallbacks = new ArrayList<PositionService.WaitPositionCallback>();
      }

      waitPositionCallbacks.add(callback);
    }
    else
    {
      positionServiceConnection.service.getCurrentPosition(callback);
    }
  }

  protected TaxidroidActivityDelegator createDelegator()
  {
    return new TaxidroidActivityDelegator(this);
  }

  protected int getContentView()
  {
    return R.layout.map;
  }

  protected <T> T executeAction(Action<T> action)
  {
    return delegator.executeAction(action);
  }

  /**
   * Holds the overlay that a route fetch should fill, so that each anonymous callback can update
   * it.
   */
  private static abstract class GetRouteCallback
  {
    protected MapRouteOverlay routeOverlay;

    GetRouteCallback(MapRouteOverlay routeOverlay)
    {
      this.routeOverlay = routeOverlay;
    }

    abstract void callback(List<MapPoint> points);
  }

  /**
   * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
   */
  @Override
  protected void onActivityResult(int requestcode, int resultCode, Intent data)
  {
    // Another screen can reply with SHOW_LOCATION and coordinates in the extras to center the map
    // there at zoom 17.
    if (resultCode == C.results.SHOW_LOCATION)
    {
      double latitude = data.getExtras().getDouble(C.extras.SHOW_LOCATION_LATITUDE);
      double longitude = data.getExtras().getDouble(C.extras.SHOW_LOCATION_LONGITUDE);
      gotoLocation(latitude, longitude, 17);
    }

    super.onActivityResult(requestcode, resultCode, data);
  }

  protected GeoPoint getGeoPoint(double latitude, double longitude)
  {
    // GeoPoint takes microdegrees: 52.5 becomes 52500000, and the cast drops any fraction left
    // over.
    return new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
  }

  protected boolean isRouteDisplayed()
  {
    // Maps library hook; this class always reports a route as shown.
    return true;
  }

  /**
   * Rotated pin drawables keyed by rounded bearing; created on the first update with speed, and
   * used only from the UI thread.
   */
  private Map<Float, BitmapDrawable> rotatedPinMap = null;
}
