/*
 * Robolectric tests of the shared library pieces: the point map screen, the notification strip,
 * the background task service, global events, alerts, capitalizing and the database manager.
 * Screens go through their lifecycle with setup(), and the service goes through create() and
 * bind(). Work that runs on timers or other threads is polled with a deadline. For the strip the
 * main looper is also idled so posted UI work runs. The nested Helper, Company and Driver give the
 * database test two tables joined by a foreign key and a foreign collection.
 */
package com.telsaria.taxidroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.telsaria.taxidroid.activity.NotificationTask;
import com.telsaria.taxidroid.activity.TaxidroidActivityDelegator;
import com.telsaria.taxidroid.activity.NotificationTask.NotificationItem;
import com.telsaria.taxidroid.activity.NotificationTask.NotificationLevel;
import com.telsaria.taxidroid.activity.map.MapPointOverlay;
import com.telsaria.taxidroid.activity.map.ShowPointMapActivity;
import com.telsaria.taxidroid.app.C;
import com.telsaria.taxidroid.app.utils.StringUtils;
import com.telsaria.taxidroid.client.activity.MainActivity;
import com.telsaria.taxidroid.entity.BaseEntity;
import com.telsaria.taxidroid.events.GlobalEvent;
import com.telsaria.taxidroid.orm.DatabaseManager;
import com.telsaria.taxidroid.services.TaskInBackgroundService;
import com.telsaria.taxidroid.services.TaskInBackgroundService.TaskInBackgroundEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import roboguice.RoboGuice;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

@RunWith(RobolectricTestRunner.class)
public class BaseLibraryTest {

    /**
     * Robolectric's application for the current test; preferences, system services and the
     * RoboGuice injectors are all reached through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the screen with all three extras and checks its centre and overlay, then drops the
     * drawable extra and expects the screen to refuse to start.
     */
    @Test
    public void showPointMapCentresOnThePointAndNeedsEveryExtra() {
        Intent intent = new Intent(app, ShowPointMapActivity.class)
                .putExtra(C.extras.SHOW_POINT_LATITUDE, 51.5).putExtra(C.extras.SHOW_POINT_LONGITUDE, -0.125)
                .putExtra(C.extras.SHOW_POINT_DRAWABLE, android.R.drawable.star_on);
        MapView map = Robolectric.buildActivity(ShowPointMapActivity.class, intent).setup().get().findViewById(R.id.map_view);
        // GeoPoint takes microdegrees: 51.5 becomes 51,500,000 and -0.125 becomes -125,000, so the
        // centre must match the extras exactly.
        assertEquals(new GeoPoint(51500000, -125000), map.getMapCenter());
        assertTrue(map.getOverlays().get(0) instanceof MapPointOverlay);

        // The same intent keeps both coordinates, so only the missing drawable can cause the
        // failure.
        intent.removeExtra(C.extras.SHOW_POINT_DRAWABLE);
        try {
            Robolectric.buildActivity(ShowPointMapActivity.class, intent).setup();
            fail();
        } catch (IllegalArgumentException e) {
            // Pins the exact message, which names the key the screen expects.
            assertEquals("Put drawable resId in extras with key C.extras.SHOW_POINT_DRAWABLE", e.getMessage());
        }
    }

    /**
     * Runs a NotificationTask on a plain LinearLayout. Icons must appear over time, a click must
     * list the items coloured by level, and emptying the task must hide the strip.
     */
    @Test
    public void notificationStripShowsIconsEveryFiveSecondsAndListsThemByLevel() throws Exception {
        // An activity context is needed for the AlertDialog the strip opens when clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout strip = new LinearLayout(main);
        NotificationTask task = new NotificationTask(strip);
        NotificationItem error = new NotificationItem("No network", "Bookings can't be sent", android.R.drawable.stat_notify_error, NotificationLevel.ERROR);
        NotificationItem warning = new NotificationItem("No GPS", "Location is off", android.R.drawable.stat_sys_warning, NotificationLevel.WARNING);
        task.addNotification(error);
        // The error is added before start and the warning after it, so the second wait checks that
        // an item added to a running task shows up later.
        task.start();
        waitFor(strip, 1, 1000);
        task.addNotification(warning);
        // The warning shows only at a later refresh, five seconds apart by the test's name, so
        // this wait allows seven seconds.
        waitFor(strip, 2, 7000);
        // Stopped before the click so no timer refresh runs while the dialog is checked.
        task.stop();

        strip.performClick();
        // ShadowDialog hands back the dialog the click opened, so its list can be read.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("No network", ((TextView) row.findViewById(R.id.notificationItem_title)).getText().toString());
        // An ERROR row is backed by dark_red and comes first; the WARNING row below must be
        // dark_orange.
        assertEquals(main.getResources().getColor(R.color.dark_red), ((ColorDrawable) row.getBackground()).getColor());
        row = list.getAdapter().getView(1, null, list);
        assertEquals(main.getResources().getColor(R.color.dark_orange), ((ColorDrawable) row.getBackground()).getColor());

        task.removeNotification(error);
        task.removeNotification(warning);
        // update() is called directly because the timer is stopped; with no items left the strip
        // must be GONE.
        task.update();
        assertEquals(View.GONE, strip.getVisibility());
    }

    /**
     * Polls every 50 ms until the strip holds the wanted number of icons or the time runs out,
     * then asserts, so a timeout fails showing the actual count.
     */
    private static void waitFor(LinearLayout strip, int icons, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (strip.getChildCount() != icons && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // Runs everything posted to the main looper, so view changes queued during the wait
            // are applied before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(icons, strip.getChildCount());
    }

    /**
     * The service must fire a TaskInBackgroundEvent when a foreign task is in front. It must not
     * fire when the front task belongs to an added component or to the app itself.
     */
    @Test
    public void taskInBackgroundFiresWhenAnotherAppIsInFront() throws Exception {
        // Copy-on-write because events may be added from the service's thread while the test
        // thread polls the list.
        final List<TaskInBackgroundEvent> events = new CopyOnWriteArrayList<TaskInBackgroundEvent>();
        RoboGuice.getInjector(app).getInstance(EventManager.class).registerObserver(TaskInBackgroundEvent.class, new EventListener<TaskInBackgroundEvent>() {
            public void onEvent(TaskInBackgroundEvent event) {
                events.add(event);
            }
        });
        Intent maps = new Intent(Intent.ACTION_VIEW);
        ResolveInfo mapsApp = new ResolveInfo();
        mapsApp.activityInfo = new ActivityInfo();
        mapsApp.activityInfo.packageName = "com.example.maps";
        // Registers the maps package as the resolver of ACTION_VIEW, so the intent given to
        // addAdditinalComponent maps to that package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(maps, mapsApp);
        frontTask(7, "com.example.dialer");

        ServiceController<TaskInBackgroundService> controller = Robolectric.buildService(TaskInBackgroundService.class).create().bind();
        TaskInBackgroundService service = controller.get();
        service.addAdditinalComponent(maps);
        // Waits up to eight seconds for the service's own schedule to report the task in front.
        for (long end = System.currentTimeMillis() + 8000; events.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        // The event carries the id of the task found in front.
        assertEquals(7, events.get(0).getTaskId());

        frontTask(8, "com.example.maps");
        // Two direct runs, first with the added component's package in front and then with the
        // app's own package.
        service.run();
        frontTask(1, app.getPackageName());
        service.run();
        controller.unbind();
        // Neither direct run may add to the single event from the scheduled run.
        assertEquals(1, events.size());
    }

    /**
     * Registers three observers on a screen's EventManager and removes two of them by hand. After
     * the activity is destroyed, firing on the application's manager must reach none of them.
     */
    @Test
    public void aScreenGoneLeavesNoGlobalObserverItRegistered() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        EventManager screen = RoboGuice.getInjector(controller.get()).getInstance(EventManager.class);
        final List<Object> heard = new ArrayList<Object>();
        // Kept in a variable because unregistering needs this very object; the second heard::add
        // below makes a different listener that stays registered.
        EventListener<Ping> left = heard::add;
        screen.registerObserver(Ping.class, left);
        screen.registerObserver(Ping.class, (EventListener<Ping>) heard::add);
        // A third registration, by reflection: List.add is called on heard for each Ping.
        screen.registerObserver(heard, List.class.getMethod("add", Object.class), Ping.class);
        screen.unregisterObserver(Ping.class, left);
        // Removal by instance targets the reflective registration made on heard.
        screen.unregisterObserver(heard, Ping.class);
        // the observer still registered goes with the screen
        controller.destroy();
        // Fired on the application-wide manager, so any observer left behind by the screen would
        // add to heard.
        RoboGuice.getInjector(app).getInstance(EventManager.class).fire(new Ping());
        assertTrue(heard.isEmpty());
    }

    @GlobalEvent
    public static class Ping {
    }

    /**
     * Replaces the shadow task list with one task whose base and top activity both lie in
     * packageName, so that package is what the service finds in front.
     */
    private void frontTask(int id, String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = id;
        task.baseActivity = task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void alertVibratesOnceSoItsTimerStopsIt() {
        // A repeat index of -1 means the vibration plays once, so the alert's timer must end it.
        new TaxidroidActivityDelegator(Robolectric.buildActivity(MainActivity.class).setup().get()).alert(false, 300);
        assertEquals(-1, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getRepeat());
    }

    @Test
    public void capitalizeKeepsEachWord() {
        // Every word gets a capital first letter, not just the first word.
        assertEquals("New York", StringUtils.capitalize("new york"));
    }

    /**
     * Stores a company and two drivers in one transaction, then loads one driver with cascageQuery
     * and checks its company, the company's drivers and that both sides share one Company object.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void databaseManagerLoadsAnEntityWithItsReferencesAndChildren() throws Exception {
        // The calling app hands in its helper, as TaxidroidApplication.initDatabaseManager does.
        RoboGuice.getInjector(app).getInstance(DatabaseManager.class).initHelper(new Helper(app));
        final DatabaseManager<Long> db = RoboGuice.getInjector(app).getInstance(DatabaseManager.class);
        db.callInTransaction(new Callable<Void>() {
            public Void call() throws SQLException {
                Company company = new Company();
                company.id = 1L;
                company.name = "City Cabs";
                db.getDao(Company.class).create(company);
                // Ids 10 and 11 both point at company 1; only the first name is checked later.
                for (long id = 10; id <= 11; id++) {
                    Driver driver = new Driver();
                    driver.id = id;
                    driver.name = id == 10 ? "Ann" : "Bob";
                    driver.company = company;
                    db.getDao(Driver.class).create(driver);
                }
                return null;
            }
        });

        Driver bob = db.cascageQuery(Driver.class, 11L);
        // By default ORMLite fills only the id of a foreign object, so a name here shows the
        // company row was loaded too.
        assertEquals("City Cabs", bob.company.name);
        // The foreign collection must hold both drivers, the loaded one included.
        assertEquals(2, bob.company.drivers.size());
        Driver ann = bob.company.drivers.iterator().next();
        assertEquals("Ann", ann.name);
        // The company reached through the other driver must be the very object hanging off the
        // loaded one, not a second copy.
        assertSame(bob.company, ann.company);
    }

    /**
     * Open helper for its own database file at schema version 1, handed to
     * DatabaseManager.initHelper.
     */
    public static class Helper extends OrmLiteSqliteOpenHelper {
        public Helper(Context context) {
            super(context, "base_library_test.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
            try {
                TableUtils.createTable(connectionSource, Company.class);
                TableUtils.createTable(connectionSource, Driver.class);
            } catch (SQLException e) {
                // TableUtils throws the checked SQLException, which onCreate cannot declare, so it
                // is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        }
    }

    /**
     * With id = true the id is an assigned key, so the test sets it itself.
     */
    public static class Company extends BaseEntity<Long> {
        @DatabaseField(id = true) public Long id;
        @DatabaseField public String name;
        /**
         * ORMLite fills it with the Driver rows whose company column holds this id.
         */
        @ForeignCollectionField public Collection<Driver> drivers;

        public Long getId() {
            return id;
        }

        /**
         * Long.equals on the first id, which must not be null.
         */
        public boolean equals(Long id, Long anotherId) {
            return id.equals(anotherId);
        }
    }

    public static class Driver extends BaseEntity<Long> {
        @DatabaseField(id = true) public Long id;
        @DatabaseField public String name;
        /**
         * Stored as the company's id column.
         */
        @DatabaseField(foreign = true) public Company company;

        public Long getId() {
            return id;
        }

        public boolean equals(Long id, Long anotherId) {
            return id.equals(anotherId);
        }
    }
}
