/*
 * Shows a single job on a map: pins for its stops, a taxi marker for the assigned driver, and a
 * panel with the driver's details and a call button. Everything is read from context.currentJob,
 * which must be set before the activity starts. While the job is neither DONE nor CANCELLED it
 * binds MonitorJobService, whose JobUpdatedEvent replaces the job and redraws the screen. Once a
 * driver exists it also binds MonitorDriverPositionService, whose position events move the marker.
 * Both bindings are released in onDestroy.
 */
package com.telsaria.taxidroid.client.activity.jobs;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.telsaria.taxidroid.activity.map.MapActivity;
import com.telsaria.taxidroid.activity.map.MapPoint;
import com.telsaria.taxidroid.activity.map.MapPointOverlay;
import com.telsaria.taxidroid.activity.map.MapRouteOverlay;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.Driver;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.ShortAddress;
import com.telsaria.taxidroid.client.pojo.Stop;
import com.telsaria.taxidroid.client.pojo.enums.JobStatus;
import com.telsaria.taxidroid.client.service.MonitorDriverPositionService;
import com.telsaria.taxidroid.client.service.MonitorJobService;
import com.telsaria.taxidroid.services.SimpleServiceConnection;

import java.util.ArrayList;
import java.util.List;

import roboguice.event.Observes;
import roboguice.inject.InjectView;

public class MonitorJobMapActivity extends MapActivity{

    @Inject
    private ClientContext context;
    @InjectView(tag = "activity_header_view")
    private TextView activityHeaderView;
    @InjectView(tag = "monitorMap_driverInfoPanel")
    private LinearLayout driverInfoPanel;
    @InjectView(tag = "monitorMap_driverNameView")
    private TextView driverNameView;
    @InjectView(tag = "monitorMap_vehicleView")
    private TextView vehicleView;
    @InjectView(tag = "monitorMap_registerNumberView")
    private TextView registerNumberView;
    @InjectView(tag = "monitorMap_callImageButton")
    private ImageView callImageButton;
    /**
     * Each connection field is non-null only while its service is bound; onDestroy and
     * stopListenDriverPosition check for null so they never unbind twice.
     */
    private SimpleServiceConnection monitorJobConnection = null;
    private SimpleServiceConnection monitorDriverConnection = null;
    /**
     * Cleared by the first touch on the map and set back to true only in onCreate, so after the
     * user pans or zooms, driver updates stop refitting the view.
     */
    private boolean autoCentering = true;
    /**
     * Overlays are kept so later updates call redrawPoint and redrawRoute on the same overlay
     * instead of adding new ones.
     */
    private MapPointOverlay currentDriverPosition;
    private MapRouteOverlay currentRoute = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mapView.setBuiltInZoomControls(true);
        setListeners();
        updateViews();
        updateRoute();
        updateDriverPosition();

        Job job = context.currentJob;
        // A job with no status, or one already finished, gets a static map: no service is bound,
        // so no updates arrive.
        if (job.status != null &&
                job.status != JobStatus.DONE &&
                job.status != JobStatus.CANCELLED) {
            monitorJobConnection = new SimpleServiceConnection();
            bindService(new Intent(this, MonitorJobService.class), monitorJobConnection,
                    BIND_AUTO_CREATE);
            // Position updates are requested only once a driver is assigned; a later job update
            // that brings a driver starts them.
            if (job.driver != null) {
                startListenDriverPosition();
            }
        }

        autoCentering = true;

        // stop following the driver once the user touches the map
        mapView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (autoCentering) {
                    autoCentering = false;
                }
                // Returning false leaves the event to the map, so its own panning and zooming
                // still work.
                return false;
            }
        });
    }

    private void setListeners() {
        // With no driver the button gets no listener; onJobUpdatedEvent calls this again when a
        // driver appears.
        if (context.currentJob.driver != null) {
            callImageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The second argument comes from the driverInstantCall boolean resource.
                    delegator.call(context.currentJob.driver.phone, getResources().getBoolean(R.bool.driverInstantCall));
                }
            });
        }
    }

    protected void updateViews() {
        Job job = context.currentJob;

        activityHeaderView.setText(String.format(getString(R.string.monitorMap_headerMap), job.number));
        if (job.driver != null) {
             driverInfoPanel.setVisibility(View.VISIBLE);
             driverNameView.setText(job.driver.name);
             vehicleView.setText(job.driver.carModel);
             registerNumberView.setText(job.driver.carRegNumber);
        }
        else {
            // The panel is hidden so it does not keep showing a previous driver after a job update
            // removes the driver.
            driverInfoPanel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the message appears again each time the user returns while
        // the job is still only BOOKED.
        if (context.currentJob.status == JobStatus.BOOKED) {
            Toast.makeText(this, R.string.monitorJob_notAllocatedDriverMsg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (monitorJobConnection != null) {
            unbindService(monitorJobConnection);
            monitorJobConnection = null;
        }

        stopListenDriverPosition();
    }

    protected void onJobUpdatedEvent(@Observes MonitorJobService.JobUpdatedEvent event) {
        // The body is posted to the UI thread because it changes views and map overlays.
        runOnUiThread(new Runnable() {
            public void run() {
                context.currentJob = event.getJob();
                updateViews();
                updateRoute();
                // startListenDriverPosition does nothing when already bound, so repeated updates
                // that carry a driver keep a single binding.
                if (context.currentJob.driver != null) {
                    setListeners();
                    startListenDriverPosition();
                }
                else {
                    stopListenDriverPosition();
                    // The taxi marker is removed and the field cleared, so a driver assigned later
                    // gets a freshly drawn overlay.
                    if (currentDriverPosition != null) {
                        mapView.getOverlays().remove(currentDriverPosition);
                        mapView.invalidate();
                        currentDriverPosition = null;
                    }
                }
            }
        });
    }

    protected void onReceivedDriverPosition(@Observes MonitorDriverPositionService.ReceivedDriverPositionEvent event) {
        // The coordinates are stored on the job's driver, so updateDriverPosition and later
        // redraws read them from one place. A job update may have taken the driver off already.
        Driver driver = context.currentJob.driver;
        if (driver != null) {
            driver.latitude = event.getLatitude();
            driver.longitude = event.getLongitude();
        }
        runOnUiThread(new Runnable() {
            public void run() {
                updateDriverPosition();
            }
        });
    }

    @Override
    protected int getContentView() {
        return R.layout.monitor_map;
    }

    private void startListenDriverPosition() {
        // The guard makes repeated calls harmless; the job id extra tells the service which job to
        // follow.
        if (monitorDriverConnection == null) {
            monitorDriverConnection = new SimpleServiceConnection();
            Intent intent = new Intent(this, MonitorDriverPositionService.class);
            intent.putExtra(C.extras.MONITOR_SERVICE_JOB_ID, context.currentJob.id);
            bindService(intent, monitorDriverConnection, BIND_AUTO_CREATE);
        }
    }

    private void stopListenDriverPosition() {
        if (monitorDriverConnection != null) {
            unbindService(monitorDriverConnection);
            monitorDriverConnection = null;
        }
    }

    private void updateRoute() {
        List<MapPoint> route = new ArrayList<MapPoint>();
        Job job = context.currentJob;
        // The pin is chosen by index in the full stop list, not among the stops actually drawn.
        // For example, with three stops where the first has no coordinates, the second gets
        // pin_stop and the third pin_dropoff, and no pickup pin appears.
        for (int i = 0; i < job.stops.size(); i++) {
            Stop stop = job.stops.get(i);
            if (stop.address.latitude == null || stop.address.longitude == null) {
                continue;
            }
            ShortAddress point = stop.address;
            int drawableId;
            if (i == 0) {
                drawableId = R.drawable.pin_pickup;
            }
            else if (i == job.stops.size() - 1) {
                drawableId = R.drawable.pin_dropoff;
            }
            else {
                drawableId = R.drawable.pin_stop;
            }
            route.add(new MapPoint(getResources().getDrawable(drawableId), point.latitude, point.longitude));
        }
        // If no stop has coordinates, the array is empty: the route is still drawn or redrawn with
        // no points, and gotoBounds is skipped.
        MapPoint[] points = route.toArray(new MapPoint[route.size()]);
        if (currentRoute == null) {
            currentRoute = drawRoute(points);
        } else {
            redrawRoute(currentRoute, points);
        }
        if (points.length > 0) {
            // The bounds are taken only from the first and last drawn points.
            gotoBounds(points[0].latitude, points[0].longitude, points[points.length - 1].latitude,
                    points[points.length - 1].longitude);
        }
    }

    private void updateDriverPosition() {
        Driver driver = context.currentJob.driver;
        // Nothing is drawn until both coordinates are known; otherwise any existing marker is left
        // where it was.
        if (driver != null && driver.latitude != null && driver.longitude != null) {
            MapPoint point = new MapPoint(getResources().getDrawable(R.drawable.taxi_pin), driver.latitude, driver.longitude);
            if (currentDriverPosition == null) {
                currentDriverPosition = drawPoint(point);
            } else {
                redrawPoint(currentDriverPosition, point);
            }
            if (autoCentering) {
                // The first stop is treated as the pickup, so the job needs at least one stop
                // here; the view is fitted to the pickup and the driver together.
                ShortAddress pickup = context.currentJob.stops.iterator().next().address;
                gotoBounds(pickup.latitude, pickup.longitude, driver.latitude, driver.longitude);
            }
        }
    }
}
