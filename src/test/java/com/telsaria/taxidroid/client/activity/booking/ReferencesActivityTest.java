package com.telsaria.taxidroid.client.activity.booking;

import static com.telsaria.taxidroid.client.activity.booking.MakeBookingActivityTest.tagged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telsaria.taxidroid.BookingServerRule;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.login.CustomerAccountLoginAction;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.ozo.activity.booking.OzoMakeBookingActivity;
import com.telsaria.taxidroid.client.pojo.DeviceInfo;
import com.telsaria.taxidroid.client.ws.pojo.AuthFieldValue;
import com.telsaria.taxidroid.client.ws.pojo.enums.LoginFieldType;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The references screen shown before the form when the account login brought references
 * (account 1001 of the stand-in: cost centre, project depending on it, order number).
 */
@RunWith(RobolectricTestRunner.class)
public class ReferencesActivityTest {
    @Rule
    public BookingServerRule rule = new BookingServerRule();

    private static AuthFieldValue field(LoginFieldType key, String value) {
        AuthFieldValue field = new AuthFieldValue();
        field.key = key;
        field.value = value;
        return field;
    }

    private static View ref(Activity screen, int index, int id) {
        return ((LinearLayout) tagged(screen, "bookingDetails_refGroupBox")).getChildAt(index).findViewById(id);
    }

    private static void continueWith(Activity screen, String toast) {
        tagged(screen, "bookingDetails_continueButton").performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void referencesAreCheckedAndDependentOptionsFetchedByMasterValue() throws InterruptedException {
        assertEquals(ResponseStatus.OK, rule.execute(new CustomerAccountLoginAction(new DeviceInfo(),
                Arrays.asList(field(LoginFieldType.ACCOUNT, "1001"), field(LoginFieldType.CALLER, "John Smith")))).status);
        ClientContext context = rule.get(ClientContext.class);
        context.availableReferences[1].mandatory = true;
        Activity screen = Robolectric.buildActivity(ReferencesActivity.class, new Intent(rule.app(), ReferencesActivity.class)).setup().get();
        assertEquals("Cost centre *", ((TextView) ref(screen, 0, R.id.bookingDetails_refNameView)).getText().toString());
        continueWith(screen, "Please choose Cost centre");

        Spinner costCentre = (Spinner) ref(screen, 0, R.id.bookingDetails_refValueSpinner);
        Spinner project = (Spinner) ref(screen, 1, R.id.bookingDetails_refValueSpinner);
        assertEquals(4, costCentre.getCount());
        costCentre.setSelection(2);
        for (long end = System.currentTimeMillis() + 5000; project.getCount() < 4 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("IT", context.currentJob.references.get(0).value);
        assertEquals(Arrays.asList("IT-7", "IT-8", "IT-9"), Arrays.asList(context.currentJob.references.get(1).options));
        assertEquals("IT-8", project.getItemAtPosition(2));
        continueWith(screen, "Please choose Project for the selected Cost centre");

        project.setSelection(2);
        ShadowLooper.idleMainLooper();
        TextView orderNumber = (TextView) ref(screen, 2, R.id.bookingDetails_refValueEdit);
        orderNumber.setText("12345");
        continueWith(screen, "Order number: the value is not in the right form");
        orderNumber.setText("123456");
        tagged(screen, "bookingDetails_continueButton").performClick();
        Intent form = shadowOf(screen).getNextStartedActivity();
        assertEquals(OzoMakeBookingActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("IT-8", context.currentJob.references.get(1).value);
        assertEquals("123456", context.currentJob.references.get(2).value);
        // the form goes on with the job the references screen made
        Object job = context.currentJob;
        Robolectric.buildActivity(OzoMakeBookingActivity.class, form).setup().get();
        assertSame(job, context.currentJob);
    }
}
