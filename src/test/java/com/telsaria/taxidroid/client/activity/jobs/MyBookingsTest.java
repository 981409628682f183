/*
 * Drives the customer's booking screens end to end under Robolectric against the booking server
 * rule. Each test first books jobs through the app's own login, address, price and confirm
 * actions, then builds the activities the way the app starts them, by reading each started intent
 * from the previous screen's shadow. Background polling services update the screens
 * asynchronously, so assertions wait with waitFor until the expected text or overlay appears
 * instead of checking once. The private helpers at the end write the user's details, book a job,
 * open the monitor screen and read views by tag.
 */
package com.telsaria.taxidroid.client.activity.jobs;

import static com.telsaria.taxidroid.BookingServerRule.auth;
import static com.telsaria.taxidroid.client.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.telsaria.taxidroid.BookingServerRule;
import com.telsaria.taxidroid.activity.map.MapPoint;
import com.telsaria.taxidroid.activity.map.MapPointOverlay;
import com.telsaria.taxidroid.activity.map.MapRouteOverlay;
import com.telsaria.taxidroid.app.ClassExtendersProvider;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.address.ReceiveAddressListAction;
import com.telsaria.taxidroid.client.actions.job.ReceiveJobPriceAction;
import com.telsaria.taxidroid.client.actions.job.SendConfirmJobAction;
import com.telsaria.taxidroid.client.actions.login.CustomerAccountLoginAction;
import com.telsaria.taxidroid.client.actions.login.RegisteredCashUserLoginAction;
import com.telsaria.taxidroid.client.activity.MainActivity;
import com.telsaria.taxidroid.client.app.ClientApp;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.ozo.activity.jobs.OzoMonitorJobMapActivity;
import com.telsaria.taxidroid.client.pojo.Contact;
import com.telsaria.taxidroid.client.pojo.DeviceInfo;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.ShortAddress;
import com.telsaria.taxidroid.client.pojo.SpecialInstruction;
import com.telsaria.taxidroid.client.pojo.Stop;
import com.telsaria.taxidroid.client.pojo.enums.AddressSearchType;
import com.telsaria.taxidroid.client.pojo.enums.JobStatus;
import com.telsaria.taxidroid.client.pojo.enums.PaymentType;
import com.telsaria.taxidroid.client.service.MonitorDriverPositionService.ReceivedDriverPositionEvent;
import com.telsaria.taxidroid.client.ws.pojo.ConfirmJobResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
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

import roboguice.event.EventListener;
import roboguice.event.EventManager;

/**
 * My bookings, the monitor screen and its map, run from the main screen against the stand-in
 * server with the polling services bound for real; the jobs are booked through the app's actions.
 */
@RunWith(RobolectricTestRunner.class)
public class MyBookingsTest {
    @Rule
    public BookingServerRule rule = new BookingServerRule();

    @BeforeClass
    public static void realServices() {
        // Set before any test in the class runs and cleared after the last one, so only these
        // tests bind their services for real and the job and driver polling actually runs.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void stubServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void listsTheBookingsOfEachLoginAndOpensOne() throws Exception {
        // The blank password goes with the account login, which the switcher shows first.
        details("1001", "john@example.com", "");
        // Booked before the main screen is built, so the first load already finds this job.
        ConfirmJobResponse job = book(true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getWindow().getDecorView().findViewWithTag("main_my_bookings").performClick();
        ActivityController<MyJobsActivity> controller = Robolectric.buildActivity(MyJobsActivity.class, shadowOf(main).getNextStartedActivity());
        Activity list = controller.create().get();
        // Between create and resume the list shows only its loading text, so loading must begin
        // later in the lifecycle.
        assertEquals(list.getString(R.string.collection_list_loading_message), shown(list));
        controller.start().resume().visible();
        waitFor(() -> shown(list).equals("1 Booking " + job.number));
        ListView listView = (ListView) list.findViewById(R.id.collection_list);
        View item = listView.getAdapter().getView(0, null, listView);
        assertEquals("Active", ((TextView) item.findViewById(R.id.myBookingsItem_statusView)).getText().toString());
        assertEquals("221 Baker Street, London NW1 6XE", ((TextView) item.findViewById(R.id.myBookingsItem_pickupView)).getText().toString());
        // The account login is selected first, so only the button that switches to the card login
        // is enabled.
        assertTrue(!list.findViewById(R.id.switcher_leftButton).isEnabled() && list.findViewById(R.id.switcher_rightButton).isEnabled());

        listView.performItemClick(item, 0, 0);
        // The item is opened for a result, which is what lets the list react to the item screen's
        // RESULT_OK further down.
        Intent opened = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity view = Robolectric.buildActivity(ViewMyJobActivity.class, opened).setup().get();
        // The job view forwards straight to the monitor screen, passing the job id under the
        // MONITOR_JOB_ID extra.
        Intent monitor = shadowOf(view).getNextStartedActivity();
        assertEquals(MonitorJobActivity.class.getName(), monitor.getComponent().getClassName());
        assertEquals(job.jobId, monitor.getSerializableExtra("MONITOR_JOB_ID"));

        // an item screen's OK reloads the list in the background
        shadowOf(list).receiveResult(opened, Activity.RESULT_OK, null);
        // The reload first puts the loading text back, then the same single booking returns.
        assertEquals(list.getString(R.string.collection_list_loading_message), shown(list));
        waitFor(() -> shown(list).equals("1 Booking " + job.number));

        // John's card login has no bookings
        list.findViewById(R.id.switcher_rightButton).performClick();
        waitFor(() -> shown(list).equals("You have no bookings."));

        // a list built anew gets the OK before its resume, which loads it
        ActivityController<MyJobsActivity> again = Robolectric.buildActivity(MyJobsActivity.class, opened).create().start();
        shadowOf(again.get()).callOnActivityResult(0, Activity.RESULT_OK, null);
        again.resume();
        waitFor(() -> shown(again.get()).equals("1 Booking " + job.number));
    }

    @Test
    public void eachSwitcherLoginFallsBackToTheOtherWhenItFails() throws Exception {
        details("3003", "anna@example.com", "secret123");
        book(true);
        ConfirmJobResponse annasJob = book(false);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getWindow().getDecorView().findViewWithTag("main_my_bookings").performClick();
        Activity list = Robolectric.buildActivity(MyJobsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The first dialog may be a progress dialog, so the wait holds until a different dialog,
        // the refusal message, has been shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        // the account is on hold: Anna's card login takes over
        list.findViewById(R.id.switcher_leftButton).performClick();
        waitFor(() -> shown(list).equals("1 Booking " + annasJob.number));

        // a wrong password: the account login takes over
        details("1001", "anna@example.com", "wrong-password");
        // The details were rewritten with a wrong password just before, so the card login now
        // fails and the account login is used in its place.
        list.findViewById(R.id.switcher_rightButton).performClick();
        // This header belongs to a booking the server already holds for the account, not to one
        // booked in this test.
        waitFor(() -> shown(list).equals("1 Booking 000001"));
        assertEquals(list.getString(R.string.main_cashUserLogin_wrongPasswordMsg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followsTheBookingAndCancelsItLate() throws Exception {
        ConfirmJobResponse job = book(true);
        // A short version-polling delay keeps the dispatcher's changes from taking longer to show
        // than waitFor allows.
        rule.get(ClientContext.class).settings.jobVersionServiceDelay = 1;
        ActivityController<MonitorJobActivity> controller = monitor(job);
        awaitStatus(controller.get(), R.string.baseJob_infoStatus_BOOKED);
        // made again for a configuration change, the screen loads the same job
        Activity monitor = controller.recreate().get();
        // The recreated activity must reload the status, not only keep what the first instance
        // showed.
        awaitStatus(monitor, R.string.baseJob_infoStatus_BOOKED);
        assertEquals("Booking " + job.number, text(monitor, "activity_header_view"));
        ViewGroup stops = (ViewGroup) view(monitor, "baseJob_stopsLayout");
        // Three child views for the three booked addresses; child 1 is the first intermediate
        // stop, numbered 1 in its header.
        assertEquals(3, stops.getChildCount());
        assertEquals(monitor.getString(R.string.baseJob_stop, 1), ((TextView) stops.getChildAt(1).findViewById(R.id.baseJob_stopHeader)).getText().toString());
        assertEquals("1 Canada Square, London E14 5AB", ((TextView) stops.getChildAt(1).findViewById(R.id.baseJob_stopView)).getText().toString());
        assertEquals("John Smith", text(monitor, "baseJob_infoContactNameView"));
        assertEquals(monitor.getString(R.string.bookingDetails_refsFormat, "Cost centre", "IT"), ((TextView) ((ViewGroup) view(monitor, "baseJob_infoRefsTable")).getChildAt(0)).getText().toString());
        assertEquals("Pet on board", ((TextView) ((ViewGroup) view(monitor, "baseJob_infoInstructionsTable")).getChildAt(0)).getText().toString());
        assertEquals("Ring the bell", text(monitor, "baseJob_infoAdditionalInfoView"));
        // No driver has been assigned yet, so the driver box stays hidden.
        assertEquals(View.GONE, view(monitor, "baseJob_infoDriverBox").getVisibility());
        // the job gets a delay; with prices hidden it needs no payment type
        ClientContext context = rule.get(ClientContext.class);
        context.settings.showPrice = false;
        context.currentJob.paymentType = null;
        context.currentJob.asap = true;
        context.currentJob.delay = 7;
        // The shared current job is changed in place, and nothing redraws the screen for local
        // changes, so updateViews is called directly.
        controller.get().updateViews();
        assertEquals(View.VISIBLE, view(monitor, "baseJob_delayBox").getVisibility());

        // the dispatcher moves the job on: the service's next poll refreshes the screen
        rule.server.dispatch(job.jobId, JobStatus.DRIVER_ON_WAY, null);
        // Only the polling service can bring this change, as the test never reloads the screen
        // itself.
        awaitStatus(monitor, R.string.baseJob_infoStatus_DRIVER_ON_WAY);
        assertEquals("Tom Baker", text(monitor, "baseJob_infoDriverNameView"));

        view(monitor, "monitorJob_cancelButton").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStatus(monitor, R.string.baseJob_infoStatus_CANCELLED);
        // A cancel after the driver is on the way is answered with a late-cancellation message in
        // a new dialog, read through its shadow's view.
        assertTrue(((TextView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).getText().toString().startsWith("Late cancellation"));
        assertEquals(View.GONE, view(monitor, "monitorJob_cancelButton").getVisibility());
        // Destroying the monitor unbinds its services, so they stop polling before the next test.
        controller.destroy();
    }

    @Test
    public void cancelTellsWhyTheServerRefused() throws Exception {
        ConfirmJobResponse job = book(true);
        ActivityController<MonitorJobActivity> controller = monitor(job);
        Activity monitor = controller.get();
        awaitStatus(monitor, R.string.baseJob_infoStatus_BOOKED);
        rule.server.dispatch(job.jobId, JobStatus.PASSENGER_ON_BOARD, null);
        // Each cancel attempt must end with its own toast; the passenger already on board is the
        // first refusal.
        cancel(monitor, R.string.monitorJob_cancelJobNotCancellableMsg);
        rule.server.dispatch(job.jobId, JobStatus.CANCELLED, null);
        cancel(monitor, R.string.monitorJob_cancelJobAlreadyCancelledMsg);
        // With the server stopped the request fails, which the screen reports as a network
        // problem.
        rule.server.stop();
        cancel(monitor, R.string.monitorJob_cancelJobNetworkProblemsMsg);
        controller.destroy();
    }

    @Test
    public void mapShowsTheRouteAndFollowsTheDriverWhilePolling() throws Exception {
        ConfirmJobResponse job = book(true);
        // The driver is dispatched before the monitor opens, so the map button has a driver to
        // show.
        rule.server.dispatch(job.jobId, JobStatus.DRIVER_ON_WAY, null);
        // A one-unit position delay makes the driver pin move often enough for the waits below.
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
        assertEquals("LX19 ABC", text(map, "monitorMap_registerNumberView"));

        // pins for pickup, stop and drop-off, each but the last followed by the path the route service gives to the next
        MapView mapView = (MapView) map.findViewById(R.id.map_view);
        MapRouteOverlay route = (MapRouteOverlay) mapView.getOverlays().get(0);
        // At first the overlay holds only the pins; the path points from the route service arrive
        // later, so the test waits for more than three points.
        waitFor(() -> route.getPoints().size() > 3);
        List<MapPoint> points = route.getPoints();
        assertTrue(points.get(0).marker instanceof BitmapDrawable && points.get(points.size() - 1).marker instanceof BitmapDrawable);
        // Point 1 follows the pickup pin and has no marker, so it is a path point, not a stop.
        assertEquals(null, points.get(1).marker);
        // Exactly three points carry markers, one for each booked stop.
        assertEquals(3, points.stream().filter(point -> point.marker != null).count());

        // the driver's pin moves at each poll, once a second as the settings say
        MapPointOverlay driver = (MapPointOverlay) mapView.getOverlays().get(1);
        final List<GeoPoint> positions = new CopyOnWriteArrayList<GeoPoint>();
        rule.get(EventManager.class).registerObserver(ReceivedDriverPositionEvent.class, new EventListener<ReceivedDriverPositionEvent>() {
            public void onEvent(ReceivedDriverPositionEvent event) {
                // GeoPoint takes integer microdegrees, so the event's degrees are scaled by a
                // million, e.g. 51.5237 becomes 51523700.
                positions.add(new GeoPoint((int) (event.getLatitude() * 1e6), (int) (event.getLongitude() * 1e6)));
            }
        });
        // At least two positions must arrive and the driver overlay must sit on the latest one,
        // proving the pin follows each poll.
        waitFor(() -> positions.size() >= 2 && driver.getCenter().equals(positions.get(positions.size() - 1)));
        // Two distinct positions show the driver actually moved between polls.
        assertTrue(!positions.get(0).equals(positions.get(1)));
        // the view follows the driver until the user touches the map
        GeoPoint centre = mapView.getMapCenter();
        // A touch on the map stops it from following the driver.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        int seen = positions.size();
        waitFor(() -> positions.size() > seen && driver.getCenter().equals(positions.get(positions.size() - 1)));
        // After a further poll moved the driver, the map centre is the one captured before the
        // touch.
        assertEquals(centre, mapView.getMapCenter());

        // panned so that the route lies off the top left, the path is still drawn from point to point
        mapView.getController().setCenter(new GeoPoint(0, 0));
        List<Float> lines = new ArrayList<Float>();
        // The canvas subclass records each drawLine call instead of drawing, so the list size
        // counts the segments the route drew.
        route.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines.add(startX);
            }
        }, mapView, false, 0);
        // The number of drawn segments is tied to the route's point count, so off-screen points
        // are still joined by lines.
        assertEquals(points.size() - 4, lines.size());

        view(map, "monitorMap_callImageButton").performClick();
        Intent call = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call button dials the driver's number straight away with ACTION_CALL rather than
        // opening the dialler.
        assertEquals("tel:+447700900101", call.getDataString());

        // unbound, the services stop polling
        mapController.destroy();
        controller.destroy();
        // Idling the main looper runs the pending unbinds before the count is taken.
        shadowOf(Looper.getMainLooper()).idle();
        int polls = positions.size();
        // The sleep spans more than one position poll, so an event here would mean a service still
        // polling.
        Thread.sleep(1500);
        assertEquals(polls, positions.size());
    }

    @Test
    @Config(application = ClientApp.class)
    public void baseMapShowsTheDriverOnceTheDispatcherAssignsOne() throws Exception {
        ConfirmJobResponse job = book(true);
        rule.get(ClientContext.class).settings.jobVersionServiceDelay = 1;
        ActivityController<MonitorJobActivity> controller = monitor(job);
        awaitStatus(controller.get(), R.string.baseJob_infoStatus_BOOKED);
        view(controller.get(), "monitorJob_mapButton").performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MonitorJobMapActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MonitorJobMapActivity> mapController = Robolectric.buildActivity(MonitorJobMapActivity.class, intent).setup();
        Activity map = mapController.get();
        // With no driver yet the map says so in a toast and hides the driver panel.
        assertEquals(map.getString(R.string.monitorJob_notAllocatedDriverMsg), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(map, "monitorMap_driverInfoPanel").getVisibility());

        rule.server.dispatch(job.jobId, JobStatus.DRIVER_AT_PICKUP, null);
        List<Overlay> overlays = ((MapView) map.findViewById(R.id.map_view)).getOverlays();
        // The second overlay, the driver's pin, appears only once polling sees the dispatcher's
        // change.
        waitFor(() -> overlays.size() == 2);
        assertEquals("Tom Baker", text(map, "monitorMap_driverNameView"));
        assertEquals("LX19 ABC", text(map, "monitorMap_registerNumberView"));
        // The pin is placed at the driver position the server reports, as microdegrees.
        assertEquals(new GeoPoint(51523700, -158500), ((MapPointOverlay) overlays.get(1)).getCenter());
        mapController.destroy();
        controller.destroy();
    }

    private void details(String account, String email, String password) {
        // Card and account booking are both enabled, so the switcher offers two logins; commit
        // writes synchronously, so the activities built next read these values.
        PreferenceManager.getDefaultSharedPreferences(rule.app()).edit()
                .putString("MY_DETAILS_NAME", "John Smith").putString("MY_DETAILS_PHONE", "+447700900555")
                .putString("MY_DETAILS_EMAIL", email).putString("MY_DETAILS_USER_PASSWORD", password)
                .putBoolean("MY_DETAILS_CARD_BOOKING", true).putBoolean("MY_DETAILS_ACCOUNT_BOOKING", true)
                .putString("MY_DETAILS_ACCOUNT_NUMBER", account).commit();
    }

    /** Books a job two hours ahead over the first three seed addresses, by account 1001 or by Anna for cash. */
    private ConfirmJobResponse book(boolean account) {
        // Either login leaves the client context logged in, and every action below uses that
        // session.
        DeviceInfo device = new DeviceInfo();
        if (account) {
            rule.execute(new CustomerAccountLoginAction(device, auth("1001", "John Smith")));
        } else {
            rule.execute(new RegisteredCashUserLoginAction(device, "anna@example.com", "secret123"));
        }
        ClientContext context = rule.get(ClientContext.class);
        ReceiveAddressListAction addresses = new ReceiveAddressListAction();
        addresses.addressType = AddressSearchType.P;
        Job job = new Job();
        job.stops = new ArrayList<Stop>();
        // The result is copied into a new list before subList, and fewer than three addresses
        // would throw here; the three become pickup, one stop and drop-off in order.
        for (Object address : new ArrayList<Object>(rule.execute(addresses)).subList(0, 3)) {
            job.stops.add(new Stop());
            job.stops.get(job.stops.size() - 1).address = (ShortAddress) address;
        }
        job.service = context.availableServices[0];
        job.asap = false;
        // The time is cut to a whole minute and then moved 120 minutes on, e.g. 10:15:42 becomes
        // 12:15:00, so the job is booked ahead instead of as soon as possible.
        job.date = new Date((System.currentTimeMillis() / 60000 + 120) * 60000);
        job.contact = new Contact();
        job.contact.name = "John Smith";
        job.paymentType = account ? PaymentType.INVOICE : PaymentType.CASH;
        job.notes = "Ring the bell";
        job.instructions = Arrays.asList(new SpecialInstruction());
        // The instruction type is the second one offered for the chosen service, so at least two
        // must exist for it.
        job.instructions.get(0).typeId = context.availableInstructions.get(job.service.id)[1].id;
        if (account) {
            // Only account jobs get the first available reference, with the value the monitor test
            // later shows.
            job.references = Arrays.asList(context.availableReferences[0]);
            job.references.get(0).value = "IT";
        }
        // The price action comes from ClassExtendersProvider rather than a plain constructor, so
        // the app's registered type for it is used.
        ReceiveJobPriceAction price = rule.get(ClassExtendersProvider.class).getInstance(ReceiveJobPriceAction.class);
        price.job = job;
        // The quoted price is put on the job before confirming, so the confirmed job carries it.
        job.price = rule.execute(price).price;
        return rule.execute(new SendConfirmJobAction(job));
    }

    private static ActivityController<MonitorJobActivity> monitor(ConfirmJobResponse job) {
        // The main screen, started with MONITOR_JOB_ID, itself starts the monitor screen; the next
        // started intent is taken from its shadow.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("MONITOR_JOB_ID", job.jobId);
        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return Robolectric.buildActivity(MonitorJobActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static void cancel(Activity monitor, int message) throws Exception {
        // Clearing the toast first keeps the wait from matching a message left by the previous
        // attempt.
        ShadowToast.reset();
        view(monitor, "monitorJob_cancelButton").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends only when the latest toast is exactly the expected refusal text.
        waitFor(() -> monitor.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void awaitStatus(Activity monitor, int status) throws Exception {
        // Compares the status view's text with the status's string resource, waiting until the
        // polled status is shown.
        waitFor(() -> monitor.getString(status).equals(text(monitor, "baseJob_infoStatusView")));
    }

    /** The count and first header of a shown list, else the message shown instead. */
    private static String shown(Activity list) {
        ListView listView = (ListView) list.findViewById(R.id.collection_list);
        // A count is reported only when the list box is visible and holds items, e.g. "1 Booking "
        // followed by the number; otherwise the empty-text view gives the loading or no-bookings
        // message.
        if (list.findViewById(R.id.collection_list_box).getVisibility() == View.VISIBLE && listView.getAdapter().getCount() > 0)
            return listView.getAdapter().getCount() + " " + ((TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.myBookingsItem_headerView)).getText();
        return ((TextView) list.findViewById(R.id.collection_list_empty_text)).getText().toString();
    }

    private static View view(Activity activity, String tag) {
        // Views are found by tag from the decor view; a missing tag gives null, and callers then
        // fail on it.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static String text(Activity activity, String tag) {
        // Assumes the tagged view is a TextView; the cast fails otherwise.
        return ((TextView) view(activity, tag)).getText().toString();
    }
}
