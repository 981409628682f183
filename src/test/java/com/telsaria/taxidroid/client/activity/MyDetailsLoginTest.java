/*
 * Drives My details and the Make booking logins through the real activities, with the server run
 * by BookingServerRule answering what the background tasks send. Each test starts from the
 * launcher through Screens.main. It changes settings either through the My details form or by
 * writing the default shared preferences directly. It then clicks, waits for dialogs and toasts,
 * and checks the intents the screens start. The preferences and the rule's ClientContext are the
 * state shared between test and app. bookOnAccount and bookWith wrap the account path and the
 * card-or-cash path of Make booking.
 */
package com.telsaria.taxidroid.client.activity;

import static com.telsaria.taxidroid.client.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telsaria.taxidroid.BookingServerRule;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.app.ClientApp;
import com.telsaria.taxidroid.client.actions.address.ReceiveAirportListAction;
import com.telsaria.taxidroid.client.actions.job.ReceiveJobVersionAction;
import com.telsaria.taxidroid.client.activity.registration.RegistrationActivity;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.ozo.activity.OzoMyDetailsActivity;
import com.telsaria.taxidroid.client.ozo.activity.booking.OzoMakeBookingActivity;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * My details and the logins that Make booking runs, against the stand-in booking server.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDetailsLoginTest {
    /**
     * Gives each test a running booking server. It also lets the test fetch app objects such as
     * ClientContext and run actions outside any screen.
     */
    @Rule
    public BookingServerRule rule = new BookingServerRule();

    /**
     * Reads the same default preferences the app writes, so assertions see what My details saved.
     * Values written here are what the next Make booking reads.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void myDetailsSavesWhatIsTypedAndPicksTheServer() throws Exception {
        MainActivity main = main();
        view(main, "main_my_details").performClick();
        // The manifest's application is in use, so the screen opened is expected to be the Ozo
        // subclass, with the cash box and the account-number box hidden.
        MyDetailsActivity details = next(main);
        assertTrue(details instanceof OzoMyDetailsActivity);
        assertEquals(View.GONE, view(details, "myDetails_cashBookingsBox").getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.myDetails_cashBookingsSeparator).getVisibility());
        assertEquals(View.GONE, view(details, "myDetails_accountNumberBox").getVisibility());

        ((TextView) view(details, "contactDetails_nameEdit")).setText(" Peter Brown ");
        // Ticking account bookings is what makes the account-number box visible.
        view(details, "myDetails_accountBookingsCheckbox").performClick();
        ((TextView) view(details, "myDetails_accountNumberEdit")).setText("2002");
        assertEquals(View.VISIBLE, view(details, "myDetails_accountNumberBox").getVisibility());
        // The name is expected to be saved as it is typed, without the surrounding spaces and
        // without leaving the screen.
        assertEquals("Peter Brown", prefs.getString("MY_DETAILS_NAME", null));
        assertTrue(prefs.getBoolean("MY_DETAILS_ACCOUNT_BOOKING", false));
        assertEquals("2002", prefs.getString("MY_DETAILS_ACCOUNT_NUMBER", null));

        // RoboMenu lets the options menu be inflated and an item selected without a real action
        // bar.
        Menu menu = new RoboMenu(details);
        assertTrue(details.onCreateOptionsMenu(menu));
        assertTrue(details.onOptionsItemSelected(menu.findItem(R.id.myDetails_menuServerUri)));
        AlertDialog servers = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("http://127.0.0.1:8089", servers.getListView().getAdapter().getItem(0));
        // Picking the first list entry and then confirming with the positive button is expected to
        // store that URI under SERVER_URI.
        shadowOf(servers.getListView()).performItemClick(0);
        click(servers, Dialog.BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1:8089", prefs.getString("SERVER_URI", null));

        // Back is expected to start the main screen again with exactly FLAG_ACTIVITY_CLEAR_TOP, so
        // the flags are compared for equality.
        details.onBackPressed();
        Intent back = shadowOf(details).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
    }

    @Test
    public void tickingCardChecksTheRegistrationAndLabelsTheRegisterButton() throws Exception {
        MainActivity main = main();
        view(main, "main_my_details").performClick();
        MyDetailsActivity details = next(main);
        ((TextView) view(details, "contactDetails_nameEdit")).setText("Anna Lee");
        ((TextView) view(details, "contactDetails_phoneEdit")).setText("1234");
        ((TextView) view(details, "contactDetails_emailEdit")).setText("anna@example.com");
        // tap presses the checkbox around the click, as a user's tap would. The four-digit phone
        // is expected to be refused with a toast, and the password box to stay shown.
        tap(view(details, "myDetails_cardBookingsCheckbox"));
        assertEquals("Please enter your phone number (at least 5 digits).", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(details, "myDetails_passwordBox").getVisibility());

        ((TextView) view(details, "contactDetails_phoneEdit")).setText("+447700900001");
        // With a valid phone, the first tap hides the password box. The second tap runs the
        // registration check, and the server's answer for this user is an already-registered
        // dialog.
        tap(view(details, "myDetails_cardBookingsCheckbox"));
        assertEquals(View.GONE, view(details, "myDetails_passwordBox").getVisibility());
        tap(view(details, "myDetails_cardBookingsCheckbox"));
        dialogWith("You are already registered.");
        // After that answer, the register button is expected to offer a forgotten password
        // instead.
        assertEquals("Forgot password", ((TextView) view(details, "myDetails_registration")).getText().toString());
        // The card flag is read only after onPause has run on the screen.
        details.onPause();
        assertTrue(prefs.getBoolean("MY_DETAILS_CARD_BOOKING", false));
    }

    @Test
    public void rotatingWhileTheRegistrationIsCheckedStillShowsTheAnswer() throws Exception {
        // The details are written straight to preferences, so the screen opens filled in and the
        // first tap can start the registration check.
        prefs.edit().putString("MY_DETAILS_NAME", "Anna Lee").putString("MY_DETAILS_PHONE", "+447700900001")
                .putString("MY_DETAILS_EMAIL", "anna@example.com").commit();
        MainActivity main = main();
        view(main, "main_my_details").performClick();
        // Built through an ActivityController rather than next, so that the same activity can go
        // through a configuration change.
        ActivityController<OzoMyDetailsActivity> controller = Robolectric.buildActivity(OzoMyDetailsActivity.class, started(main)).setup();
        tap(view(controller.get(), "myDetails_cardBookingsCheckbox"));
        // The screen turns right after the tap that starts the check. The answer must still reach
        // the recreated screen, and no progress dialog may be left showing.
        controller.configurationChange(landscape());
        dialogWith("You are already registered.");
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
    }

    /** A user's tap: the checkbox is pressed while it is clicked. */
    private static void tap(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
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

    @Test
    public void accountLoginAsksForThePinThenOpensTheBookingAndLogsOutOnLeaving() throws Exception {
        MainActivity main = main();
        // A stored PIN that the server refuses ends the login with this toast. The stored PIN is
        // expected to be cleared to an empty string afterwards.
        assertEquals("The PIN is not valid. Please enter it again.", bookOnAccount(main, "2002", "Peter Brown", "9999"));
        assertEquals("", prefs.getString("MY_DETAILS_ACCOUNT_PIN", null));

        view(main, "main_make_booking").performClick();
        // With no usable stored PIN, Make booking asks for one in a dialog. A PIN the server
        // accepts opens the booking form and leaves a session id in ClientContext.
        Dialog pin = dialogWith("Enter the PIN");
        ((TextView) pin.findViewById(R.id.main_accountLogin_enterPinEdit)).setText("4321");
        click(pin, Dialog.BUTTON_POSITIVE);
        assertEquals(OzoMakeBookingActivity.class.getName(), started(main).getComponent().getClassName());
        ClientContext context = rule.get(ClientContext.class);
        assertNotNull(context.sessionId);

        // Back on the main screen is expected to log out, which clears the session id.
        main.onBackPressed();
        assertNull(context.sessionId);
    }

    @Test
    public void cashOrCardLoginChecksTheUserThenLogsInSimplyOrWithThePassword() throws Exception {
        // With both card and cash enabled, Make booking first offers a payment chooser (index 0
        // card, 1 cash) before any login.
        prefs.edit().putBoolean("MY_DETAILS_CARD_BOOKING", true).putBoolean("MY_DETAILS_CASH_BOOKING", true)
                .putString("MY_DETAILS_NAME", "Bob Hope").putString("MY_DETAILS_PHONE", "+447700900555")
                .putString("MY_DETAILS_EMAIL", "bob@example.com").commit();
        MainActivity main = main();
        // Cash for a user the server does not know brings up a Not registered dialog. Its negative
        // button starts registration with REGISTRATION_SEND_CODE set. Its positive button goes on
        // to the booking form.
        Dialog notRegistered = bookWith(main, 1);
        assertTrue(text(notRegistered).contains("Not registered"));
        click(notRegistered, Dialog.BUTTON_NEGATIVE);
        Intent registration = started(main);
        assertEquals(RegistrationActivity.class.getName(), registration.getComponent().getClassName());
        assertTrue(registration.getBooleanExtra("REGISTRATION_SEND_CODE", false));
        click(bookWith(main, 1), Dialog.BUTTON_POSITIVE);
        assertEquals(OzoMakeBookingActivity.class.getName(), started(main).getComponent().getClassName());

        prefs.edit().putString("MY_DETAILS_EMAIL", "anna@example.com").commit();
        // With this email, choosing card is expected to lead to a password dialog. A wrong
        // password ends in a toast, so the dialog has to be reached again through Make booking.
        Dialog password = bookWith(main, 0);
        ((TextView) password.findViewById(R.id.main_cashUserLogin_enterPasswordEdit)).setText("wrong");
        click(password, Dialog.BUTTON_POSITIVE);
        waitFor(() -> "The password is wrong.".equals(ShadowToast.getTextOfLatestToast()));
        password = bookWith(main, 0);
        ((TextView) password.findViewById(R.id.main_cashUserLogin_enterPasswordEdit)).setText("secret123");
        click(password, Dialog.BUTTON_POSITIVE);
        assertEquals(OzoMakeBookingActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void accountLoginTellsWhatIsWrongOrOnHold() throws Exception {
        MainActivity main = main();
        // With no payment method chosen, Make booking sends the user to My details with a toast
        // instead of logging in.
        view(main, "main_make_booking").performClick();
        assertEquals(OzoMyDetailsActivity.class.getName(), started(main).getComponent().getClassName());
        assertEquals("Please fill in your details and choose a payment method first.", ShadowToast.getTextOfLatestToast());

        // An unknown account number and a caller name the account does not accept each end with
        // their own toast. No PIN is stored in either case.
        assertEquals("The account number is not valid. Please check it in My details.", bookOnAccount(main, "9999", "Peter Brown", null));
        assertEquals("The Caller is not valid for this account. Please check your name in My details.", bookOnAccount(main, "1001", "Nobody", null));
        // Three wrong PINs in a row, each typed in the prompt. The toast is reset before each
        // confirm, so waitFor sees the new toast and not the previous round's.
        for (int i = 0; i < 3; i++) {
            bookOnAccount(main, "2002", "Peter Brown", "");
            Dialog pin = dialogWith("Enter the PIN");
            ((TextView) pin.findViewById(R.id.main_accountLogin_enterPinEdit)).setText("1111");
            ShadowToast.reset();
            click(pin, Dialog.BUTTON_POSITIVE);
            waitFor(() -> "The PIN is not valid. Please enter it again.".equals(ShadowToast.getTextOfLatestToast()));
        }
        // a PIN typed in the prompt is not stored, so the message names none
        assertEquals("PIN  is on hold.", bookOnAccount(main, "2002", "Peter Brown", ""));
        int toasts = ShadowToast.shownToastCount();
        // Account 3003 being on hold is answered with a dialog, not a toast, so the toast count
        // must stay the same.
        bookOnAccount(main, "3003", "Peter Brown", null);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Screens.text puts a bar after every text view. The pattern is the title, one or more
        // bars (extra ones come from empty views), the longer message, then anything such as
        // button labels.
        assertTrue(text(ShadowDialog.getLatestDialog()).matches("Account 3003 is on hold\\|+Account 3003 is on hold, please call the office\\|.*"));
    }

    @Test
    public void lostSessionReplaysTheLoginOrBringsTheMainScreenBack() throws Exception {
        MainActivity main = main();
        bookOnAccount(main, "2002", "Peter Brown", "4321");
        Intent booking = started(main);
        ClientContext context = rule.get(ClientContext.class);
        String session = context.sessionId;

        // The server forgets every session, so the client's next request needs a new login.
        rule.server.expireSessions();
        ReceiveJobVersionAction polling = new ReceiveJobVersionAction(UUID.randomUUID());
        // Polling a random job id is expected to end in a server error only after the login has
        // been replayed. The new, different session id shows that the replay happened.
        rule.execute(polling);
        assertTrue(polling.serverError); // the login was replayed, then the server knows no such job
        assertNotNull(context.sessionId);
        assertNotEquals(session, context.sessionId);

        // With the booking form reported as the top of the task, the next lost session is expected
        // to end the session instead of replaying it. The action returns null, the session id is
        // cleared, and the main screen restarts with CLEAR_TOP and a disconnected toast.
        RunningTaskInfo task = new RunningTaskInfo();
        task.id = main.getTaskId();
        task.topActivity = booking.getComponent();
        shadowOf(main.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(task));
        rule.server.expireSessions();
        assertNull(rule.execute(new ReceiveAirportListAction()));
        assertNull(context.sessionId);
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        assertEquals(main.getString(R.string.main_disconnectedMsg), ShadowToast.getTextOfLatestToast());

        // a server that answers the login with 401: the login fails on the client
        prefs.edit().putString("SERVER_URI", rule.server.getUri() + "/gateway").commit();
        // A login refused this way ends with the generic server error toast, not with an account
        // message.
        assertEquals(main.getString(R.string.serverError), bookOnAccount(main, "1001", "Peter Brown", null));
    }

    /** Make booking on the account; returns the message the login ends with. */
    private String bookOnAccount(MainActivity main, String number, String caller, String pin) throws Exception {
        // Writes the account settings and clicks Make booking, then treats the latest dialog as
        // the login's progress dialog and waits for it to close. The result is the latest toast,
        // which can be left over from an earlier step if this login shows none.
        prefs.edit().putBoolean("MY_DETAILS_ACCOUNT_BOOKING", true).putString("MY_DETAILS_ACCOUNT_NUMBER", number)
                .putString("MY_DETAILS_NAME", caller).putString("MY_DETAILS_ACCOUNT_PIN", pin).commit();
        view(main, "main_make_booking").performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    /** Make booking, then the payment method at the index in the chooser; returns the dialog that follows. */
    private Dialog bookWith(MainActivity main, int method) throws Exception {
        // The chooser is expected to list Card then Cash, and the label at the index is checked
        // before it is clicked. The dialog returned is the first one shown after the chooser.
        view(main, "main_make_booking").performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(new String[]{"Card", "Cash"}[method], chooser.getListView().getAdapter().getItem(method));
        shadowOf(chooser.getListView()).performItemClick(method);
        return dialogAfter(ShadowDialog.getLatestDialog());
    }
}
