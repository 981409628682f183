/*
 * Walks a booking from flight details through pricing, confirmation, card payment and the
 * confirmed screen against the rule's booking server. logIn runs before each test and sets
 * context. newJob builds a job from two address searches and installs it as context.currentJob,
 * which every screen reads; pricedJob adds a price from the base price action. Each screen is
 * built from the intent the previous one fired (start, next). Background work is awaited by
 * polling until the latest progress dialog hides or the card list reaches a count, and click idles
 * the main looper so posted work runs before the assertions.
 */
package com.telsaria.taxidroid.client.activity.booking;

import static com.telsaria.taxidroid.BookingServerRule.auth;
import static com.telsaria.taxidroid.client.activity.Screens.landscape;
import static com.telsaria.taxidroid.client.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaria.taxidroid.BookingServerRule;
import com.telsaria.taxidroid.app.ClassExtendersProvider;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.address.ReceiveAddressListAction;
import com.telsaria.taxidroid.client.actions.job.ReceiveJobPriceAction;
import com.telsaria.taxidroid.client.actions.job.SendConfirmJobAction;
import com.telsaria.taxidroid.client.actions.login.CustomerAccountLoginAction;
import com.telsaria.taxidroid.client.actions.login.SimpleCardUserLoginAction;
import com.telsaria.taxidroid.client.activity.MainActivity;
import com.telsaria.taxidroid.client.activity.jobs.MonitorJobActivity;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.ozo.actions.job.OzoReceiveJobPriceAction;
import com.telsaria.taxidroid.client.pojo.Contact;
import com.telsaria.taxidroid.client.pojo.CreditCard;
import com.telsaria.taxidroid.client.pojo.DeviceInfo;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.JobService;
import com.telsaria.taxidroid.client.pojo.Price;
import com.telsaria.taxidroid.client.pojo.SpecialInstruction;
import com.telsaria.taxidroid.client.pojo.Stop;
import com.telsaria.taxidroid.client.pojo.enums.AddressSearchType;
import com.telsaria.taxidroid.client.pojo.enums.JobStatus;
import com.telsaria.taxidroid.client.pojo.enums.PaymentType;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * From the flight details to a confirmed booking against the stand-in booking server, screen by
 * screen as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingToConfirmedTest {
    @Rule
    public BookingServerRule rule = new BookingServerRule();
    /**
     * Set once per test by logIn and shared by all helpers; newJob writes the current job into it.
     */
    private ClientContext context;

    @Before
    public void logIn() {
        // Every test starts logged in as a card user, so services, instructions and settings are
        // available in context.
        assertEquals(ResponseStatus.OK, rule.execute(new SimpleCardUserLoginAction(new DeviceInfo(), "+447700900555", "Bob Hope", "bob@example.com")));
        context = rule.get(ClientContext.class);
    }

    @Test
    public void landedFlightIsPricedAfterThePaymentChoiceAndShownForConfirmation() throws Exception {
        // account 1001 pays by invoice or by card
        assertEquals(ResponseStatus.OK, rule.execute(new CustomerAccountLoginAction(new DeviceInfo(), auth("1001", "John Smith"))).status);
        // The job must exist before the flight screen is built, since that screen reads
        // context.currentJob.
        newJob("Heathrow Airport", "Baker Street");
        Activity flight = start(new Intent(rule.app(), rule.get(ClassExtendersProvider.class).get(FlightDetailsActivity.class)));
        assertEquals(View.VISIBLE, view(flight, "flightDetails_airlineBox").getVisibility());
        click(view(flight, "flightDetails_setTimeBox"));
        // The positive answer marks the flight as landed, which sets the default arrival delay of
        // 15.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Landed", text(flight, "flightDetails_timeView"));
        assertEquals("15", text(flight, "flightDetails_arrivalTimeDelayEdit"));

        String[] payments = {"Invoice", "Credit card"};
        Activity confirm = null;
        // Each pass opens the payment dialog, checks entry i, confirms, waits for pricing and
        // builds the confirm screen, whose price shows "gross (payment name)". The loop ends on
        // credit card, which the asserts after it rely on.
        for (int i = 0; i < payments.length; i++) {
            click(view(flight, "bookingDetails_continueButton"));
            AlertDialog payment = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(payments[i], payment.getListView().getAdapter().getItem(i));
            payment.getListView().setItemChecked(i, true);
            click(payment.getButton(AlertDialog.BUTTON_POSITIVE));
            confirm = next(flight);
            assertEquals(context.currentJob.price.formattedGross + " (" + payments[i] + ")", text(confirm, "baseJob_infoPriceView"));
        }
        // The provider maps the base price action to its Ozo subclass, so that is the action the
        // flight screen used.
        assertEquals(OzoReceiveJobPriceAction.class, rule.get(ClassExtendersProvider.class).get(ReceiveJobPriceAction.class));
        assertEquals(ConfirmBookingActivity.class.getName(), confirm.getComponentName().getClassName());
        assertEquals(PaymentType.CREDIT_CARD, context.currentJob.paymentType);
        assertTrue(context.currentJob.asap);
        // A landed flight keeps the job ASAP, so the time line quotes the job's delay in minutes.
        assertEquals("As soon as possible, in about " + context.currentJob.delay + " min", text(confirm, "baseJob_infoTimeView"));
        assertEquals("New", text(confirm, "baseJob_infoStatusView"));
    }

    @Test
    public void continueStopsAtTheFirstCheckTheJobFails() throws Exception {
        // Truncates now to whole minutes and adds 120: with now at minute M of the epoch, slot is
        // (M + 120) * 60000 ms, two hours ahead on a minute boundary.
        Date slot = new Date((System.currentTimeMillis() / 60000 + 120) * 60000);
        // Three confirmed cash bookings at slot, after which a pickup near slot is reported as
        // fully booked below.
        for (int i = 0; i < 3; i++) {
            Job booked = pricedJob(PaymentType.CASH);
            booked.asap = false;
            booked.date = slot;
            rule.execute(new SendConfirmJobAction(booked));
        }
        Job job = newJob("Heathrow Airport", "Baker Street");
        Activity flight = start(new Intent(rule.app(), FlightDetailsActivity.class));
        // Each check returns its toast and starts nothing, so the failures are peeled off one at a
        // time in the order the screen checks them.
        assertEquals("Choose the arrival time, or landed.", continueFrom(flight));
        // A time ten minutes ahead, applied by the set-time dialog's negative button, gets past
        // the missing-time check.
        job.date = new Date(System.currentTimeMillis() + 10 * 60000);
        click(view(flight, "flightDetails_setTimeBox"));
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Enter the flight number.", continueFrom(flight));
        type(flight, "flightDetails_flightNumberEdit", "BA117");
        type(flight, "flightDetails_arrivalTimeDelayEdit", "10");
        // landing in 10 minutes, the pickup is sooner than the prebook window allows
        assertTrue(continueFrom(flight).startsWith("It is too late to pre-book this time. The earliest time you can book is "));
        job.instructions = Arrays.asList(new SpecialInstruction());
        job.instructions.get(0).typeId = context.availableInstructions.get(job.service.id)[0].id;
        job.instructions.get(0).value = "two";
        // The server rejects the instruction and its reason is appended to the toast text.
        assertEquals("The special instructions were not accepted: Child seats: 'two' is not integer", continueFrom(flight));
        job.instructions = null;
        job.stops.get(0).arrivalTime = new Date(slot.getTime() - 10 * 60000);
        // No toast this time: the fully booked result comes as a dialog, so continueFrom returns
        // "".
        assertEquals("", continueFrom(flight));
        AlertDialog full = (AlertDialog) ShadowDialog.getLatestDialog();
        SimpleDateFormat format = new SimpleDateFormat("d MMM, HH:mm");
        // The server offers the nearest free times, 30 minutes either side of the full slot,
        // formatted as "d MMM, HH:mm".
        assertEquals("The chosen time is fully booked. Nearest free times: " + format.format(new Date(slot.getTime() - 30 * 60000))
                + " and " + format.format(new Date(slot.getTime() + 30 * 60000)) + ".", ((TextView) shadowOf(full).getView()).getText());
        // 29 days after slot is past the latest time that can be prebooked.
        job.stops.get(0).arrivalTime = new Date(slot.getTime() + 29L * 24 * 3600000);
        assertTrue(continueFrom(flight).startsWith("It is too early to pre-book this time. The latest time you can book now is "));
        job.stops.get(0).arrivalTime = new Date(slot.getTime() + 60 * 60000);
        // A service with a random id the server does not offer.
        job.service = new JobService();
        job.service.id = UUID.randomUUID();
        assertEquals("This service cannot be booked: The service is not offered", continueFrom(flight));
        // An address id the server cannot resolve.
        job.stops.get(0).address.id = "nowhere";
        assertEquals("An address could not be found.", continueFrom(flight));
        // None of the failed checks started another screen.
        assertNull(shadowOf(flight).getNextStartedActivity());
    }

    @Test
    public void confirmedBookingShowsItsNumberAndOpensTheMonitor() throws Exception {
        Job job = pricedJob(PaymentType.CASH);
        // The controller is kept so the screen can be rotated while the booking is being
        // confirmed.
        ActivityController<ConfirmBookingActivity> controller = Robolectric.buildActivity(ConfirmBookingActivity.class, new Intent(rule.app(), ConfirmBookingActivity.class)).setup();
        Activity confirm = controller.get();
        // Row 1 of the stops layout is the last stop, headed as drop-off.
        assertEquals("Drop-off", ((TextView) ((ViewGroup) view(confirm, "baseJob_stopsLayout")).getChildAt(1).findViewById(R.id.baseJob_stopHeader)).getText());
        Price priced = job.price;
        job.price = new Price();
        // A price one higher than the server's makes the confirm step report a changed price and
        // stay on the screen.
        job.price.gross = priced.gross + 1;
        click(view(confirm, "confirmBooking_continueButton"));
        answer(AlertDialog.BUTTON_POSITIVE);
        waitForProgress();
        assertEquals("The price has changed. Please check the booking again.", ShadowToast.getTextOfLatestToast());

        // Restoring the original price lets the confirmation go through.
        job.price = priced;
        click(view(confirm, "confirmBooking_continueButton"));
        answer(AlertDialog.BUTTON_POSITIVE);
        // turned while the job is confirmed, the screen still opens the confirmed one
        controller.configurationChange(landscape());
        Activity confirmed = next(confirm);
        // The first booking confirmed on this server gets booking number 1.
        assertEquals("Booking number: 1\nPrice: " + priced.formattedGross, text(confirmed, "confirmedBooking_detailsMessageView"));
        assertEquals("Your taxi will be with you in about " + job.delay + " min.", text(confirmed, "confirmedBooking_timeMessageView"));
        click(view(confirmed, "confirmedBooking_monitorButton"));
        Intent main = shadowOf(confirmed).getNextStartedActivity();
        assertEquals(job.id, main.getSerializableExtra("MONITOR_JOB_ID"));
        // The main screen forwards the job id straight on to the monitor screen.
        Activity mainScreen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent monitor = shadowOf(mainScreen).getNextStartedActivity();
        assertEquals(MonitorJobActivity.class.getName(), monitor.getComponent().getClassName());
        assertEquals(job.id, monitor.getSerializableExtra("MONITOR_JOB_ID"));
        click(view(confirmed, "confirmedBooking_exitButton"));
        // Exit clears the back stack down to the screen it starts.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(confirmed).getNextStartedActivity().getFlags());
    }

    @Test
    public void cardIsCheckedPaysAndIsKeptUntilDeleted() throws Exception {
        Job job = pricedJob(PaymentType.CREDIT_CARD);
        Activity confirm = start(new Intent(rule.app(), ConfirmBookingActivity.class));
        click(view(confirm, "confirmBooking_continueButton"));
        // A card booking's continue opens the saved-card list, which starts empty.
        Activity list = start(shadowOf(confirm).getNextStartedActivity());
        waitForList(list, 0);
        click(view(list, "creditCardList_new"));
        Activity card = start(shadowOf(list).getNextStartedActivity());
        // Each row is a field's tag, the text typed into it and the toast expected next: every
        // step fills one field, and continue then names the next one still missing.
        String[][] steps = {
                {"confirmBooking_creditCard_numberEdit", "", "Enter the card number, digits only."},
                {"confirmBooking_creditCard_numberEdit", "4111111111111112", "Enter the card holder\'s first and last name."},
                {"confirmBooking_creditCard_holderEdit", "Bob Hope", "Enter the expiry date as MM/YY."},
                {"confirmBooking_creditCard_expiryDateEdit", "1239", "Enter the security code, digits only."}};
        for (String[] step : steps) {
            EditText edit = (EditText) view(card, step[0]);
            edit.setText("");
            // Typing one character at a time lets the field's text watchers react as they would to
            // keystrokes; the expiry "1239" becomes "12/39".
            for (char c : step[1].toCharArray()) edit.append(String.valueOf(c));
            click(view(card, "confirmBooking_continueButton"));
            assertEquals(step[2], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("12/39", text(card, "confirmBooking_creditCard_expiryDateEdit"));
        // The holder name is stored on the job upper-cased.
        assertEquals("BOB HOPE", job.creditCard.holderName);
        type(card, "confirmBooking_creditCard_securityCodeEdit", "123");
        click(view(card, "confirmBooking_continueButton"));
        answer(AlertDialog.BUTTON_POSITIVE);
        waitForProgress();
        // The payment fails on the server with the first number, and the screen stays open for
        // another try.
        assertEquals("The credit card payment failed.", ShadowToast.getTextOfLatestToast());

        type(card, "confirmBooking_creditCard_numberEdit", "4111111111111111");
        click(view(card, "confirmBooking_continueButton"));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ConfirmedBookingActivity.class.getName(), next(card).getComponentName().getClassName());

        // the card is kept for the next booking, which asks for its security code
        job = pricedJob(PaymentType.CREDIT_CARD);
        // With this setting on, choosing a kept card asks for its security code first.
        context.settings.cvcRequiredForExistingCreditCard = true;
        list = start(new Intent(rule.app(), CreditCardListActivity.class));
        ListView cards = waitForList(list, 1);
        assertEquals("VISA", ((TextView) cards.getChildAt(0).findViewById(R.id.credirCardListItem_type)).getText());
        // "12a" is refused with a toast and the dialog opened again; "321" is accepted and stored
        // on the job.
        for (String code : new String[]{"12a", "321"}) {
            shadowOf(cards).performItemClick(0);
            AlertDialog codeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) codeDialog.findViewById(R.id.creditCardList_enterSecurityCodeEdit)).setText(code);
            click(codeDialog.getButton(AlertDialog.BUTTON_POSITIVE));
        }
        assertEquals("Enter the security code, digits only.", ShadowToast.getTextOfLatestToast());
        assertEquals("321", job.creditCard.securityNumber);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ConfirmedBookingActivity.class.getName(), next(list).getComponentName().getClassName());

        // a second card, kept from another booking; each delete names the card at hand
        Job second = pricedJob(PaymentType.CREDIT_CARD);
        second.creditCard = new CreditCard();
        second.creditCard.number = "5555555555554444";
        second.creditCard.expiryMonth = "12";
        second.creditCard.expiryYear = "39";
        second.creditCard.securityNumber = "123";
        // Confirmed directly through the action, so the server keeps a second card.
        assertEquals(ResponseStatus.OK, rule.execute(new SendConfirmJobAction(second)).status);
        list = start(new Intent(rule.app(), CreditCardListActivity.class));
        cards = waitForList(list, 2);
        // Counts the cards still listed, so each delete can wait for the list to shrink by one.
        int left = 2;
        for (String last : new String[]{"1111", "4444"}) {
            // A long click on row 0 opens a menu whose item 0 asks to delete that card, and the
            // question names the card's last four digits.
            cards.getOnItemLongClickListener().onItemLongClick(cards, null, 0, 0);
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
            AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Delete the card **** " + last + "?", ((TextView) shadowOf(delete).getView()).getText());
            click(delete.getButton(AlertDialog.BUTTON_POSITIVE));
            waitForProgress();
            cards = waitForList(list, --left);
        }
    }

    /** A job between two street addresses, priced by the base price action. */
    private Job pricedJob(PaymentType paymentType) {
        Job job = newJob("Baker Street", "Canary Wharf");
        job.paymentType = paymentType;
        ReceiveJobPriceAction price = new ReceiveJobPriceAction();
        price.job = job;
        // Uses the base ReceiveJobPriceAction directly rather than the provider's subclass.
        job.price = rule.execute(price).price;
        return job;
    }

    private Job newJob(String pickup, String dropoff) {
        Job job = new Job();
        job.id = UUID.randomUUID();
        job.status = JobStatus.NEW;
        job.asap = true;
        // Always the first available service, whose instructions the continue checks look up.
        job.service = context.availableServices[0];
        job.contact = new Contact();
        job.stops = new ArrayList<Stop>();
        for (String name : new String[]{pickup, dropoff}) {
            ReceiveAddressListAction search = new ReceiveAddressListAction();
            search.addressName = name;
            // Both stops are searched with AddressSearchType.P.
            search.addressType = AddressSearchType.P;
            Stop stop = new Stop();
            // Takes the first match; a search with no results throws NoSuchElementException.
            stop.address = rule.execute(search).iterator().next();
            job.stops.add(stop);
        }
        // Screens read context.currentJob, so the job must be installed before any screen is
        // built.
        context.currentJob = job;
        return job;
    }

    private static Activity start(Intent intent) throws Exception {
        // asSubclass fails fast if the intent names a class that is not an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Waits for the background task behind the latest progress dialog, then starts the screen it opened. */
    private static Activity next(Activity from) throws Exception {
        waitForProgress();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // If nothing was started, the latest toast text becomes the failure message.
        assertNotNull(ShadowToast.getTextOfLatestToast(), intent);
        return start(intent);
    }

    /** Continue on the flight details; the message it showed, "" for none. */
    private static String continueFrom(Activity flight) throws Exception {
        // Reset so the toast count reflects only this click.
        ShadowToast.reset();
        // no idling here: the progress dialog is still the latest one
        view(flight, "bookingDetails_continueButton").performClick();
        // No toast means the local checks passed and a server call is running; wait for it, then
        // look again, since the server's answer may also be a toast.
        if (ShadowToast.shownToastCount() == 0) waitForProgress();
        return ShadowToast.shownToastCount() == 0 ? "" : ShadowToast.getTextOfLatestToast();
    }

    private static void waitForProgress() throws Exception {
        // The dialog is captured before waiting, because another dialog may be shown before this
        // one closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    /** Waits until the card list shows the count of cards, or its empty message for none. */
    private static ListView waitForList(Activity list, int count) throws Exception {
        ListView listView = (ListView) list.findViewById(R.id.collection_list);
        String empty = list.getString(R.string.collection_list_empty_message);
        // For no cards the empty message must be shown; otherwise both the adapter count and the
        // laid-out child count must match, so rows can be read from the list.
        waitFor(() -> count == 0 ? empty.equals(((TextView) list.findViewById(R.id.collection_list_empty_text)).getText().toString())
                : listView.getAdapter() != null && listView.getAdapter().getCount() == count && listView.getChildCount() == count);
        return listView;
    }

    private static void click(View view) {
        view.performClick();
        // Runs the work the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(int button) {
        // Always clicks a button on the most recently shown dialog.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
    }

    private static void type(Activity activity, String tag, String text) {
        ((EditText) view(activity, tag)).setText(text);
    }

    private static View view(Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static String text(Activity activity, String tag) {
        return ((TextView) view(activity, tag)).getText().toString();
    }
}
