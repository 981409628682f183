/*
 * Drives the registration and password recovery screens end to end under Robolectric, with a
 * booking server supplied for each test by BookingServerRule. Each test first seeds the My details
 * preferences. It then walks the screens by clicking views looked up by resource name, confirming
 * dialogs by their text and typing into the registration form through enter. The activation code
 * typed is read back from the server for the same email, so a test only passes when the app asked
 * for a code for that address. Outcomes are checked in the default SharedPreferences and in the
 * ClientContext held by the rule.
 */
package com.telsaria.taxidroid.client.activity.registration;

import static com.telsaria.taxidroid.client.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.telsaria.taxidroid.BookingServerRule;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.activity.MainActivity;
import com.telsaria.taxidroid.client.activity.MyDetailsActivity;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.enums.PaymentType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Registration and password recovery from My details, against the stand-in booking server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Rule
    public BookingServerRule rule = new BookingServerRule();

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own handle to
     * the app's default preferences: the store the screens read and write, and the one the asserts
     * inspect.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void newUserGetsACodeSetsThePasswordAndSeesTheSuccessOnTheMainScreen() throws Exception {
        // Only name, phone and email are seeded, with no password and no card or account booking
        // stored, so the flow starts as for someone not yet registered.
        prefs.edit().putString("MY_DETAILS_NAME", "Bob Hope").putString("MY_DETAILS_PHONE", "+447700900555")
                .putString("MY_DETAILS_EMAIL", "bob@example.com").commit();
        MainActivity main = main();
        view(main, "main_my_details").performClick();
        Activity details = next(main);
        View card = view(details, "myDetails_cardBookingsCheckbox");
        // The checkbox is marked pressed before the click, as a real touch would leave it.
        card.setPressed(true);
        card.performClick();
        // For this user, ticking card bookings opens RegistrationInfoActivity rather than changing
        // the setting at once.
        RegistrationInfoActivity info = next(details);
        view(info, "registrationInfo_getNewCodeButton").performClick();
        // Asking for a new code closes the info screen; this is checked before the registration
        // screen that it started is taken.
        assertTrue(info.isFinishing());
        RegistrationActivity registration = next(info);
        click(dialogWith("An activation code has been sent to you."), Dialog.BUTTON_POSITIVE);

        // The code is the last one the server issued for this email. The password and confirmation
        // match and have 9 characters, so every form check passes.
        enter(registration, rule.server.lastActivationCode("bob@example.com"), "password1", "password1");
        // Success starts MainActivity. The save-password box was left untouched, so the password
        // is stored; the second test clicks that box and finds no password stored.
        Intent back = started(registration);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("password1", prefs.getString("MY_DETAILS_USER_PASSWORD", null));
        // Registering also fills the ClientContext held by the rule with what the server offers:
        // cash as the first payment type and at least one service.
        ClientContext context = rule.get(ClientContext.class);
        assertEquals(PaymentType.CASH, context.availablePaymentTypes[0]);
        assertTrue(context.availableServices.length > 0);

        // The intent that registration started is replayed into a fresh MainActivity. That
        // activity shows the success message and removes REGISTRATION_SUCCESS, the flag the second
        // test finds set while the message is still to be shown.
        MainActivity mainAgain = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(mainAgain.getString(R.string.main_registrationSuccessMsg)));
        assertFalse(prefs.contains("REGISTRATION_SUCCESS"));
    }

    @Test
    public void registeredUserRecoversThePasswordAndFinishesTheRecoveryLater() throws Exception {
        // Card booking is already set, which marks Anna as registered, so My details offers
        // password recovery rather than registration.
        prefs.edit().putString("MY_DETAILS_NAME", "Anna Lee").putString("MY_DETAILS_PHONE", "+447700900001")
                .putString("MY_DETAILS_EMAIL", "anna@example.com").putBoolean("MY_DETAILS_CARD_BOOKING", true).commit();
        MainActivity main = main();
        view(main, "main_my_details").performClick();
        Activity details = next(main);
        final TextView register = view(details, "myDetails_registration");
        // The link reads Forgot password only some time after the screen opens, so the test waits
        // for that text before clicking.
        waitFor(() -> "Forgot password".equals(register.getText().toString()));
        register.performClick();
        RegistrationActivity recovery = next(details);
        // The first click opens the screen in recovery mode, headed Change password, and a code is
        // sent at once.
        assertEquals("Change password", ((TextView) view(recovery, "activity_header_view")).getText().toString());
        click(dialogWith("An activation code has been sent to you."), Dialog.BUTTON_POSITIVE);

        // Clicking the same link on the same My details screen starts a second registration
        // screen. Its intent carries REGISTRATION_RESET_PASSWORD_MODE as false (the default of
        // true would fail the assert), so the screen finishes the pending recovery and only asks
        // for the code.
        register.performClick();
        RegistrationActivity finish = next(details);
        assertFalse(finish.getIntent().getBooleanExtra("REGISTRATION_RESET_PASSWORD_MODE", true));
        click(dialogWith("Please enter the activation code you received"), Dialog.BUTTON_POSITIVE);
        // Resend asks for a new code, so lastActivationCode below gives the newer one.
        view(finish, "resend").performClick();
        click(dialogWith("An activation code has been sent to you."), Dialog.BUTTON_POSITIVE);
        // Clicking the save-password box turns saving off. After success the password stays absent
        // and is read as the empty default, while REGISTRATION_SUCCESS stays set for the main
        // screen.
        view(finish, "registration_savePasswordCheckbox").performClick();
        enter(finish, rule.server.lastActivationCode("anna@example.com"), "newSecret1", "newSecret1");
        assertEquals(MainActivity.class.getName(), started(finish).getComponent().getClassName());
        assertEquals("", prefs.getString("MY_DETAILS_USER_PASSWORD", ""));
        assertTrue(prefs.getBoolean("REGISTRATION_SUCCESS", false));
    }

    @Test
    public void registrationTellsWhatIsWrong() throws Exception {
        // Account booking is set, but no account number is stored.
        prefs.edit().putString("MY_DETAILS_NAME", "Anna Lee").putString("MY_DETAILS_PHONE", "+447700900001")
                .putString("MY_DETAILS_EMAIL", "anna@example.com").putBoolean("MY_DETAILS_ACCOUNT_BOOKING", true).commit();
        MainActivity main = main();
        // On start, MainActivity finds account booking without an account number, shows a message
        // about it and turns account booking off.
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(main.getString(R.string.main_notFilledAccountNumberMsg)));
        assertFalse(prefs.getBoolean("MY_DETAILS_ACCOUNT_BOOKING", true));

        // REGISTRATION_SEND_CODE makes the screen request a code as it starts. Here the request
        // ends in the failure toast, and the screen stays open for the form checks.
        Intent sendCode = new Intent(main, RegistrationActivity.class).putExtra("REGISTRATION_SEND_CODE", true);
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, sendCode).setup().get();
        waitFor(() -> "Registration failed. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        // The form checks run in this order, and each case keeps the earlier fields valid so that
        // it reaches the next check: code present, password present, at least 8 characters
        // ("short" has 5), confirmation present, then confirmation equal to the password.
        enter(registration, "", "password1", "password1");
        assertEquals("Please enter the activation code.", ShadowToast.getTextOfLatestToast());
        enter(registration, "1", "", "");
        assertEquals("Please enter a password.", ShadowToast.getTextOfLatestToast());
        enter(registration, "1", "short", "short");
        assertEquals("The password must have at least 8 characters.", ShadowToast.getTextOfLatestToast());
        enter(registration, "1", "password1", "");
        assertEquals("Please confirm the password.", ShadowToast.getTextOfLatestToast());
        enter(registration, "1", "password1", "password2");
        assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());
        // With every local check passed, code 1 goes to the server, which rejects it, so no
        // password is stored.
        enter(registration, "1", "password1", "password1");
        waitFor(() -> "The activation code is wrong.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.contains("MY_DETAILS_USER_PASSWORD"));

        // An email with no dot after the @ makes MyDetailsActivity complain as soon as it starts.
        prefs.edit().putString("MY_DETAILS_EMAIL", "nadia.r@example").commit();
        Robolectric.buildActivity(MyDetailsActivity.class).setup();
        waitFor(() -> "The email is not valid.".equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped, resend on the still open registration screen reports that the
        // server cannot be reached.
        rule.server.stop();
        view(registration, "resend").performClick();
        waitFor(() -> "Could not reach the server. Please check your connection.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Fills in code, password and confirmation, with an empty string standing for a blank field,
     * then presses the button with id registration, so each call runs the whole check sequence.
     */
    private static void enter(RegistrationActivity registration, String code, String password, String confirmation) {
        ((TextView) view(registration, "registration_codeEdit")).setText(code);
        ((TextView) view(registration, "registration_passwordEdit")).setText(password);
        ((TextView) view(registration, "registration_confirmPasswordEdit")).setText(confirmation);
        view(registration, "registration").performClick();
    }
}
