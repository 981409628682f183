package com.telsaria.taxidroid.client.activity.booking;

import static com.telsaria.taxidroid.client.activity.booking.MakeBookingActivityTest.startForm;
import static com.telsaria.taxidroid.client.activity.booking.MakeBookingActivityTest.tagged;
import static com.telsaria.taxidroid.client.activity.booking.MakeBookingActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telsaria.taxidroid.BookingServerRule;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.ozo.activity.booking.OzoAdditionalInformationActivity;
import com.telsaria.taxidroid.client.ozo.activity.booking.OzoPassengerDetailsActivity;
import com.telsaria.taxidroid.stubs.host.ShadowManagedDialogs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens the booking form opens for its details: passenger, special instructions and the Ozo
 * additional information, each started from the form's own intent and its result handed back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class BookingDetailsScreensTest {
    @Rule
    public BookingServerRule rule = new BookingServerRule();

    /** Starts the screen the form asked for and hands its result back to the form. */
    private static Activity open(Activity form, String boxTag) {
        tagged(form, boxTag).performClick();
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        return Robolectric.buildActivity(classOf(request.intent), request.intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void handBack(Activity form, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(form).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
    }

    @Test
    public void passengerDetailsAndNotesAreWrittenToTheJob() {
        Activity form = startForm(rule);
        ClientContext context = rule.get(ClientContext.class);
        Activity passenger = open(form, "bookingDetails_passengerBox");
        assertTrue(passenger instanceof OzoPassengerDetailsActivity);
        assertEquals(View.GONE, tagged(passenger, "passengerDetails_additionalInfoBox").getVisibility());
        tagged(passenger, "passengerDetails_contactsButton").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(passenger).getNextStartedActivityForResult();
        assertEquals(11, pick.requestCode);
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());

        // a name without a phone is refused and nothing is saved
        ((TextView) tagged(passenger, "contactDetails_nameEdit")).setText("Ann Other");
        tagged(passenger, "passengerDetails_okButton").performClick();
        assertEquals(passenger.getString(R.string.passengerDetails_emptyNameOrPhoneMsg), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(passenger).getResultCode());
        assertNull(context.currentJob.contact.name);

        passenger = open(form, "bookingDetails_passengerBox");
        ((TextView) tagged(passenger, "contactDetails_nameEdit")).setText("Ann Other");
        ((TextView) tagged(passenger, "contactDetails_phoneEdit")).setText("+447700900777");
        tagged(passenger, "passengerDetails_okButton").performClick();
        handBack(form, passenger);
        assertEquals("+447700900777", context.currentJob.contact.phone);
        assertEquals("Ann Other", text(form, "bookingDetails_passengerEdit"));

        Activity notes = open(form, "bookingDetails_additionalInformationBox");
        assertTrue(notes instanceof OzoAdditionalInformationActivity);
        ((TextView) tagged(notes, "additionalInformation_additionalInfo")).setText("Ring twice");
        tagged(notes, "additionalInformation_okButton").performClick();
        assertTrue(notes.isFinishing());
        assertEquals("Ring twice", context.currentJob.notes);
        assertEquals("Ring twice", text(open(form, "bookingDetails_additionalInformationBox"), "additionalInformation_additionalInfo"));
    }

    private static LinearLayout row(Activity screen, int index) {
        return (LinearLayout) ((LinearLayout) tagged(screen, "specialInstructionsBox")).getChildAt(index);
    }

    private static CheckBox tick(Activity screen, int index) {
        CheckBox box = (CheckBox) row(screen, index).findViewById(R.id.specialInstructions_checkBox);
        box.performClick();
        return box;
    }

    private static EditText edit(Activity screen, int index) {
        return (EditText) row(screen, index).findViewById(R.id.specialInstructions_valueEdit);
    }

    @Test
    public void specialInstructionsHaveAnEditorForEachParameterType() {
        Activity form = startForm(rule);
        ClientContext context = rule.get(ClientContext.class);
        // Saloon: child seats (integer, mandatory), pet on board (no value), luggage (list, preset)
        Activity instructions = open(form, "bookingDetails_instructionsBox");
        tick(instructions, 0);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, edit(instructions, 0).getInputType());
        tick(instructions, 1);
        assertEquals(View.GONE, edit(instructions, 1).getVisibility());
        tick(instructions, 2);
        Spinner luggage = (Spinner) row(instructions, 2).findViewById(R.id.specialInstructions_valuesSpinner);
        assertEquals(View.VISIBLE, luggage.getVisibility());
        assertEquals("Small", luggage.getSelectedItem());
        tagged(instructions, "specialInstructions_okButton").performClick();
        handBack(form, instructions);
        // child seats were ticked without their value and are left out
        assertEquals(2, context.currentJob.instructions.size());
        LinearLayout list = (LinearLayout) tagged(form, "bookingDetails_instructionsListBox");
        assertEquals("Pet on board", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Luggage: Small", ((TextView) list.getChildAt(1)).getText().toString());
        instructions = open(form, "bookingDetails_instructionsBox");
        assertFalse(((CheckBox) row(instructions, 0).findViewById(R.id.specialInstructions_checkBox)).isChecked());
        assertTrue(((CheckBox) row(instructions, 2).findViewById(R.id.specialInstructions_checkBox)).isChecked());

        // Minibus: wheelchair (boolean), bicycles (float), return at (date, from dialog 37)
        context.currentJob.service = context.availableServices[2];
        context.currentJob.instructions = null;
        instructions = open(form, "bookingDetails_instructionsBox");
        tick(instructions, 0);
        assertEquals(View.VISIBLE, edit(instructions, 0).getVisibility());
        tick(instructions, 1);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, edit(instructions, 1).getInputType());
        tick(instructions, 2);
        assertFalse(edit(instructions, 2).isFocusable());
        edit(instructions, 2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(edit(instructions, 2).getText().toString().isEmpty());
        edit(instructions, 1).setText("2.5");
        tagged(instructions, "specialInstructions_okButton").performClick();
        assertEquals("2.5", context.currentJob.instructions.get(0).value);
        assertEquals(edit(instructions, 2).getText().toString(), context.currentJob.instructions.get(1).value);
    }
}
