/*
 * Checks that launching the package starts the main screen under the application class the
 * manifest names. It also checks that the main screen still builds when the application's database
 * resource has no helper. In both cases the menu buttons are found by their view tags and their
 * labels are compared.
 */
package com.telsaria.taxidroid.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.telsaria.taxidroid.client.ozo.app.OzoClientApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void appStartsFromItsManifestOnTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof OzoClientApp);
        // The launch intent comes from the package manager, so the manifest's launcher entry is
        // what gets checked, not a hand-made intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() takes the activity through create, start and resume and makes it visible, so the
        // layout is inflated before the buttons are looked up by tag.
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("Make booking", ((Button) main.getWindow().getDecorView().findViewWithTag("main_make_booking")).getText().toString());
        assertEquals("My bookings", ((Button) main.getWindow().getDecorView().findViewWithTag("main_my_bookings")).getText().toString());
        assertEquals("My details", ((Button) main.getWindow().getDecorView().findViewWithTag("main_my_details")).getText().toString());
    }

    @Test
    @Config(application = DatabaseWithoutHelperApp.class)
    public void appStartsWhenItsDatabaseHasNoHelper() {
        // Without a launch intent the activity is built from a default one. Only the first button
        // is checked, as proof that the screen came up.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Make booking", ((Button) main.getWindow().getDecorView().findViewWithTag("main_make_booking")).getText().toString());
    }

    /** A database properties resource, and no helper for it. */
    public static class DatabaseWithoutHelperApp extends OzoClientApp {
        @Override
        protected Integer getDbRawResource() {
            return android.R.raw.loaderror;
        }
    }
}
