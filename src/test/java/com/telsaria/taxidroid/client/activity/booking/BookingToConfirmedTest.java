package com.telsaria.taxidroid.client.activity.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telsaria.taxidroid.BookingServerRule;
import com.telsaria.taxidroid.ManagedDialogShadow;
import com.telsaria.taxidroid.app.ClassExtendersProvider;
import com.telsaria.taxidroid.client.actions.address.ReceiveAddressListAction;
import com.telsaria.taxidroid.client.actions.login.SimpleCardUserLoginAction;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.Contact;
import com.telsaria.taxidroid.client.pojo.DeviceInfo;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.Stop;
import com.telsaria.taxidroid.client.pojo.enums.AddressSearchType;
import com.telsaria.taxidroid.client.pojo.enums.JobStatus;
import com.telsaria.taxidroid.client.pojo.enums.PaymentType;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * From the flight details to a confirmed booking against the stand-in booking server, screen by
 * screen as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class BookingToConfirmedTest {
    @Rule
    public BookingServerRule rule = new BookingServerRule();
    private ClientContext context;

    @Before
    public void logIn() {
        assertEquals(ResponseStatus.OK, rule.execute(new SimpleCardUserLoginAction(new DeviceInfo(), "+447700900555", "Bob Hope", "bob@example.com")));
        context = rule.get(ClientContext.class);
    }

    @Test
    public void landedFlightIsPricedAfterThePaymentChoiceAndShownForConfirmation() throws Exception {
        newJob("Heathrow Airport", "Baker Street");
        // the stand-in offers cash too
        context.availablePaymentTypes = new PaymentType[]{PaymentType.CASH, PaymentType.CREDIT_CARD};
        Activity flight = start(new Intent(rule.app(), rule.get(ClassExtendersProvider.class).get(FlightDetailsActivity.class)));
        assertEquals(View.VISIBLE, view(flight, "flightDetails_airlineBox").getVisibility());
        click(view(flight, "flightDetails_setTimeBox"));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Landed", text(flight, "flightDetails_timeView"));
        assertEquals("15", text(flight, "flightDetails_arrivalTimeDelayEdit"));

        click(view(flight, "bookingDetails_continueButton"));
        AlertDialog payment = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Credit card", payment.getListView().getAdapter().getItem(1));
        payment.getListView().setItemChecked(1, true);
        click(payment.getButton(AlertDialog.BUTTON_POSITIVE));
        Activity confirm = next(flight);
        assertEquals(ConfirmBookingActivity.class.getName(), confirm.getComponentName().getClassName());
        assertEquals(PaymentType.CREDIT_CARD, context.currentJob.paymentType);
        assertTrue(context.currentJob.asap);
        assertEquals(context.currentJob.price.formattedGross + " (Credit card)", text(confirm, "baseJob_infoPriceView"));
        assertEquals("As soon as possible, in about " + context.currentJob.delay + " min", text(confirm, "baseJob_infoTimeView"));
        assertEquals("New", text(confirm, "baseJob_infoStatusView"));
    }

    private Job newJob(String pickup, String dropoff) {
        Job job = new Job();
        job.id = UUID.randomUUID();
        job.status = JobStatus.NEW;
        job.asap = true;
        job.service = context.availableServices[0];
        job.contact = new Contact();
        job.stops = new ArrayList<Stop>();
        for (String name : new String[]{pickup, dropoff}) {
            ReceiveAddressListAction search = new ReceiveAddressListAction();
            search.addressName = name;
            search.addressType = AddressSearchType.P;
            Stop stop = new Stop();
            stop.address = rule.execute(search).iterator().next();
            job.stops.add(stop);
        }
        context.currentJob = job;
        return job;
    }

    private static Activity start(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Waits for the background task behind the latest progress dialog, then starts the screen it opened. */
    private static Activity next(final Activity from) throws Exception {
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(ShadowToast.getTextOfLatestToast(), intent);
        return start(intent);
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View view(Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static String text(Activity activity, String tag) {
        return ((TextView) view(activity, tag)).getText().toString();
    }
}
