package com.telsaria.taxidroid.client.activity.jobs;

import static com.telsaria.taxidroid.client.activity.jobs.MyBookingsTest.await;
import static com.telsaria.taxidroid.client.activity.jobs.MyBookingsTest.book;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsaria.taxidroid.BookingServerRule;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.activity.MainActivity;
import com.telsaria.taxidroid.client.app.ClientApp;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.enums.JobStatus;
import com.telsaria.taxidroid.client.ws.pojo.ConfirmJobResponse;
import com.telsaria.taxidroid.stubs.host.ShadowManagedDialogs;

import android.graphics.drawable.BitmapDrawable;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.telsaria.taxidroid.activity.map.MapPointOverlay;
import com.telsaria.taxidroid.activity.map.MapRouteOverlay;
import com.telsaria.taxidroid.client.ozo.activity.jobs.OzoMonitorJobMapActivity;
import com.telsaria.taxidroid.client.service.MonitorDriverPositionService;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import roboguice.event.EventListener;
import roboguice.event.EventManager;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The monitor screen opened from the main screen's MONITOR_JOB_ID extra, with MonitorJobService
 * bound for real, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class MonitorJobTest {
    @Rule
    public BookingServerRule rule = new BookingServerRule();

    @BeforeClass
    public static void realServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void stubServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void followsTheBookingAndCancelsItLate() throws Exception {
        ConfirmJobResponse job = book(rule, true);
        rule.get(ClientContext.class).settings.jobVersionServiceDelay = 1;
        ActivityController<MonitorJobActivity> controller = monitor(job);
        Activity monitor = controller.get();
        awaitStatus(monitor, R.string.baseJob_infoStatus_BOOKED);
        assertEquals("Booking " + job.number, text(monitor, "activity_header_view"));
        ViewGroup stops = (ViewGroup) view(monitor, "baseJob_stopsLayout");
        assertEquals(3, stops.getChildCount());
        assertEquals(monitor.getString(R.string.baseJob_stop, 1), ((TextView) stops.getChildAt(1).findViewById(R.id.baseJob_stopHeader)).getText().toString());
        assertEquals("1 Canada Square, London E14 5AB", ((TextView) stops.getChildAt(1).findViewById(R.id.baseJob_stopView)).getText().toString());
        assertEquals("John Smith", text(monitor, "baseJob_infoContactNameView"));
        assertEquals(monitor.getString(R.string.bookingDetails_refsFormat, "Cost centre", "IT"), ((TextView) ((ViewGroup) view(monitor, "baseJob_infoRefsTable")).getChildAt(0)).getText().toString());
        assertEquals("Pet on board", ((TextView) ((ViewGroup) view(monitor, "baseJob_infoInstructionsTable")).getChildAt(0)).getText().toString());
        assertEquals("Ring the bell", text(monitor, "baseJob_infoAdditionalInfoView"));
        assertEquals(View.GONE, view(monitor, "baseJob_infoDriverBox").getVisibility());

        // the dispatcher moves the job on: the service's next poll refreshes the screen
        rule.server.dispatch(job.jobId, JobStatus.DRIVER_ON_WAY, null);
        awaitStatus(monitor, R.string.baseJob_infoStatus_DRIVER_ON_WAY);
        assertEquals("Tom Baker", text(monitor, "baseJob_infoDriverNameView"));

        view(monitor, "monitorJob_cancelButton").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStatus(monitor, R.string.baseJob_infoStatus_CANCELLED);
        assertTrue(((TextView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).getText().toString().startsWith("Late cancellation"));
        assertEquals(View.GONE, view(monitor, "monitorJob_cancelButton").getVisibility());
        controller.destroy();
    }

    @Test
    public void cancelTellsWhyTheServerRefused() throws Exception {
        ConfirmJobResponse job = book(rule, true);
        ActivityController<MonitorJobActivity> controller = monitor(job);
        Activity monitor = controller.get();
        awaitStatus(monitor, R.string.baseJob_infoStatus_BOOKED);
        rule.server.dispatch(job.jobId, JobStatus.PASSENGER_ON_BOARD, null);
        cancel(monitor, R.string.monitorJob_cancelJobNotCancellableMsg);
        rule.server.dispatch(job.jobId, JobStatus.CANCELLED, null);
        cancel(monitor, R.string.monitorJob_cancelJobAlreadyCancelledMsg);
        rule.server.stop();
        cancel(monitor, R.string.monitorJob_cancelJobNetworkProblemsMsg);
        controller.destroy();
    }

    @Test
    public void mapShowsTheRouteAndFollowsTheDriverWhilePolling() throws Exception {
        ConfirmJobResponse job = book(rule, true);
        rule.server.dispatch(job.jobId, JobStatus.DRIVER_ON_WAY, null);
        rule.get(ClientContext.class).settings.driverPositionServiceDelay = 1;
        ActivityController<MonitorJobActivity> controller = monitor(job);
        awaitStatus(controller.get(), R.string.baseJob_infoStatus_DRIVER_ON_WAY);
        view(controller.get(), "monitorJob_mapButton").performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(OzoMonitorJobMapActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<OzoMonitorJobMapActivity> mapController = Robolectric.buildActivity(OzoMonitorJobMapActivity.class, intent).setup();
        Activity map = mapController.get();
        assertEquals("Booking " + job.number + " on the map", text(map, "activity_header_view"));
        assertEquals("T12", text(map, "monitorMap_driverNameView"));
        assertEquals("Silver", text(map, "monitorMap_registerNumberView"));

        // pins for pickup, stop and drop-off, then the path the route service gives between them
        List<Overlay> overlays = ((MapView) map.findViewById(R.id.map_view)).getOverlays();
        MapRouteOverlay route = (MapRouteOverlay) overlays.get(0);
        await(() -> route.getPoints().size() > 3);
        for (int i = 0; i < 3; i++)
            assertTrue(route.getPoints().get(i).marker instanceof BitmapDrawable);
        assertEquals(null, route.getPoints().get(3).marker);

        // the driver's pin moves at each poll, once a second as the settings say
        MapPointOverlay driver = (MapPointOverlay) overlays.get(1);
        final List<GeoPoint> positions = new ArrayList<GeoPoint>();
        rule.get(EventManager.class).registerObserver(MonitorDriverPositionService.ReceivedDriverPositionEvent.class,
                new EventListener<MonitorDriverPositionService.ReceivedDriverPositionEvent>() {
                    public void onEvent(MonitorDriverPositionService.ReceivedDriverPositionEvent event) {
                        positions.add(new GeoPoint((int) (event.getLatitude() * 1e6), (int) (event.getLongitude() * 1e6)));
                    }
                });
        await(() -> positions.size() >= 2 && driver.getCenter().equals(positions.get(positions.size() - 1)));
        assertTrue(!positions.get(0).equals(positions.get(1)));
        // the view follows the driver until the user touches the map
        MapView mapView = (MapView) map.findViewById(R.id.map_view);
        GeoPoint centre = mapView.getMapCenter();
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        int seen = positions.size();
        await(() -> positions.size() > seen && driver.getCenter().equals(positions.get(positions.size() - 1)));
        assertEquals(centre, mapView.getMapCenter());

        view(map, "monitorMap_callImageButton").performClick();
        Intent call = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+447700900101", call.getDataString());

        // unbound, the services stop polling
        mapController.destroy();
        controller.destroy();
        await(() -> true);
        int polls = positions.size();
        Thread.sleep(1500);
        assertEquals(polls, positions.size());
    }

    @Test
    @Config(application = ClientApp.class)
    public void baseMapShowsTheDriverOnceTheDispatcherAssignsOne() throws Exception {
        ConfirmJobResponse job = book(rule, true);
        rule.get(ClientContext.class).settings.jobVersionServiceDelay = 1;
        ActivityController<MonitorJobActivity> controller = monitor(job);
        awaitStatus(controller.get(), R.string.baseJob_infoStatus_BOOKED);
        view(controller.get(), "monitorJob_mapButton").performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MonitorJobMapActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MonitorJobMapActivity> mapController = Robolectric.buildActivity(MonitorJobMapActivity.class, intent).setup();
        Activity map = mapController.get();
        assertEquals(map.getString(R.string.monitorJob_notAllocatedDriverMsg), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(map, "monitorMap_driverInfoPanel").getVisibility());

        rule.server.dispatch(job.jobId, JobStatus.DRIVER_AT_PICKUP, null);
        List<Overlay> overlays = ((MapView) map.findViewById(R.id.map_view)).getOverlays();
        await(() -> overlays.size() == 2);
        assertEquals("Tom Baker", text(map, "monitorMap_driverNameView"));
        assertEquals("LX19 ABC", text(map, "monitorMap_registerNumberView"));
        assertEquals(new GeoPoint(51523700, -158500), ((MapPointOverlay) overlays.get(1)).getCenter());
        mapController.destroy();
        controller.destroy();
    }

    private void cancel(Activity monitor, int message) throws Exception {
        ShadowToast.reset();
        view(monitor, "monitorJob_cancelButton").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> monitor.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static ActivityController<MonitorJobActivity> monitor(ConfirmJobResponse job) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("MONITOR_JOB_ID", job.jobId);
        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return Robolectric.buildActivity(MonitorJobActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static void awaitStatus(Activity monitor, int status) throws Exception {
        await(() -> monitor.getString(status).equals(text(monitor, "baseJob_infoStatusView")));
    }

    static View view(Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    static String text(Activity activity, String tag) {
        return ((TextView) view(activity, tag)).getText().toString();
    }
}
