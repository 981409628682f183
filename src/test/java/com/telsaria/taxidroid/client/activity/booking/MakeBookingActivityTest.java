package com.telsaria.taxidroid.client.activity.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsaria.taxidroid.BookingServerRule;
import com.telsaria.taxidroid.app.ClassExtendersProvider;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.login.SimpleCashUserLoginAction;
import com.telsaria.taxidroid.client.activity.address.AddressListActivity;
import com.telsaria.taxidroid.client.app.ClientApp;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.ozo.activity.booking.OzoMakeBookingActivity;
import com.telsaria.taxidroid.client.pojo.DeviceInfo;
import com.telsaria.taxidroid.client.pojo.ShortAddress;
import com.telsaria.taxidroid.client.pojo.SpecialInstruction;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;
import com.telsaria.taxidroid.stubs.host.ShadowManagedDialogs;
import com.telsaria.taxidroid.widget.TaxidroidTimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import kankan.wheel.widget.WheelView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The booking form after a cash login against the stand-in server, started as the main screen
 * starts it: stops, time, service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class MakeBookingActivityTest {
    @Rule
    public BookingServerRule rule = new BookingServerRule();

    private ClientContext context;

    /** Logs in as a public cash user and opens the form the way MainActivity does. */
    static Activity startForm(BookingServerRule rule) {
        assertEquals(ResponseStatus.OK, rule.execute(new SimpleCashUserLoginAction(new DeviceInfo(), "+447700900555", "Bob Hope", "bob@example.com")));
        Class<? extends MakeBookingActivity> form = rule.get(ClassExtendersProvider.class).get(MakeBookingActivity.class);
        return Robolectric.buildActivity(form, new Intent(rule.app(), form)).setup().get();
    }

    static View tagged(Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    static String text(Activity activity, String tag) {
        return ((TextView) tagged(activity, tag)).getText().toString();
    }

    /** The view a TaxidroidBuilder dialog shows above its buttons or list. */
    static View custom(Dialog dialog) {
        return ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    @Test
    public void stopsAreAddedUpToTheLimitRemovedAndEachOpensTheAddressChoice() {
        Activity form = startForm(rule);
        context = rule.get(ClientContext.class);
        assertTrue(form instanceof OzoMakeBookingActivity);
        LinearLayout stops = (LinearLayout) tagged(form, "bookingDetails_stopsLayout");
        int limit = form.getResources().getInteger(R.integer.stopsLimit);
        for (int i = 2; i <= limit; i++)
            tagged(form, "bookingDetails_addStopButton").performClick();
        assertEquals(limit, context.currentJob.stops.size());
        assertEquals(limit - 2, stops.getChildCount());
        assertEquals("Stop 1", ((TextView) stops.getChildAt(0).findViewById(R.id.bookingDetails_stopView)).getText().toString());
        assertEquals(form.getString(R.string.makeBooking_stopsLimitReachedMsg), ((TextView) custom(ShadowDialog.getLatestDialog())).getText().toString());

        stops.getChildAt(0).findViewById(R.id.bookingDetails_deleteStopButton).performClick();
        assertEquals(limit - 1, context.currentJob.stops.size());
        assertEquals(limit - 3, stops.getChildCount());

        // the en-route stop 1 opens the address list for its index
        stops.getChildAt(0).findViewById(R.id.bookingDetails_stopBox).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent list = shadowOf(form).getNextStartedActivity();
        assertEquals(AddressListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(1, list.getIntExtra("ADDRESS_SEARCH_STOP_INDEX", -1));
        assertTrue(list.getBooleanExtra("ADDRESS_SEARCH_ENROUTE_TYPE", false));

        ShortAddress address = new ShortAddress();
        address.formattedAddress = "221 Baker Street, London NW1 6XE";
        shadowOf(form).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("SELECTED_ADDRESS", address).putExtra("ADDRESS_SEARCH_STOP_INDEX", 1));
        assertSame(address, context.currentJob.stops.get(1).address);
        assertEquals(address.formattedAddress, ((TextView) stops.getChildAt(0).findViewById(R.id.bookingDetails_stopEdit)).getText().toString());

        // Continue needs an address on every stop
        tagged(form, "bookingDetails_continueButton").performClick();
        assertEquals(form.getString(R.string.makeBooking_selectStopAddressesMsg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void timeIsAPickedDayAndTimeAtLeastFiveMinutesAheadOrAsap() {
        Activity form = startForm(rule);
        context = rule.get(ClientContext.class);
        tagged(form, "bookingDetails_timeBox").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TaxidroidTimePicker picker = (TaxidroidTimePicker) dialog.findViewById(R.id.taxidroidTimePicker);
        assertEquals(View.GONE, picker.findViewById(R.id.timePicker_ampm).getVisibility());
        WheelView day = (WheelView) picker.findViewById(R.id.timePicker_day);

        // the picker starts at now; tomorrow at this time is kept
        day.setCurrentItem(TaxidroidTimePicker.DAYS_COUNT / 2 + 1);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(false, context.currentJob.asap);
        Calendar picked = Calendar.getInstance();
        picked.setTime(context.currentJob.date);
        assertEquals(picker.getDay(), picked.get(Calendar.DATE));
        assertEquals(picker.getHour(), picked.get(Calendar.HOUR_OF_DAY));
        assertEquals(new SimpleDateFormat(form.getString(R.string.bookingDetails_timeFormat)).format(context.currentJob.date), text(form, "bookingDetails_timeEdit"));

        // today at now is less than five minutes ahead: ASAP
        tagged(form, "bookingDetails_timeBox").performClick();
        day.setCurrentItem(TaxidroidTimePicker.DAYS_COUNT / 2);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(context.currentJob.asap);
        assertNull(context.currentJob.date);
        assertEquals(form.getString(R.string.bookingDetails_timeAsap), text(form, "bookingDetails_timeEdit"));

        context.currentJob.asap = false;
        context.currentJob.date = picked.getTime();
        tagged(form, "bookingDetails_timeBox").performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(context.currentJob.asap);
        assertNull(context.currentJob.date);
    }

    @Test
    public void ozoServiceDialogShowsRatesAndPoliciesAndANewServiceClearsTheInstructions() {
        Activity form = startForm(rule);
        context = rule.get(ClientContext.class);
        assertEquals("Saloon", text(form, "bookingDetails_serviceEdit"));
        context.currentJob.instructions = new ArrayList<SpecialInstruction>();
        tagged(form, "bookingDetails_serviceBox").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView rates = (TextView) custom(dialog);
        assertTrue(rates.getText().toString().contains("rates and policies"));
        assertEquals(1, rates.getUrls().length);

        shadowOf(dialog).clickOnItem(1);
        assertSame(context.availableServices[1], context.currentJob.service);
        assertNull(context.currentJob.instructions);
        assertEquals("Estate", text(form, "bookingDetails_serviceEdit"));
    }

    @Test
    @Config(application = ClientApp.class)
    public void baseServiceDialogWorksWithoutExtenders() {
        Activity form = startForm(rule);
        context = rule.get(ClientContext.class);
        assertEquals(MakeBookingActivity.class, form.getClass());
        tagged(form, "bookingDetails_serviceBox").performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertSame(context.availableServices[2], context.currentJob.service);
        assertEquals("Minibus", text(form, "bookingDetails_serviceEdit"));
    }
}
