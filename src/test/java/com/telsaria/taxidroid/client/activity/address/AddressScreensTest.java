/*
 * Drives the address list, airport list and address map screens from the intents the stop popup
 * sends, and also tests the position service and the map view on their own. Each test first logs
 * in a card user through the rule, so the screens' requests carry a session. Results are read from
 * the intent each screen sets for its caller: the chosen ShortAddress id and the stop index that
 * was passed in. Network problems come from pointing SERVER_URI at a closed local port and then
 * back at the rule's server. Background answers are awaited with Screens.waitFor.
 */
package com.telsaria.taxidroid.client.activity.address;

import static com.telsaria.taxidroid.client.activity.Screens.landscape;
import static com.telsaria.taxidroid.client.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.telsaria.taxidroid.BookingServerRule;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.login.SimpleCardUserLoginAction;
import com.telsaria.taxidroid.client.pojo.DeviceInfo;
import com.telsaria.taxidroid.client.pojo.ShortAddress;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;
import com.telsaria.taxidroid.entity.enums.PositionSource;
import com.telsaria.taxidroid.services.PositionService;
import com.telsaria.taxidroid.widget.TaxidroidMapView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The address screens of the booking form's stop popup, started with the intents the popup
 * builds, after a login against the stand-in booking server.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressScreensTest {
    /**
     * Provides the booking server and the application the intents are built against, and runs
     * actions outside any screen.
     */
    @Rule
    public BookingServerRule rule = new BookingServerRule();

    @Before
    public void logIn() {
        // Runs before each test, so a refused login fails early instead of surfacing later as an
        // empty screen.
        assertEquals(ResponseStatus.OK, rule.execute(new SimpleCardUserLoginAction(new DeviceInfo(), "+447700900555", "Bob Hope", "bob@example.com")));
    }

    @Test
    public void addressListSearchesByNameAndReturnsTheTappedAddressWithItsStop() {
        // Stop index 0 with the pickup flag gives the pickup header. The index is expected back
        // unchanged in the result.
        Intent intent = new Intent(rule.app(), AddressListActivity.class).putExtra("ADDRESS_SEARCH_STOP_INDEX", 0).putExtra("ADDRESS_SEARCH_PICKUP_TYPE", true);
        AddressListActivity activity = Robolectric.buildActivity(AddressListActivity.class, intent).setup().get();
        assertEquals("Pickup address", text(activity, "activity_header_view"));
        // The list fills from the server in the background, so its first content is waited for
        // before the addresses offered without a search are compared.
        waitFor(() -> shown(activity).size() > 0);
        assertEquals("[221 Baker Street, London NW1 6XE, 1 Canada Square, London E14 5AB, Gatwick Airport, Crawley RH6 0NP, Heathrow Airport, Hounslow TW6, Euston Road, London N1 9AL, 164 Buckingham Palace Road, London SW1W 9TP]",
                shown(activity).toString());

        // Spaces around the name are expected to be ignored. The search button being enabled again
        // marks the end of a search that found nothing, and the empty text is then shown.
        search(activity, "  nowhere ");
        waitFor(() -> view(activity, "searchAddressBar_searchButton").isEnabled());
        assertEquals("Nothing found", ((TextView) activity.findViewById(R.id.collection_list_empty_text)).getText().toString());

        search(activity, "station");
        waitFor(() -> shown(activity).size() == 2);
        ListView list = (ListView) activity.findViewById(R.id.collection_list);
        // Position 1 picks the second of the two results, whose id is expected in the result
        // intent.
        list.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("A5", selected(activity));
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("ADDRESS_SEARCH_STOP_INDEX", -1));
    }

    @Test
    public void addressSearchTellsOfNetworkProblemsOnceAndOthersListDropOffAddresses() {
        // Stop index 1 with the en-route flag. Before any search the list holds the drop-off
        // addresses, including the one waited for.
        Intent intent = new Intent(rule.app(), AddressListActivity.class).putExtra("ADDRESS_SEARCH_STOP_INDEX", 1).putExtra("ADDRESS_SEARCH_ENROUTE_TYPE", true);
        AddressListActivity activity = Robolectric.buildActivity(AddressListActivity.class, intent).setup().get();
        assertEquals("En-route stop address", text(activity, "activity_header_view"));
        waitFor(() -> shown(activity).contains("Kensington Gore, London SW7 2AP"));

        // The first search cannot connect and must show the network problems toast. The repeat,
        // back on the rule's server, must show no toast at all.
        serverAt("http://127.0.0.1:1");
        search(activity, "hall");
        waitFor(() -> view(activity, "searchAddressBar_searchButton").isEnabled());
        assertEquals(activity.getString(R.string.networkProbleams), ShadowToast.getTextOfLatestToast());

        serverAt(rule.server.getUri());
        ShadowToast.reset();
        search(activity, "hall");
        waitFor(() -> shown(activity).size() == 1);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void airportListOffersTheTerminalsOfTheTappedAirportAndReturnsTheChosenOne() {
        // With no type flag, index 1 is treated as a drop-off stop, which sets the header.
        Intent intent = new Intent(rule.app(), AirportListActivity.class).putExtra("ADDRESS_SEARCH_STOP_INDEX", 1);
        ActivityController<AirportListActivity> controller = Robolectric.buildActivity(AirportListActivity.class, intent).setup();
        AirportListActivity activity = controller.get();
        assertEquals("Drop-off address", text(activity, "activity_header_view"));
        waitFor(() -> shown(activity).size() > 0);
        assertEquals("[Gatwick Airport, Crawley RH6 0NP, Heathrow Airport, Hounslow TW6]", shown(activity).toString());

        ((ListView) activity.findViewById(R.id.collection_list)).performItemClick(null, 1, 1);
        // Tapping an airport starts a terminals request behind a progress dialog.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // turned while the terminals load, the screen still gets them
        controller.configurationChange(landscape());
        // The recreated screen must close the old progress dialog and show the terminals when the
        // answer arrives.
        waitFor(() -> ShadowDialog.getLatestDialog() != progress);
        assertFalse(progress.isShowing());
        AlertDialog terminals = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, terminals.getListView().getCount());
        // Choosing the second terminal and confirming returns that terminal's id rather than the
        // airport's.
        terminals.getListView().setItemChecked(1, true);
        terminals.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's click goes through the main looper, so the looper is idled before the
        // result is read.
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("AP1-T5", selected(activity));
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("ADDRESS_SEARCH_STOP_INDEX", -1));
    }

    @Test
    public void airportTerminalsCanBeSkippedAndTellOfNetworkProblems() {
        Intent intent = new Intent(rule.app(), AirportListActivity.class).putExtra("ADDRESS_SEARCH_STOP_INDEX", 0).putExtra("ADDRESS_SEARCH_PICKUP_TYPE", true);
        AirportListActivity activity = Robolectric.buildActivity(AirportListActivity.class, intent).setup().get();
        waitFor(() -> shown(activity).size() > 0);
        ListView list = (ListView) activity.findViewById(R.id.collection_list);

        serverAt("http://127.0.0.1:1");
        // Position 0 is the first airport. With the server unreachable, a toast is expected and
        // the screen must stay open.
        list.performItemClick(null, 0, 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.airportList_getTerminalsNetworkProblemsMsg), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        serverAt(rule.server.getUri());
        list.performItemClick(null, 0, 0);
        // The wait needs both a dialog and its list, because the terminals list is read next.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog terminals = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("North Terminal, Gatwick RH6 0PJ", terminals.getListView().getAdapter().getItem(0));
        assertEquals(1, terminals.getListView().getCount());
        // Skipping the terminal with the negative button still returns the airport itself, and the
        // screen finishes.
        terminals.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("AP2", selected(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addressMapShowsTheAddressAtTheFirstFixAndReturnsItWhenTapped() {
        // The map is expected to centre on the first GPS fix and show the address the server gives
        // for that point.
        AddressMapActivity activity = startMapAt(51.5049, -0.0195);
        assertEquals("Select the address on the map", text(activity, "activity_header_view"));
        waitFor(() -> text(activity, "selectAddressOnMap_addressView").equals("1 Canada Square, London E14 5AB"));
        // GeoPoint holds microdegrees, so 51.5049 and -0.0195 degrees become 51504900 and -19500.
        assertEquals(new GeoPoint(51504900, -19500), ((TaxidroidMapView) activity.findViewById(R.id.map_view)).getMapCenter());

        // Tapping the shown address returns it with the pickup stop index 0.
        view(activity, "selectAddressOnMap_addressView").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("A2", selected(activity));
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("ADDRESS_SEARCH_STOP_INDEX", -1));
    }

    @Test
    public void addressMapLooksUpTheCentreWhenTheMapStopsAndOffersAllAddressesThere() {
        AddressMapActivity activity = startMapAt(51.5049, -0.0195);
        // Asked for the list before any address is known, the screen is expected to toast that
        // none was found.
        view(activity, "selectAddressOnMap_listImageButton").performClick();
        assertEquals("No address found here", ShadowToast.getTextOfLatestToast());
        waitFor(() -> text(activity, "selectAddressOnMap_addressView").equals("1 Canada Square, London E14 5AB"));

        TaxidroidMapView map = (TaxidroidMapView) activity.findViewById(R.id.map_view);
        // The map's first child is taken as the zoom control, and its first child is clicked seven
        // times to reach the zoom the drag below is measured at.
        ViewGroup zoom = (ViewGroup) map.getChildAt(0);
        for (int i = 0; i < 7; i++) zoom.getChildAt(0).performClick();
        // a drag of 93 pixels to the right at zoom 10 moves the centre 0.128 degrees west
        touch(map, MotionEvent.ACTION_DOWN, 100);
        touch(map, MotionEvent.ACTION_MOVE, 193);
        touch(map, MotionEvent.ACTION_UP, 193);
        // The window is drawn in every round of the wait, and the new centre's address is expected
        // only once drawing has run after the drag.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            activity.getWindow().getDecorView().draw(canvas);
            return text(activity, "selectAddressOnMap_addressView").equals("164 Buckingham Palace Road, London SW1W 9TP");
        });

        // My location recentres on the device's fix, the same microdegree point as at the start.
        view(activity, "selectAddressOnMap_myLocationButton").performClick();
        assertEquals(new GeoPoint(51504900, -19500), map.getMapCenter());

        // The list now offers every address found at the centre. The one with this text is checked
        // and confirmed.
        view(activity, "selectAddressOnMap_listImageButton").performClick();
        AlertDialog all = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(7, all.getListView().getCount());
        // Items are matched by text rather than by position, so the check does not depend on the
        // order the server returns.
        for (int i = 0; i < 7; i++)
            if ("Euston Road, London N1 9AL".equals(all.getListView().getAdapter().getItem(i))) all.getListView().setItemChecked(i, true);
        all.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("A3", selected(activity));
    }

    @Test
    public void positionServiceAsksEveryProviderWithThePreferencesAndHandsOnFixes() {
        // gps_min_time and gps_min_distance are expected to reach every provider's location
        // request as its interval and minimum distance.
        PreferenceManager.getDefaultSharedPreferences(rule.app()).edit().putInt("gps_min_time", 2000).putInt("gps_min_distance", 25).commit();
        LocationManager locationManager = (LocationManager) rule.app().getSystemService(Context.LOCATION_SERVICE);
        PositionService service = Robolectric.buildService(PositionService.class).create().get();
        service.onBind(new Intent());
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            LocationRequest request = shadowOf(locationManager).getLocationRequests(provider).get(0);
            assertEquals(2000, request.getIntervalMillis());
            assertEquals(25f, request.getMinUpdateDistanceMeters(), 0f);
        }
        // The passive provider must not be asked for updates.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.PASSIVE_PROVIDER).isEmpty());

        List<Object> heard = new ArrayList<Object>();
        // The callback is expected to hear only the first fix, so it records just the GPS provider
        // name.
        service.getCurrentPosition(location -> heard.add(location.getProvider()));
        // a listener may leave from within its callback
        service.addPositionChangedListener(new PositionService.PositionChangedListener() {
            public void onLocationChanged(Location location, PositionSource source) {
                // The listener removes itself while being notified, and the others must still be
                // called for this fix and the next.
                service.removePositionChangedListener(this);
                heard.add("once");
            }
        });
        // Expected record: the callback's provider name, the self-removing listener once, then
        // this listener's PositionSource for each fix, GPS then MOBILE_NETWORK.
        service.addPositionChangedListener((location, source) -> heard.add(source));
        shadowOf(locationManager).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        shadowOf(locationManager).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
        ShadowLooper.idleMainLooper();
        assertEquals("[gps, once, GPS, MOBILE_NETWORK]", heard.toString());
        // The service keeps the latest fix, which here is the network one.
        assertEquals(LocationManager.NETWORK_PROVIDER, service.getCurrentPosition().getProvider());

        // Unbinding must remove every location listener the service registered.
        service.onUnbind(new Intent());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void mapViewTellsTheCentreTheMapMovedFrom() {
        // Built and laid out by hand at 480 by 800, outside any activity, so it has a size to be
        // dragged within.
        TaxidroidMapView map = new TaxidroidMapView(rule.app(), (AttributeSet) null);
        map.layout(0, 0, 480, 800);
        List<GeoPoint> previous = new CopyOnWriteArrayList<GeoPoint>();
        // The list is copy-on-write because the listener adds to it while the test polls it.
        map.setOnMapMovedListener((view, centre, previousCentre) -> previous.add(previousCentre), 0);
        GeoPoint start = map.getMapCenter();
        touch(map, MotionEvent.ACTION_DOWN, 100);
        touch(map, MotionEvent.ACTION_MOVE, 193);
        touch(map, MotionEvent.ACTION_UP, 193);
        // computeScroll is called in each round so the map can finish its move and report it.
        waitFor(() -> {
            map.computeScroll();
            return !previous.isEmpty();
        });
        assertTrue(!start.equals(map.getMapCenter()));
        // The reported previous centre must be where the map stood before the drag.
        assertEquals(start, previous.get(0));
    }

    private static void touch(View view, int action, float x) {
        // Every event is at y 100 with zero times, and only x changes, so the drag is purely
        // horizontal.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
    }

    /** Starts the map as the booking form's pickup popup does, the device's position at the point. */
    private AddressMapActivity startMapAt(double latitude, double longitude) {
        // The service is created here and registered for its component with bindService, so the
        // screen binds to this instance and the simulated fix reaches it.
        PositionService service = Robolectric.buildService(PositionService.class).create().get();
        shadowOf(rule.app()).setComponentNameAndServiceForBindService(new ComponentName(rule.app(), PositionService.class), service.onBind(new Intent()));
        Intent intent = new Intent(rule.app(), AddressMapActivity.class).putExtra("LOCATION_MARKER_DRAWABLE_RES_ID", R.drawable.select_address_pin_pickup)
                .putExtra("ADDRESS_SEARCH_STOP_INDEX", 0).putExtra("CENTERING_MARKER", true).putExtra("ADDRESS_SEARCH_PICKUP_TYPE", true)
                .putExtra("ADDRESS_SEARCH_BUTTON_NAME", rule.app().getString(R.string.selectAddressOnMap_pickupSelectButtin));
        AddressMapActivity activity = Robolectric.buildActivity(AddressMapActivity.class, intent).setup().get();
        // Idling lets the bind complete and the screen ask for locations before the fix is
        // simulated.
        ShadowLooper.idleMainLooper();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) rule.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return activity;
    }

    /** Points the app at another server, e.g. a closed port for a network problem. */
    private void serverAt(String uri) {
        // Written to the default preferences, so the screens' next requests go to the new URI.
        PreferenceManager.getDefaultSharedPreferences(rule.app()).edit().putString("SERVER_URI", uri).commit();
    }

    /**
     * The search button being enabled again is what the callers wait for to know a search has
     * finished.
     */
    private static void search(Activity activity, String name) {
        ((TextView) view(activity, "searchAddressBar_searchEdit")).setText(name);
        view(activity, "searchAddressBar_searchButton").performClick();
    }

    /**
     * Counts items only while the list's parent is visible, so a list hidden behind the empty text
     * reads as empty. Each row is built through the adapter and read as a TextView.
     */
    private static List<String> shown(Activity activity) {
        List<String> texts = new ArrayList<String>();
        ListView list = (ListView) activity.findViewById(R.id.collection_list);
        if (list.getAdapter() != null && ((View) list.getParent()).getVisibility() == View.VISIBLE)
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                texts.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        return texts;
    }

    private static String selected(Activity activity) {
        // The result extra is a serialized ShortAddress, and only its id is compared.
        return ((ShortAddress) shadowOf(activity).getResultIntent().getSerializableExtra("SELECTED_ADDRESS")).id;
    }

    private static View view(Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static String text(Activity activity, String tag) {
        return ((TextView) view(activity, tag)).getText().toString();
    }
}
