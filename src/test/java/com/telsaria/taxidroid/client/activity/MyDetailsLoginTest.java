package com.telsaria.taxidroid.client.activity;

import static com.telsaria.taxidroid.client.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telsaria.taxidroid.BookingServerRule;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.app.ClientApp;
import com.telsaria.taxidroid.client.ozo.activity.OzoMyDetailsActivity;
import com.telsaria.taxidroid.stubs.host.ShadowManagedDialogs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * My details and the logins that Make booking runs, against the stand-in booking server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class MyDetailsLoginTest {
    @Rule
    public BookingServerRule rule = new BookingServerRule();

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void myDetailsSavesWhatIsTypedAndPicksTheServer() throws Exception {
        MainActivity main = main();
        view(main, "main_my_details").performClick();
        MyDetailsActivity details = next(main);
        assertTrue(details instanceof OzoMyDetailsActivity);
        assertEquals(View.GONE, view(details, "myDetails_cashBookingsBox").getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.myDetails_cashBookingsSeparator).getVisibility());
        assertEquals(View.GONE, view(details, "myDetails_accountNumberBox").getVisibility());

        ((TextView) view(details, "contactDetails_nameEdit")).setText(" Peter Brown ");
        view(details, "myDetails_accountBookingsCheckbox").performClick();
        ((TextView) view(details, "myDetails_accountNumberEdit")).setText("2002");
        assertEquals(View.VISIBLE, view(details, "myDetails_accountNumberBox").getVisibility());
        assertEquals("Peter Brown", prefs.getString("MY_DETAILS_NAME", null));
        assertTrue(prefs.getBoolean("MY_DETAILS_ACCOUNT_BOOKING", false));
        assertEquals("2002", prefs.getString("MY_DETAILS_ACCOUNT_NUMBER", null));

        assertTrue(shadowOf(details).clickMenuItem(R.id.myDetails_menuServerUri));
        AlertDialog servers = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("http://127.0.0.1:8089", servers.getListView().getAdapter().getItem(0));
        shadowOf(servers.getListView()).performItemClick(0);
        click(servers, Dialog.BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1:8089", prefs.getString("SERVER_URI", null));

        details.onBackPressed();
        Intent back = shadowOf(details).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
    }

    @Test
    @Config(application = ClientApp.class)
    public void baseMyDetailsShowsCashWhereNoExtenderIsRegistered() throws Exception {
        MainActivity main = main();
        view(main, "main_my_details").performClick();
        MyDetailsActivity details = next(main);
        assertEquals(MyDetailsActivity.class, details.getClass());
        assertEquals(View.VISIBLE, view(details, "myDetails_cashBookingsBox").getVisibility());
    }
}
