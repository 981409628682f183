/*
 * Drives the booking form and the screens it opens through Robolectric, asserting on the shared
 * ClientContext's currentJob that those screens change. startForm runs a cash-user login through
 * the rule, keeps the context the rule then holds, and builds whichever form class
 * ClassExtendersProvider maps MakeBookingActivity to. open clicks a tagged box, takes the intent
 * the form fired and builds the named activity from it. handBack relays the finished screen's
 * result code to the form. Views are found by tag on the window's decor view, and dialogs are read
 * through ShadowDialog's latest dialog. Every test must first call startForm or logInToAccount,
 * because context is only set there.
 */
package com.telsaria.taxidroid.client.activity.booking;

import static com.telsaria.taxidroid.BookingServerRule.auth;
import static com.telsaria.taxidroid.client.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telsaria.taxidroid.BookingServerRule;
import com.telsaria.taxidroid.app.ClassExtendersProvider;
import com.telsaria.taxidroid.app.utils.TimeProvider;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.login.CustomerAccountLoginAction;
import com.telsaria.taxidroid.client.actions.login.SimpleCashUserLoginAction;
import com.telsaria.taxidroid.client.activity.address.AddressListActivity;
import com.telsaria.taxidroid.client.app.ClientApp;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.ozo.activity.booking.OzoAdditionalInformationActivity;
import com.telsaria.taxidroid.client.ozo.activity.booking.OzoMakeBookingActivity;
import com.telsaria.taxidroid.client.ozo.activity.booking.OzoPassengerDetailsActivity;
import com.telsaria.taxidroid.client.pojo.DeviceInfo;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.ShortAddress;
import com.telsaria.taxidroid.client.pojo.SpecialInstruction;
import com.telsaria.taxidroid.client.pojo.enums.InstructionParameterType;
import com.telsaria.taxidroid.widget.TaxidroidTimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The booking form and the screens it opens, after a login against the stand-in server: the form
 * is started as the main screen starts it, each child screen from the intent the form sends.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingFormTest {
    @Rule
    public BookingServerRule rule = new BookingServerRule();

    /**
     * Null until startForm or logInToAccount runs, so any helper or assertion that reads
     * currentJob needs one of them first.
     */
    private ClientContext context;

    private Activity startForm() {
        rule.execute(new SimpleCashUserLoginAction(new DeviceInfo(), "+447700900555", "Bob Hope", "bob@example.com"));
        // Read after the login action has run, so it reflects the state that login left, including
        // the services, instructions and references the tests index into.
        context = rule.get(ClientContext.class);
        // The provider decides the concrete form class: OzoMakeBookingActivity in the default
        // setup, plain MakeBookingActivity when the test swaps the application for ClientApp.
        Class<? extends MakeBookingActivity> form = rule.get(ClassExtendersProvider.class).get(MakeBookingActivity.class);
        // setup() drives the activity through create, start and resume, so the form's views and
        // listeners exist before any click.
        return Robolectric.buildActivity(form, new Intent(rule.app(), form)).setup().get();
    }

    /** Clicks a box of the form and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    private static Activity open(Activity form, String boxTag) throws Exception {
        // The click only queues a start request; getNextStartedActivity then takes that intent off
        // the shadow's queue, so every open sees the newest request.
        click(form, boxTag);
        Intent intent = shadowOf(form).getNextStartedActivity();
        // The class is loaded from the intent's component name, so the screen built is the exact
        // subclass the form asked for, with the form's extras. The raw cast is why the method
        // suppresses unchecked warnings.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** Hands the finished screen's result back to the form. */
    private static void handBack(Activity form, Activity screen) {
        // The screen must already have called finish, for example from its OK button, before its
        // result is relayed.
        assertTrue(screen.isFinishing());
        // The data intent is passed as null, so the form's result handling sees only the result
        // code; whatever the screen changed must already be in context.currentJob.
        shadowOf(form).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
    }

    private static View tagged(Activity activity, String tag) {
        // findViewWithTag searches the whole window and returns null on a miss, so a mistyped tag
        // surfaces as a NullPointerException in the caller.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static void click(Activity activity, String tag) {
        tagged(activity, tag).performClick();
    }

    private static String text(Activity activity, String tag) {
        return ((TextView) tagged(activity, tag)).getText().toString();
    }

    /** Row index of a list box, then the view with the id in it. */
    private static View row(Activity activity, String boxTag, int index, int id) {
        // The box must be a ViewGroup whose direct children are the rows in display order; index 0
        // is the first row shown.
        return ((ViewGroup) tagged(activity, boxTag)).getChildAt(index).findViewById(id);
    }

    private static AlertDialog dialog() {
        // Always the most recently shown dialog, so callers must read it right after the click
        // that opened it; the cast fails if that dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The view a TaxidroidBuilder dialog shows besides its buttons or list. */
    private static TextView message() {
        // Reads child 0 of the android.R.id.custom container, which holds the dialog's message
        // text.
        return (TextView) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Button listeners may post work to the main looper; idling runs it so the job and form
        // are updated before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void stopsAreAddedUpToTheLimitRemovedAndEachOpensTheAddressChoice() {
        Activity form = startForm();
        assertTrue(form instanceof OzoMakeBookingActivity);
        // The limit comes from resources, so the test follows whatever value the build configures.
        int limit = form.getResources().getInteger(R.integer.stopsLimit);
        // A new job starts with two stops, so the loop's limit - 1 clicks add limit - 2 stops and
        // the last click is refused. With a limit of 5, i runs 2..5: four clicks, three stops
        // added to reach 5, and the fourth shows the limit message.
        for (int i = 2; i <= limit; i++)
            click(form, "bookingDetails_addStopButton");
        assertEquals(limit, context.currentJob.stops.size());
        // The stops layout holds only the en-route stops between pickup and drop-off, hence limit
        // - 2 rows.
        assertEquals(limit - 2, ((ViewGroup) tagged(form, "bookingDetails_stopsLayout")).getChildCount());
        assertEquals(form.getString(R.string.makeBooking_stopsLimitReachedMsg), message().getText().toString());
        // Deleting the first en-route row removes one stop from the job, and the row that moves
        // into place is relabelled Stop 1.
        row(form, "bookingDetails_stopsLayout", 0, R.id.bookingDetails_deleteStopButton).performClick();
        assertEquals(limit - 1, context.currentJob.stops.size());
        assertEquals("Stop 1", ((TextView) row(form, "bookingDetails_stopsLayout", 0, R.id.bookingDetails_stopView)).getText().toString());

        // the en-route stop 1 opens the address list for its index
        row(form, "bookingDetails_stopsLayout", 0, R.id.bookingDetails_stopBox).performClick();
        // Item 0 of the dialog the stop box opens is the choice that starts the address list.
        shadowOf(dialog()).clickOnItem(0);
        Intent list = shadowOf(form).getNextStartedActivity();
        assertEquals(AddressListActivity.class.getName(), list.getComponent().getClassName());
        // Index 1 because index 0 of the stops is the pickup, so the first en-route row is stop 1.
        assertEquals(1, list.getIntExtra("ADDRESS_SEARCH_STOP_INDEX", -1));
        assertTrue(list.getBooleanExtra("ADDRESS_SEARCH_ENROUTE_TYPE", false));
        ShortAddress address = new ShortAddress();
        address.formattedAddress = "221 Baker Street, London NW1 6XE";
        // The result carries both the address and the stop index, which tells the form which stop
        // to fill.
        shadowOf(form).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("SELECTED_ADDRESS", address).putExtra("ADDRESS_SEARCH_STOP_INDEX", 1));
        // assertSame shows the form stores the very object returned in the result.
        assertSame(address, context.currentJob.stops.get(1).address);
        assertEquals(address.formattedAddress, ((TextView) row(form, "bookingDetails_stopsLayout", 0, R.id.bookingDetails_stopEdit)).getText().toString());
    }

    @Test
    public void timeIsAPickedDayAndTimeAtLeastFiveMinutesAheadOrAsap() {
        Activity form = startForm();
        click(form, "bookingDetails_timeBox");
        TaxidroidTimePicker picker = (TaxidroidTimePicker) dialog().findViewById(R.id.taxidroidTimePicker);
        // The am/pm wheel is hidden, so hours are compared below as HOUR_OF_DAY.
        assertEquals(View.GONE, picker.findViewById(R.id.timePicker_ampm).getVisibility());
        WheelView day = (WheelView) picker.findViewById(R.id.timePicker_day);

        // the picker starts at now; tomorrow at this time is kept
        day.setCurrentItem(TaxidroidTimePicker.DAYS_COUNT / 2 + 1);
        // Here the negative button applies the picked day and time; the positive button, pressed
        // further down, turns the booking into ASAP.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(context.currentJob.asap);
        Calendar picked = Calendar.getInstance();
        picked.setTime(context.currentJob.date);
        // Only the day of month and hour are compared, since minutes can move between building the
        // picker and reading the job.
        assertEquals(picker.getDay(), picked.get(Calendar.DATE));
        assertEquals(picker.getHour(), picked.get(Calendar.HOUR_OF_DAY));
        // The time box shows the job's date in the bookingDetails_timeFormat pattern.
        assertEquals(new SimpleDateFormat(form.getString(R.string.bookingDetails_timeFormat)).format(picked.getTime()), text(form, "bookingDetails_timeEdit"));

        // today at now is less than five minutes ahead: ASAP
        click(form, "bookingDetails_timeBox");
        // DAYS_COUNT / 2 is today, and today at the current time is under five minutes ahead, so
        // the job becomes ASAP and its date is cleared.
        day.setCurrentItem(TaxidroidTimePicker.DAYS_COUNT / 2);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(context.currentJob.asap);
        assertNull(context.currentJob.date);
        assertEquals(form.getString(R.string.bookingDetails_timeAsap), text(form, "bookingDetails_timeEdit"));

        // A timed job is put back so that the positive button's switch to ASAP can be seen.
        context.currentJob.asap = false;
        context.currentJob.date = picked.getTime();
        click(form, "bookingDetails_timeBox");
        // The positive button clears the timed date even though the picker still shows a day.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(context.currentJob.asap);
        assertNull(context.currentJob.date);

        // a picker built in code has its wheels too; the app's clock goes on while the device sleeps
        TaxidroidTimePicker built = new TaxidroidTimePicker(form);
        // Date.getDate gives the day of month, so a picker built in code starts on today's date.
        assertEquals(built.getDate().getDate(), built.getDay());
        long now = TimeProvider.getTimeMillis();
        // Robolectric's simulated deep sleep moves the device clock on by an hour; TimeProvider
        // must follow it, so the reading grows by 3600000 ms, with 1000 ms allowed for drift.
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(1));
        assertEquals(now + 3600000, TimeProvider.getTimeMillis(), 1000);
    }

    @Test
    public void ozoServiceDialogShowsRatesAndPoliciesAndANewServiceClearsTheInstructions() {
        Activity form = startForm();
        // A non-null list, so clearing it to null on a service change can be observed.
        context.currentJob.instructions = new ArrayList<SpecialInstruction>();
        // Estate offers no instructions here: its box hides, and shows again for Saloon
        context.availableInstructions.remove(context.availableServices[1].id);
        click(form, "bookingDetails_serviceBox");
        // The service dialog's message text holds exactly one link for the rates and policies.
        assertTrue(message().getText().toString().contains("rates and policies"));
        assertEquals(1, message().getUrls().length);
        // Item 1 is availableServices[1]; choosing a service other than the current one drops the
        // job's instructions.
        shadowOf(dialog()).clickOnItem(1);
        assertSame(context.availableServices[1], context.currentJob.service);
        assertNull(context.currentJob.instructions);
        assertEquals("Estate", text(form, "bookingDetails_serviceEdit"));
        // Hidden because availableInstructions has no entry for that service's id any more.
        assertEquals(View.GONE, tagged(form, "bookingDetails_instructionsBox").getVisibility());
        click(form, "bookingDetails_serviceBox");
        // Back to item 0, whose instructions are still listed, so the box is shown again.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(View.VISIBLE, tagged(form, "bookingDetails_instructionsBox").getVisibility());
    }

    @Test
    @Config(application = ClientApp.class)
    public void baseServiceDialogWorksWithoutExtenders() {
        Activity form = startForm();
        assertEquals(MakeBookingActivity.class, form.getClass());
        click(form, "bookingDetails_serviceBox");
        // Item 2 maps directly onto availableServices[2] with no Ozo subclass involved.
        shadowOf(dialog()).clickOnItem(2);
        assertSame(context.availableServices[2], context.currentJob.service);
        assertEquals("Minibus", text(form, "bookingDetails_serviceEdit"));
    }

    @Test
    public void passengerDetailsAndNotesAreWrittenToTheJob() throws Exception {
        Activity form = startForm();
        Activity passenger = open(form, "bookingDetails_passengerBox");
        assertTrue(passenger instanceof OzoPassengerDetailsActivity);
        // The passenger screen hides its own additional-info box, since notes have their own
        // screen from the form.
        assertEquals(View.GONE, tagged(passenger, "passengerDetails_additionalInfoBox").getVisibility());
        click(passenger, "passengerDetails_contactsButton");
        // The contacts button starts its picker for a result, with request code 11.
        assertEquals(11, shadowOf(passenger).getNextStartedActivityForResult().requestCode);

        // a name without a phone is refused and nothing is saved
        ((TextView) tagged(passenger, "contactDetails_nameEdit")).setText("Ann Other");
        // A name without a phone is refused with a toast; the result code stays RESULT_CANCELED
        // and the contact name on the job stays null.
        click(passenger, "passengerDetails_okButton");
        assertEquals(passenger.getString(R.string.passengerDetails_emptyNameOrPhoneMsg), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(passenger).getResultCode());
        assertNull(context.currentJob.contact.name);

        // A fresh screen is opened so the accepted attempt starts from the form's current state.
        passenger = open(form, "bookingDetails_passengerBox");
        ((TextView) tagged(passenger, "contactDetails_nameEdit")).setText("Ann Other");
        ((TextView) tagged(passenger, "contactDetails_phoneEdit")).setText("+447700900777");
        click(passenger, "passengerDetails_okButton");
        handBack(form, passenger);
        assertEquals("+447700900777", context.currentJob.contact.phone);
        // After the result is handed back, the form shows the passenger's name in its box.
        assertEquals("Ann Other", text(form, "bookingDetails_passengerEdit"));

        Activity notes = open(form, "bookingDetails_additionalInformationBox");
        assertTrue(notes instanceof OzoAdditionalInformationActivity);
        ((TextView) tagged(notes, "additionalInformation_additionalInfo")).setText("Ring twice");
        // The notes screen writes context.currentJob.notes itself on OK, so no handBack is needed
        // before the check.
        click(notes, "additionalInformation_okButton");
        assertEquals("Ring twice", context.currentJob.notes);
        // A newly opened notes screen is filled from the job's saved notes.
        assertEquals("Ring twice", text(open(form, "bookingDetails_additionalInformationBox"), "additionalInformation_additionalInfo"));
    }

    private static void tick(Activity screen, int index) {
        // Ticking a row's check box switches on that instruction's editor.
        row(screen, "specialInstructionsBox", index, R.id.specialInstructions_checkBox).performClick();
    }

    private static EditText edit(Activity screen, int index) {
        // The free-text editor of a row; list instructions use a spinner instead, and valueless
        // ones hide it.
        return (EditText) row(screen, "specialInstructionsBox", index, R.id.specialInstructions_valueEdit);
    }

    @Test
    public void specialInstructionsHaveAnEditorForEachParameterType() throws Exception {
        Activity form = startForm();
        // Saloon: child seats (integer, mandatory), pet on board (no value), luggage (list, preset)
        Activity screen = open(form, "bookingDetails_instructionsBox");
        tick(screen, 0);
        // An integer parameter gets a signed numeric keyboard without the decimal flag.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, edit(screen, 0).getInputType());
        tick(screen, 1);
        // A parameter that takes no value hides its editor even when ticked.
        assertEquals(View.GONE, edit(screen, 1).getVisibility());
        tick(screen, 2);
        // A list parameter shows its options in a spinner, preselected to "Small".
        assertEquals("Small", ((Spinner) row(screen, "specialInstructionsBox", 2, R.id.specialInstructions_valuesSpinner)).getSelectedItem());
        click(screen, "specialInstructions_okButton");
        handBack(form, screen);
        // child seats were ticked without their value and are left out
        assertEquals(2, context.currentJob.instructions.size());
        // Row 1 of the summary list shows the saved luggage instruction as "name: value".
        assertEquals("Luggage: Small", ((TextView) ((ViewGroup) tagged(form, "bookingDetails_instructionsListBox")).getChildAt(1)).getText().toString());
        screen = open(form, "bookingDetails_instructionsBox");
        // Child seats were never saved, so they come back unticked, while luggage is ticked again
        // from the saved value.
        assertFalse(((CheckBox) row(screen, "specialInstructionsBox", 0, R.id.specialInstructions_checkBox)).isChecked());
        assertTrue(((CheckBox) row(screen, "specialInstructionsBox", 2, R.id.specialInstructions_checkBox)).isChecked());
        // a list instruction without options still takes its saved value's tick
        context.availableInstructions.get(context.currentJob.service.id)[2].values = null;
        screen = open(form, "bookingDetails_instructionsBox");
        // The tick is restored from the job's saved instruction even when the definition now
        // offers no options.
        assertTrue(((CheckBox) row(screen, "specialInstructionsBox", 2, R.id.specialInstructions_checkBox)).isChecked());

        // Minibus: wheelchair (boolean), bicycles (float), return at (date, from dialog 37)
        context.currentJob.service = context.availableServices[2];
        context.currentJob.instructions = null;
        screen = open(form, "bookingDetails_instructionsBox");
        tick(screen, 0);
        // A boolean parameter keeps its editor visible when ticked.
        assertEquals(View.VISIBLE, edit(screen, 0).getVisibility());
        tick(screen, 1);
        // A float parameter adds the decimal flag to the signed numeric input.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, edit(screen, 1).getInputType());
        edit(screen, 1).setText("2.5");
        tick(screen, 2);
        // Clicking a date row's editor opens a date dialog, and its positive button writes the
        // formatted date into that row.
        edit(screen, 2).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(edit(screen, 2).getText().toString().isEmpty());
        // Wheelchair was ticked but left empty, so it is dropped: the saved list is [bicycles
        // "2.5", return date], which is why index 0 holds "2.5".
        click(screen, "specialInstructions_okButton");
        assertEquals("2.5", context.currentJob.instructions.get(0).value);
        assertEquals(edit(screen, 2).getText().toString(), context.currentJob.instructions.get(1).value);

        // with bicycles a date too, each date dialog writes its own row
        context.availableInstructions.get(context.currentJob.service.id)[1].parameterType = InstructionParameterType.DATE;
        screen = open(form, "bookingDetails_instructionsBox");
        edit(screen, 2).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        edit(screen, 1).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // parse throws if row 1's text is not in the default date-time format, which fails the
        // test.
        assertNotNull(DateFormat.getDateTimeInstance().parse(edit(screen, 1).getText().toString()));
    }

    private static void continueWith(Activity screen, String toast) {
        // A failed check shows a toast and stays on the screen, so the latest toast is the message
        // for this click.
        click(screen, "bookingDetails_continueButton");
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Account 1001: cost centre (mandatory), project (its options by cost centre), order number (six digits). */
    private void logInToAccount() {
        // Logs in as a customer account on top of the earlier setup, so context must be read again
        // afterwards.
        rule.execute(new CustomerAccountLoginAction(new DeviceInfo(), auth("1001", "John Smith")));
        context = rule.get(ClientContext.class);
    }

    private Activity startReferences() {
        // Built directly rather than from the form, so each test starts on the references screen.
        return Robolectric.buildActivity(ReferencesActivity.class, new Intent(rule.app(), ReferencesActivity.class)).setup().get();
    }

    @Test
    public void referencesAreCheckedAndDependentOptionsFetchedByMasterValue() throws Exception {
        logInToAccount();
        // The project reference is made mandatory too, so leaving it empty also blocks continuing.
        context.availableReferences[1].mandatory = true;
        Activity screen = startReferences();
        // A mandatory reference's label gets " *" appended.
        assertEquals("Cost centre *", ((TextView) row(screen, "bookingDetails_refGroupBox", 0, R.id.bookingDetails_refNameView)).getText().toString());
        continueWith(screen, "Please choose Cost centre");

        Spinner project = (Spinner) row(screen, "bookingDetails_refGroupBox", 1, R.id.bookingDetails_refValueSpinner);
        Spinner costCentre = (Spinner) row(screen, "bookingDetails_refGroupBox", 0, R.id.bookingDetails_refValueSpinner);
        // Entry 2 of the cost-centre spinner is "IT"; choosing it makes the screen fetch IT's
        // projects in the background.
        costCentre.setSelection(2);
        // Polls for up to 5 s, sleeping 50 ms and running main-looper work each pass, until the
        // project spinner shows four entries: the first entry plus the three IT options asserted
        // below.
        for (long end = System.currentTimeMillis() + 5000; project.getCount() < 4 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // the chosen value takes the screen's light theme: dark text on the light spinner
        TextView chosen = (TextView) costCentre.getSelectedView();
        assertEquals("IT", chosen.getText().toString());
        // A red channel under 128 means dark text, as the light spinner needs.
        assertTrue(Color.red(chosen.getCurrentTextColor()) < 128);
        assertEquals("IT", context.currentJob.references.get(0).value);
        assertEquals(Arrays.asList("IT-7", "IT-8", "IT-9"), Arrays.asList(context.currentJob.references.get(1).options));
        continueWith(screen, "Please choose Project for the selected Cost centre");

        // Entries are [first entry, IT-7, IT-8, IT-9], so index 2 selects IT-8.
        project.setSelection(2);
        ShadowLooper.idleMainLooper();
        TextView orderNumber = (TextView) row(screen, "bookingDetails_refGroupBox", 2, R.id.bookingDetails_refValueEdit);
        orderNumber.setText("12345");
        // Five digits do not match the order number's required format, so continuing is refused.
        continueWith(screen, "Order number: the value is not in the right form");
        orderNumber.setText("123456");
        Job job = context.currentJob;
        // Once every reference passes, continue opens the form, and it keeps working on the same
        // job object.
        Activity form = open(screen, "bookingDetails_continueButton");
        assertTrue(form instanceof OzoMakeBookingActivity);
        assertEquals("IT-8", job.references.get(1).value);
        assertSame(job, context.currentJob);

        // another cost centre: its projects replace IT's and the IT project is no longer chosen
        costCentre.setSelection(1);
        // Another cost centre's projects replace IT's, giving three entries, and the project
        // chosen before is cleared.
        waitFor(() -> project.getCount() == 3);
        assertNull(job.references.get(1).value);
        continueWith(screen, "Please choose Project for the selected Cost centre");
    }

    @Test
    public void combinedReferenceTakesTheChosenOptionButNotThePlaceholder() {
        logInToAccount();
        // cost centre: its options shown in a spinner beside a free text field
        context.availableReferences[0].mustBeInList = false;
        Activity screen = startReferences();
        ShadowLooper.idleMainLooper();
        // Nothing typed or chosen yet, so the mandatory cost centre still blocks continuing.
        continueWith(screen, "Please choose Cost centre");
        ((Spinner) row(screen, "bookingDetails_refGroupBox", 0, R.id.bookingDetails_refValueCompleteSpinner)).setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals("IT", ((TextView) row(screen, "bookingDetails_refGroupBox", 0, R.id.bookingDetails_refValueCompleteEdit)).getText().toString());
        assertEquals("IT", context.currentJob.references.get(0).value);
    }
}
