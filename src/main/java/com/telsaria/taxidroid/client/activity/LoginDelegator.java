/*
 * Logs the user in before a booking and then runs the caller's Runnable. It reads the enabled
 * payment methods and personal details from shared preferences and picks a login strategy.
 * loginAndRun(Runnable) builds an ordered map of account, card and cash strategies and asks the
 * user to choose when more than one is enabled. loginAndRun(Callable, Runnable) runs the chosen
 * Callable in an AsyncTask behind a progress dialog. If a strategy's WsResult carries a result
 * Runnable, that Runnable runs on the UI thread instead of the success Runnable, which is how
 * failures and follow-up prompts are shown. Card and cash strategies first check the saved email
 * with the server and then hand off to a registered-user or simple login, while PIN and password
 * prompts call loginAndRun again with the same strategy object.
 */
package com.telsaria.taxidroid.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.inject.Inject;
import com.telsaria.taxidroid.actions.WsResult;
import com.telsaria.taxidroid.activity.TaxidroidActivityDelegator;
import com.telsaria.taxidroid.app.ClassExtendersProvider;
import com.telsaria.taxidroid.app.TaxidroidAlertDialog.TaxidroidBuilder;
import com.telsaria.taxidroid.app.utils.BooleanUtils;
import com.telsaria.taxidroid.app.utils.StringUtils;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.ClientWsAction;
import com.telsaria.taxidroid.client.actions.login.CustomerAccountLoginAction;
import com.telsaria.taxidroid.client.actions.login.RegisteredCardUserLoginAction;
import com.telsaria.taxidroid.client.actions.login.RegisteredCashUserLoginAction;
import com.telsaria.taxidroid.client.actions.login.SimpleCardUserLoginAction;
import com.telsaria.taxidroid.client.actions.login.SimpleCashUserLoginAction;
import com.telsaria.taxidroid.client.actions.registration.ReceiveCheckUserExistAction;
import com.telsaria.taxidroid.client.activity.registration.RegistrationActivity;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.ws.pojo.AuthFieldValue;
import com.telsaria.taxidroid.client.ws.pojo.LoginField;
import com.telsaria.taxidroid.client.ws.pojo.LoginResponse;
import com.telsaria.taxidroid.client.ws.pojo.enums.LoginFieldType;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import roboguice.RoboGuice;

/**
 * Injected with the hosting Context, which must be an Activity because the constructor casts it.
 * The inner strategy classes are non-static and read prefs, context, delegator and activity from
 * the enclosing instance.
 */
public class LoginDelegator {

    /**
     * Holds every login input: the three payment flags, account number, PIN, name, email, phone
     * and password. The account strategy also writes back to it when a PIN is rejected.
     */
    @Inject
    private SharedPreferences prefs;

    /**
     * Supplies deviceInfo, which every web service action built here receives.
     */
    @Inject
    private ClientContext context;

    /**
     * Resolves which activity class startMyDetails launches for MyDetailsActivity.
     */
    @Inject
    private ClassExtendersProvider extendersProvider;

    /**
     * Runs the web service actions and checks their WsResult. It is created with new, so the
     * constructor must member-inject it.
     */
    private TaxidroidActivityDelegator delegator;

    /**
     * Used for every dialog, toast and activity start, so anything built from it has to be shown
     * from the UI thread.
     */
    private Activity activity;

    @Inject
    public LoginDelegator(Context activity) {
        // Any Context that is not an Activity fails here with ClassCastException.
        this.activity = (Activity) activity;
        this.delegator = new TaxidroidActivityDelegator(this.activity);
        // Without this the delegator's own injected fields would stay unset, since creating it
        // with new bypasses RoboGuice.
        RoboGuice.getInjector(activity).injectMembers(delegator);
    }

    /**
     * Called whenever checkValidPrefs fails. SINGLE_TOP reuses the details screen if it is already
     * on top, and the toast tells the user why that screen opened.
     */
    private void startMyDetails() {
        Intent detailsIntent = new Intent(activity, extendersProvider.get(MyDetailsActivity.class));
        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(detailsIntent);
        Toast.makeText(activity, R.string.makeBooking_notValidMyDetailsMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Entry point for "log in, then run successLoginRunnable". With invalid saved details it only
     * opens the details screen and never runs the Runnable.
     */
    public void loginAndRun(final Runnable successLoginRunnable) {
        if (!checkValidPrefs()) {
            startMyDetails();
        } else {
            // LinkedHashMap keeps the insertion order account, card, cash, so dialog item
            // positions match the key order the click listener reads back. The keys are localized
            // labels, so two methods with identical label text would collapse into one entry.
            final Map<String, Callable<WsResult<Runnable>>> methods = new LinkedHashMap<String, Callable<WsResult<Runnable>>>(3);
            if (prefs.getBoolean(C.prefs.MY_DETAILS_ACCOUNT_BOOKING, false))
                methods.put(activity.getString(R.string.makeBooking_accountPaymentMethod), new AccountLoginMethod(successLoginRunnable));
            if (prefs.getBoolean(C.prefs.MY_DETAILS_CARD_BOOKING, false))
                methods.put(activity.getString(R.string.makeBooking_creditCardPaymentMethod), new CreditCardLoginMethod(successLoginRunnable));
            if (prefs.getBoolean(C.prefs.MY_DETAILS_CASH_BOOKING, false))
                methods.put(activity.getString(R.string.makeBooking_cashPaymentMethod), new CashLoginMethod(successLoginRunnable));

            // With exactly one enabled method the chooser is skipped. checkValidPrefs has already
            // required at least one flag, so the map is not empty here, and with two or three
            // entries the dialog lists them.
            if (methods.size() == 1) {
                loginAndRun(methods.get(methods.keySet().iterator().next()), successLoginRunnable);
            } else {
                DialogInterface.OnClickListener paymentMethodSelectedListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped position, and toArray on the same keySet gives the
                        // order used for setItems. For example, with card and cash enabled, which
                        // = 1 picks the cash strategy.
                        Callable<WsResult<Runnable>> method = methods.get(methods.keySet().toArray()[which]);
                        loginAndRun(method, successLoginRunnable);
                    }
                };
                TaxidroidBuilder dialogBuilder = new TaxidroidBuilder(activity);
                dialogBuilder.setTitle(R.string.makeBooking_paymentMethodsDialogHeader)
                        .setItems(methods.keySet().toArray(new String[methods.size()]),
                                paymentMethodSelectedListener).create().show();
            }
        }
    }

    /**
     * Runs one strategy in the background and then, on the UI thread, runs the strategy's result
     * Runnable if it set one, else successLoginRunnable. The PIN and password dialogs call this
     * again to retry with new input, and the saved details are rechecked on every call.
     */
    public void loginAndRun(final Callable<WsResult<Runnable>> method, final Runnable successLoginRunnable) {
        if (!checkValidPrefs()) {
            startMyDetails();
        } else {
            // indeterminate = true and cancelable = false, so the user cannot close the dialog; it
            // stays until onPostExecute dismisses it.
            final ProgressDialog loginProgressDialog = ProgressDialog.show(activity, activity.getString(R.string.bookingDetails_loginProgressHeader),
                    activity.getString(R.string.bookingDetails_loginProgressMsg), true, false);
            loginProgressDialog.show();
            AsyncTask<Void, Void, WsResult<Runnable>> loginTask = new AsyncTask<Void, Void, WsResult<Runnable>>() {

                @Override
                protected WsResult<Runnable> doInBackground(Void... arg0) {
                    try {
                        return method.call();
                    } catch (Exception e) {
                        // A failed call counts as a server error, so onPostExecute still
                        // dismisses the dialog and tells the user.
                        WsResult<Runnable> failed = new WsResult<Runnable>();
                        failed.serverError = true;
                        return failed;
                    }
                }

                @Override
                protected void onPostExecute(final WsResult<Runnable> result) {
                    // Dismissed first, so it closes whatever checkWsResult decides.
                    loginProgressDialog.dismiss();
                    // Only a result that delegator.checkWsResult accepts goes further. A non-null
                    // result Runnable then replaces the success Runnable, so a strategy blocks the
                    // booking or asks for more input just by setting it.
                    if (delegator.checkWsResult(result)) {
                        if (result.result != null) {
                            result.result.run();
                        } else {
                            successLoginRunnable.run();
                        }
                    }
                }

            };
            // Both arguments are null; doInBackground ignores its parameters.
            loginTask.execute(null, null);
        }
    }

    /**
     * True when three things hold: at least one payment method is enabled; if account booking is
     * enabled, the account number is non-empty; and if cash or card is enabled, email, name and
     * phone are all non-empty. For example, account only with a number set passes even without an
     * email, while cash enabled with an empty phone fails.
     */
    public boolean checkValidPrefs() {
        return (prefs.getBoolean(C.prefs.MY_DETAILS_CASH_BOOKING, false) || prefs.getBoolean(C.prefs.MY_DETAILS_CARD_BOOKING, false) || prefs.getBoolean(C.prefs.MY_DETAILS_ACCOUNT_BOOKING, false)) &&
                (!prefs.getBoolean(C.prefs.MY_DETAILS_ACCOUNT_BOOKING, false) || !StringUtils.isEmpty(prefs
                        .getString(C.prefs.MY_DETAILS_ACCOUNT_NUMBER, null))) &&
                (!isUserLoginMethodSelected() || !StringUtils.isEmpty(prefs.getString(C.prefs.MY_DETAILS_EMAIL, null)) &&
                        !StringUtils.isEmpty(prefs.getString(C.prefs.MY_DETAILS_NAME, null)) &&
                        !StringUtils.isEmpty(prefs.getString(C.prefs.MY_DETAILS_PHONE, null)));
    }

    /**
     * True only when account booking is combined with cash or card.
     */
    public boolean isUserAndAccountLoginMethodSelected() {
        return prefs.getBoolean(C.prefs.MY_DETAILS_ACCOUNT_BOOKING, false) && isUserLoginMethodSelected();
    }

    /**
     * Cash and card both count as the user login path, which needs email, name and phone in
     * checkValidPrefs.
     */
    public boolean isUserLoginMethodSelected() {
        return prefs.getBoolean(C.prefs.MY_DETAILS_CASH_BOOKING, false) || prefs.getBoolean(C.prefs.MY_DETAILS_CARD_BOOKING, false);
    }

    public boolean isAccountLoginMethodSelected() {
        return prefs.getBoolean(C.prefs.MY_DETAILS_ACCOUNT_BOOKING, false);
    }

    /**
     * Counts the three flags, so account plus cash gives 2 and returns true. Whenever the details
     * are valid, this matches the cases in which loginAndRun(Runnable) shows the chooser.
     */
    public boolean isMultipleLoginMethodSelected() {
        int preconditions = 0;

        if (prefs.getBoolean(C.prefs.MY_DETAILS_ACCOUNT_BOOKING, false)) {
            preconditions += 1;
        }
        if (prefs.getBoolean(C.prefs.MY_DETAILS_CASH_BOOKING, false)) {
            preconditions += 1;
        }
        if (prefs.getBoolean(C.prefs.MY_DETAILS_CARD_BOOKING, false)) {
            preconditions += 1;
        }
        return preconditions > 1;
    }

    /**
     * Logs in with the saved account number and caller name, plus the PIN when one is saved. The
     * returned Runnable reports a rejected login, or asks for a PIN the server requested and
     * retries through loginAndRun with this same object.
     */
    public class AccountLoginMethod implements Callable<WsResult<Runnable>> {

        private Runnable uiRunnable;
        private Runnable loginFailedCallback;
        private List<AuthFieldValue> authentications = null;
        private AuthFieldValue pinAuth;
        {
            authentications = new ArrayList<AuthFieldValue>();

            AuthFieldValue auth = new AuthFieldValue();
            auth.key = LoginFieldType.ACCOUNT;
            auth.value = prefs.getString(C.prefs.MY_DETAILS_ACCOUNT_NUMBER, null);
            authentications.add(auth);

            auth = new AuthFieldValue();
            auth.key = LoginFieldType.CALLER;
            auth.value = prefs.getString(C.prefs.MY_DETAILS_NAME, null);
            authentications.add(auth);
        }

        public AccountLoginMethod(Runnable uiRunnable) {
            this.uiRunnable = uiRunnable;
        }

        /**
         * loginFailedCallback runs after a failure is shown to the user. The one-argument form
         * leaves it null, so a failure then simply ends.
         */
        public AccountLoginMethod(Runnable uiRunnable, Runnable loginFailedCallback) {
            this(uiRunnable);
            this.loginFailedCallback = loginFailedCallback;
        }

        public WsResult<Runnable> call() {
            // A saved PIN is added as a PIN field. pinAuth keeps a reference to that entry so a
            // rejected PIN can later be removed from the list.
            if (StringUtils.isNotEmpty(prefs.getString(C.prefs.MY_DETAILS_ACCOUNT_PIN, null))) {
                pinAuth = new AuthFieldValue();
                pinAuth.key = LoginFieldType.PIN;
                pinAuth.value = prefs.getString(C.prefs.MY_DETAILS_ACCOUNT_PIN, null);
                authentications.add(pinAuth);
            }
            final CustomerAccountLoginAction action = new CustomerAccountLoginAction(context.deviceInfo, authentications);
            // Called on the loginAndRun background thread. The network and server error flags are
            // then read from the action object, not from the response.
            final LoginResponse loginResponse = delegator.executeAction(action);
            WsResult<Runnable> result = new WsResult<Runnable>();
            result.networkProblems = action.networkProblems;
            result.serverError = action.serverError;
            // A null response leaves result.result null, so only the copied flags describe the
            // outcome. Status OK also leaves it null, and loginAndRun then runs the success
            // Runnable.
            if (loginResponse != null) {
                if (loginResponse.status != ResponseStatus.OK) {
                    // Everything below runs later, on the UI thread from onPostExecute, because it
                    // shows toasts and dialogs.
                    result.result = new Runnable() {
                        public void run() {
                            if (loginResponse.status == ResponseStatus.SMARTPHONE_VALIDATION_FAILED) {
                                Toast.makeText(activity, R.string.main_login_bannedDeviceMsg, Toast.LENGTH_LONG).show();
                                if (loginFailedCallback != null) {
                                    loginFailedCallback.run();
                                }
                            } else if (loginResponse.status == ResponseStatus.ACCOUNT_ON_HOLD) {
                                // A server-supplied message gets a non-cancelable dialog titled
                                // with the account number. Otherwise a toast formats the account
                                // number into the local message.
                                if (StringUtils.isNotEmpty(loginResponse.errorMessage)) {
                                    TaxidroidBuilder dialogBuilder = new TaxidroidBuilder(activity);
                                    dialogBuilder.setTitle(String.format(activity.getString(R.string.registration_accountOnHoldDialogHeader), prefs.getString(C.prefs.MY_DETAILS_ACCOUNT_NUMBER, null)))
                                            .setMessage(loginResponse.errorMessage)
                                            .setPositiveButton(R.string.registration_accountOnHoldDialog_okButton, null)
                                            .setCancelable(false).create().show();
                                } else {
                                    Toast.makeText(activity, activity
                                            .getString(R.string.main_login_accountOnHoldMsg, prefs.getString(C.prefs.MY_DETAILS_ACCOUNT_NUMBER, null)),
                                            Toast.LENGTH_LONG).show();
                                }
                                if (loginFailedCallback != null) {
                                    loginFailedCallback.run();
                                }
                            } else if (loginResponse.status == ResponseStatus.PIN_ON_HOLD) {
                                Toast.makeText(activity, activity
                                        .getString(R.string.main_login_pinOnHoldMsg, prefs.getString(C.prefs.MY_DETAILS_ACCOUNT_PIN, null)),
                                        Toast.LENGTH_LONG).show();
                                if (loginFailedCallback != null) {
                                    loginFailedCallback.run();
                                }
                            } else {
                                // For any other non-OK status the returned login fields decide the
                                // outcome. The first field marked not valid shows its message and
                                // ends run. A valid field whose key was not sent means the server
                                // wants that input. isNotTrue treats a null valid as invalid.
                                for (LoginField field : loginResponse.loginFields) {
                                    if (BooleanUtils.isNotTrue(field.valid)) {
                                        if (field.key == LoginFieldType.ACCOUNT) {
                                            Toast.makeText(activity, R.string.main_accountLogin_invalidAccountNumberMsg, Toast.LENGTH_LONG).show();
                                        }

                                        if (field.key == LoginFieldType.ACCOUNT_PASSWORD) {
                                            Toast.makeText(activity, R.string.main_accountLogin_invalidAccountPasswordMsg, Toast.LENGTH_LONG).show();
                                        }

                                        if (field.key == LoginFieldType.PIN) {
                                            Toast.makeText(activity, String.format(activity.getString(R.string.main_accountLogin_invalidPinMsg), field.label), Toast.LENGTH_LONG).show();
                                            // The rejected PIN is dropped from the list and
                                            // blanked in prefs, so a later call neither sends it
                                            // nor reloads it.
                                            authentications.remove(pinAuth);
                                            prefs.edit().putString(C.prefs.MY_DETAILS_ACCOUNT_PIN, "").commit();
                                        }

                                        if (field.key == LoginFieldType.CALLER) {
                                            Toast.makeText(activity, String.format(activity.getString(R.string.main_accountLogin_invalidCallerMsg), field.label), Toast.LENGTH_LONG).show();
                                        }
                                        if (loginFailedCallback != null) {
                                            loginFailedCallback.run();
                                        }
                                        // Returns from run, so only the first invalid field is
                                        // reported, and the failure callback runs once.
                                        return;
                                    } else {
                                        // Checks whether this field's key was among the values
                                        // sent. The keys are enum constants, so == compares them.
                                        boolean in = false;
                                        for (AuthFieldValue auth : authentications) {
                                            if (field.key == auth.key) {
                                                in = true;
                                                break;
                                            }
                                        }
                                        if (!in) {
                                            if (field.key == LoginFieldType.ACCOUNT) {
                                                // The initializer always adds an ACCOUNT entry, so
                                                // this branch needs that entry to have been removed.
                                                // It throws inside run on the UI thread, outside the
                                                // background try/catch.
                                                throw new IllegalStateException("there in no account number in authentications");
                                            }
                                            if (field.key == LoginFieldType.PIN) {
                                                // Prompts for the PIN the server asked for;
                                                // field.label is formatted into the title and
                                                // messages.
                                                LinearLayout loginLinearLayout = (LinearLayout) View.inflate(activity, R.layout.account_login_pin, null);
                                                final EditText pinEdit = (EditText) loginLinearLayout.findViewById(R.id.main_accountLogin_enterPinEdit);
                                                TaxidroidBuilder dialogBuilder = new TaxidroidBuilder(activity);
                                                dialogBuilder.setTitle(String.format(activity.getString(R.string.main_accountLogin_enterPinHeader), field.label)).setView(loginLinearLayout)
                                                        .setPositiveButton(R.string.main_accountLogin_enterPinContinie,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface arg0, int arg1) {
                                                                        String password = pinEdit.getText().toString().trim();
                                                                        // The input is trimmed, so whitespace alone counts
                                                                        // as empty; the attempt then ends with the failure
                                                                        // callback.
                                                                        if (password.length() == 0) {
                                                                            Toast.makeText(activity, String.format(activity.getString(R.string.main_accountLogin_emptyPinMsg), field.label), Toast.LENGTH_LONG).show();
                                                                            if (loginFailedCallback != null) {
                                                                                loginFailedCallback.run();
                                                                            }
                                                                        } else {
                                                                            // Adds the entered PIN and runs this same object
                                                                            // again, so the retry sends account, caller and PIN.
                                                                            pinAuth = new AuthFieldValue();
                                                                            pinAuth.key = LoginFieldType.PIN;
                                                                            pinAuth.value = password;
                                                                            authentications.add(pinAuth);
                                                                            loginAndRun(AccountLoginMethod.this, uiRunnable);
                                                                        }
                                                                    }
                                                                }).setNegativeButton(R.string.main_accountLogin_enterPinCancel, new DialogInterface.OnClickListener() {

                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (loginFailedCallback != null) {
                                                                    loginFailedCallback.run();
                                                                }
                                                            }
                                                        }
                                                        ).setCancelable(false);
                                                final AlertDialog dialog = dialogBuilder.create();
                                                // Asks for the soft keyboard, on the dialog's own
                                                // window, once the PIN box gains focus.
                                                pinEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                                                    public void onFocusChange(View view, boolean hasFocus) {
                                                        if (hasFocus) {
                                                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                                        }
                                                    }
                                                });
                                                dialog.show();
                                                // Stops after the first requested PIN. Missing
                                                // fields of any other key fall through, and the loop
                                                // goes on.
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    };
                }
            }
            return result;
        }
    }

    /**
     * Shared first step of card and cash login. It checks the saved email with the server and
     * then, within the same background call, reports the status, offers the unregistered-user
     * dialog, or calls the subclass's simple or registered strategy.
     */
    public abstract class BasePublicLoginMethod implements Callable<WsResult<Runnable>> {

        protected Runnable uiRunnable;

        protected Runnable loginFailedCallback;

        /**
         * Set to true by the constructor. When false, an unregistered or inactive user goes
         * straight to the simple login instead of seeing the dialog.
         */
        private boolean showNotRegistredNotification;

        public BasePublicLoginMethod(Runnable uiRunnable) {
            this.uiRunnable = uiRunnable;
            setShowNotRegistredNotification(true);
        }

        protected BasePublicLoginMethod(Runnable uiRunnable, Runnable loginFailedCallback) {
            this(uiRunnable);
            this.loginFailedCallback = loginFailedCallback;
        }

        public WsResult<Runnable> call() throws Exception {
            final ReceiveCheckUserExistAction checkUserExistAction = new ReceiveCheckUserExistAction(prefs
                    .getString(C.prefs.MY_DETAILS_EMAIL, null), context.deviceInfo);
            // Executed on the background thread. Its network and server error flags are copied
            // before the status is examined.
            final ResponseStatus checkUserExistStatus = delegator.executeAction(checkUserExistAction);
            WsResult<Runnable> result = new WsResult<Runnable>();
            result.networkProblems = checkUserExistAction.networkProblems;
            result.serverError = checkUserExistAction.serverError;
            // A null status returns a result that has only the error flags set.
            if (checkUserExistStatus != null) {
                if (checkUserExistStatus == ResponseStatus.SMARTPHONE_VALIDATION_FAILED) {
                    result.result = new Runnable() {
                        public void run() {
                            Toast.makeText(activity, R.string.main_login_bannedDeviceMsg, Toast.LENGTH_LONG).show();
                        }
                    };
                    // The failure callback runs right here during call, before the toast appears
                    // in onPostExecute.
                    if (loginFailedCallback != null) {
                        loginFailedCallback.run();
                    }
                } else if (checkUserExistStatus == ResponseStatus.FIELDS_VALIDATION_FAILED) {
                    result.result = new Runnable() {
                        public void run() {
                            Toast.makeText(activity, R.string.main_login_fieldsValidationFailedMsg, Toast.LENGTH_LONG).show();
                        }
                    };
                    if (loginFailedCallback != null) {
                        loginFailedCallback.run();
                    }
                } else if (checkUserExistStatus == ResponseStatus.INDIVIDUAL_ON_HOLD) {
                    result.result = new Runnable() {
                        public void run() {
                            Toast.makeText(activity, R.string.main_login_individualOnHoldMsg, Toast.LENGTH_LONG).show();
                        }
                    };
                    if (loginFailedCallback != null) {
                        loginFailedCallback.run();
                    }
                } else if (checkUserExistStatus == ResponseStatus.USER_INFO_NOT_FOUND || checkUserExistStatus == ResponseStatus.USER_NOT_ACTIVE) {
                    if (showNotRegistredNotification) {
                        result.result = new Runnable() {

                            public void run() {
                                TaxidroidBuilder dialogBuilder = new TaxidroidBuilder(activity);
                                dialogBuilder.setTitle(R.string.main_noActiveUserDialogHeader).setMessage(R.string.main_noActiveUserDialogMsg)
                                        .setPositiveButton(R.string.main_noActiveUserDialog_continueBookingButton,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface arg0, int arg1) {
                                                        // Continue booking retries through loginAndRun with
                                                        // the subclass's simple strategy, keeping the
                                                        // original success Runnable.
                                                        loginAndRun(getSimpleLoginMethod(loginFailedCallback),
                                                                BasePublicLoginMethod.this.uiRunnable);
                                                    }
                                                }).setNegativeButton(R.string.main_noActiveUserDialog_obtainPasswordButton,
                                                new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent intent = new Intent(activity, RegistrationActivity.class);
                                                        // Only an unknown email sets the send-code extra; an
                                                        // inactive user opens registration without it.
                                                        if (checkUserExistStatus == ResponseStatus.USER_INFO_NOT_FOUND) {
                                                            intent.putExtra(C.extras.REGISTRATION_SEND_CODE, true);
                                                        }
                                                        activity.startActivity(intent);
                                                        if (loginFailedCallback != null) {
                                                            loginFailedCallback.run();
                                                        }
                                                    }
                                                }).create().show();
                            }

                        };
                    } else {
                        // Without the dialog, the simple login runs at once in this same
                        // background call. Its result, error flags included, replaces the one
                        // built here.
                        result = getSimpleLoginMethod(loginFailedCallback).call();
                    }
                } else if (checkUserExistStatus == ResponseStatus.USER_ALREADY_EXISTS || checkUserExistStatus == ResponseStatus.RECOVERING_IN_PROGRESS) {
                    // A known user, or one recovering a password, goes to the registered-user
                    // login within the same background call, and that result replaces this one.
                    result = getRegisteredLoginMethod(loginFailedCallback).call();
                } else {
                    // Any other status, OK included, is unexpected here. loginAndRun reports it
                    // as a server error.
                    throw new IllegalStateException("can't handle CheckUserExistResponse status: " + checkUserExistStatus);
                }
            }
            return result;
        }

        /**
         * Returns the strategy used when the email is not registered or not active; the argument
         * is the failure callback to pass on.
         */
        protected abstract Callable<WsResult<Runnable>> getSimpleLoginMethod(Runnable loginFailedCallback);

        /**
         * Returns the strategy used for an existing user; the argument is the failure callback to
         * pass on.
         */
        protected abstract Callable<WsResult<Runnable>> getRegisteredLoginMethod(Runnable loginFailedCallback);

        public boolean isShowNotRegistredNotification() {
            return showNotRegistredNotification;
        }

        public void setShowNotRegistredNotification(boolean showNotRegistredNotification) {
            this.showNotRegistredNotification = showNotRegistredNotification;
        }
    }

    /**
     * Logs a registered card or cash user in with email and password. With no saved password it
     * makes no request and returns a Runnable that prompts for one. The entered password is kept
     * in this object, not in prefs, and loginAndRun reruns the same object.
     */
    protected abstract class BaseRegistredUserLoginMethod implements Callable<WsResult<Runnable>> {

        protected Runnable uiRunnable;

        protected String password;

        protected Runnable loginFailedCallback;

        protected BaseRegistredUserLoginMethod(Runnable uiRunnable) {
            this.uiRunnable = uiRunnable;

            // Read once at construction with an empty default, so a missing pref leads to the
            // prompt path.
            password = prefs.getString(C.prefs.MY_DETAILS_USER_PASSWORD, "");
        }

        protected BaseRegistredUserLoginMethod(Runnable uiRunnable, Runnable loginFailedCallback) {
            this(uiRunnable);
            this.loginFailedCallback = loginFailedCallback;
        }

        public WsResult<Runnable> call() {
            WsResult<Runnable> result = new WsResult<Runnable>();
            // isEmpty covers both the empty default and a stored empty string.
            if (StringUtils.isEmpty(password)) {
                result.result = new Runnable() {

                    public void run() {
                        LinearLayout loginLinearLayout = (LinearLayout) View.inflate(activity, R.layout.cash_user_login_password, null);
                        final EditText passwordEdit = (EditText) loginLinearLayout.findViewById(R.id.main_cashUserLogin_enterPasswordEdit);
                        TaxidroidBuilder dialogBuilder = new TaxidroidBuilder(activity);
                        dialogBuilder.setTitle(R.string.main_cashUserLogin_enterPasswordHeader).setView(loginLinearLayout)
                                .setPositiveButton(R.string.main_cashUserLogin_enterPasswordContinie,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                String password = passwordEdit.getText().toString().trim();
                                                // A blank or whitespace-only entry shows a toast
                                                // and, unlike the PIN prompt, does not run the
                                                // failure callback.
                                                if (password.length() == 0) {
                                                    Toast.makeText(activity, R.string.main_cashUserLogin_emptyPasswordMsg, Toast.LENGTH_LONG).show();
                                                } else {
                                                    // Stored in the field so that the rerun's call takes
                                                    // the request branch below.
                                                    BaseRegistredUserLoginMethod.this.password = password;
                                                    loginAndRun(BaseRegistredUserLoginMethod.this, uiRunnable);
                                                }
                                            }
                                        }).setNegativeButton(R.string.main_cashUserLogin_enterPasswordCancel, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        if (loginFailedCallback != null) {
                                            loginFailedCallback.run();
                                        }
                                    }
                                }
                        );
                        final AlertDialog dialog = dialogBuilder.create();
                        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                            public void onFocusChange(View view, boolean hasFocus) {
                                if (hasFocus) {
                                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                }
                            }
                        });
                        dialog.show();
                    }
                };
            } else {
                // The subclass builds the action from the saved email and this object's password.
                final ClientWsAction<ResponseStatus> action = getRegisteredLoginAction();
                ResponseStatus status = delegator.executeAction(action);
                result.networkProblems = action.networkProblems;
                result.serverError = action.serverError;
                // Statuses not listed here, OK among them, leave result.result null. Once
                // checkWsResult accepts the result, loginAndRun then runs the success Runnable.
                if (status != null) {
                    if (status == ResponseStatus.SMARTPHONE_VALIDATION_FAILED) {
                        result.result = new Runnable() {
                            public void run() {
                                Toast.makeText(activity, R.string.main_login_bannedDeviceMsg, Toast.LENGTH_LONG).show();
                            }
                        };
                        if (loginFailedCallback != null) {
                            loginFailedCallback.run();
                        }
                    } else if (status == ResponseStatus.INDIVIDUAL_ON_HOLD) {
                        result.result = new Runnable() {
                            public void run() {
                                Toast.makeText(activity, R.string.main_login_individualOnHoldMsg, Toast.LENGTH_LONG).show();
                            }
                        };
                        if (loginFailedCallback != null) {
                            loginFailedCallback.run();
                        }
                    } else if (status == ResponseStatus.CREDIT_CARDS_NOT_ALLOWED) {
                        result.result = new Runnable() {
                            public void run() {
                                Toast.makeText(activity, R.string.main_creditCardLogin_notAllowed, Toast.LENGTH_LONG).show();
                            }
                        };
                        if (loginFailedCallback != null) {
                            loginFailedCallback.run();
                        }
                    } else if (status == ResponseStatus.CASH_NOT_ALLOWED) {
                        result.result = new Runnable() {
                            public void run() {
                                Toast.makeText(activity, R.string.main_cashLogin_notAllowed, Toast.LENGTH_LONG).show();
                            }
                        };
                        if (loginFailedCallback != null) {
                            loginFailedCallback.run();
                        }
                    } else if (status == ResponseStatus.WRONG_PASSWORD) {
                        result.result = new Runnable() {
                            public void run() {
                                Toast.makeText(activity, R.string.main_cashUserLogin_wrongPasswordMsg, Toast.LENGTH_LONG).show();
                            }
                        };
                        if (loginFailedCallback != null) {
                            loginFailedCallback.run();
                        }
                    }
                }
            }
            return result;
        }

        protected abstract ClientWsAction<ResponseStatus> getRegisteredLoginAction();

    }

    /**
     * Logs a cash user in by phone, name and email without a password. Any status other than OK,
     * null included, gets a Runnable with a message: banned device, cash not allowed, or a general
     * error. It takes no failure callback.
     */
    public class SimpleCashLoginMethod implements Callable<WsResult<Runnable>> {

        public SimpleCashLoginMethod() {}

        public WsResult<Runnable> call() {
            SimpleCashUserLoginAction action = new SimpleCashUserLoginAction(context.deviceInfo, prefs
                    .getString(C.prefs.MY_DETAILS_PHONE, null), prefs.getString(C.prefs.MY_DETAILS_NAME, null), prefs.getString(C.prefs.MY_DETAILS_EMAIL, null));
            ResponseStatus status = delegator.executeAction(action);
            WsResult<Runnable> result = new WsResult<Runnable>();
            if (status == ResponseStatus.SMARTPHONE_VALIDATION_FAILED) {
                result.result = new Runnable() {

                    public void run() {
                        Toast.makeText(activity, R.string.main_login_bannedDeviceMsg, Toast.LENGTH_LONG).show();
                    }
                };
            } else if (status == ResponseStatus.CASH_NOT_ALLOWED) {
                result.result = new Runnable() {

                    public void run() {
                        Toast.makeText(activity, R.string.main_cashLogin_notAllowed, Toast.LENGTH_LONG).show();
                    }
                };
            } else if (status != ResponseStatus.OK) {
                result.result = new Runnable() {

                    public void run() {
                        Toast.makeText(activity, R.string.main_fatal_error_msg, Toast.LENGTH_LONG).show();
                    }
                };
            }
            // The flags are copied after the status checks. A null status therefore yields both
            // the action's flags and the general error Runnable.
            result.networkProblems = action.networkProblems;
            result.serverError = action.serverError;
            return result;
        }

    }

    /**
     * Cash variant of the registered login: sends the saved email and the password held by the
     * base class.
     */
    public class RegistredCashLoginMethod extends BaseRegistredUserLoginMethod {

        public RegistredCashLoginMethod(Runnable uiRunnable) {
            super(uiRunnable);
        }

        public RegistredCashLoginMethod(Runnable uiRunnable, Runnable loginFailedCallback) {
            super(uiRunnable, loginFailedCallback);
        }

        @Override
        protected ClientWsAction<ResponseStatus> getRegisteredLoginAction() {
            return new RegisteredCashUserLoginAction(context.deviceInfo, prefs
                    .getString(C.prefs.MY_DETAILS_EMAIL, null), password);
        }
    }

    /**
     * Card variant of the registered login: sends the saved email and the password held by the
     * base class.
     */
    public class RegistredCardLoginMethod extends BaseRegistredUserLoginMethod {

        public RegistredCardLoginMethod(Runnable uiRunnable) {
            super(uiRunnable);
        }

        public RegistredCardLoginMethod(Runnable uiRunnable, Runnable loginFailedCallback) {
            super(uiRunnable, loginFailedCallback);
        }

        @Override
        protected ClientWsAction<ResponseStatus> getRegisteredLoginAction() {
            return new RegisteredCardUserLoginAction(context.deviceInfo, prefs
                    .getString(C.prefs.MY_DETAILS_EMAIL, null), password);
        }
    }

    /**
     * Card counterpart of SimpleCashLoginMethod with the same inputs, where
     * CREDIT_CARDS_NOT_ALLOWED takes the place of the cash-specific status.
     */
    public class SimpleCardLoginMethod implements Callable<WsResult<Runnable>> {

        public WsResult<Runnable> call() {
            SimpleCardUserLoginAction action = new SimpleCardUserLoginAction(context.deviceInfo, prefs
                    .getString(C.prefs.MY_DETAILS_PHONE, null), prefs.getString(C.prefs.MY_DETAILS_NAME, null), prefs.getString(C.prefs.MY_DETAILS_EMAIL, null));
            ResponseStatus status = delegator.executeAction(action);
            WsResult<Runnable> result = new WsResult<Runnable>();
            if (status == ResponseStatus.SMARTPHONE_VALIDATION_FAILED) {
                result.result = new Runnable() {

                    public void run() {
                        Toast.makeText(activity, R.string.main_login_bannedDeviceMsg, Toast.LENGTH_LONG).show();
                    }
                };
            } else if (status == ResponseStatus.CREDIT_CARDS_NOT_ALLOWED) {
                result.result = new Runnable() {

                    public void run() {
                        Toast.makeText(activity, R.string.main_creditCardLogin_notAllowed, Toast.LENGTH_LONG).show();
                    }
                };
            } else if (status != ResponseStatus.OK) {
                result.result = new Runnable() {

                    public void run() {
                        Toast.makeText(activity, R.string.main_fatal_error_msg, Toast.LENGTH_LONG).show();
                    }
                };
            }
            result.networkProblems = action.networkProblems;
            result.serverError = action.serverError;
            return result;
        }
    }

    /**
     * Plugs the cash strategies into the email check. The simple strategy ignores the failure
     * callback; the registered one receives it along with this object's uiRunnable.
     */
    public class CashLoginMethod extends BasePublicLoginMethod {

        public CashLoginMethod(Runnable uiRunnable) {
            super(uiRunnable);
        }

        public CashLoginMethod(Runnable uiRunnable, Runnable loginFailedCallback) {
            super(uiRunnable, loginFailedCallback);
        }

        @Override
        protected Callable<WsResult<Runnable>> getSimpleLoginMethod(Runnable loginFailedCallback) {
            return new SimpleCashLoginMethod();
        }

        @Override
        protected Callable<WsResult<Runnable>> getRegisteredLoginMethod(Runnable loginFailedCallback) {
            return new RegistredCashLoginMethod(uiRunnable, loginFailedCallback);
        }

    }

    /**
     * Plugs the card strategies into the email check. The simple strategy ignores the failure
     * callback; the registered one receives it along with this object's uiRunnable.
     */
    public class CreditCardLoginMethod extends BasePublicLoginMethod {

        public CreditCardLoginMethod(Runnable uiRunnable) {
            super(uiRunnable);
        }

        public CreditCardLoginMethod(Runnable uiRunnable, Runnable loginFailedCallback) {
            super(uiRunnable, loginFailedCallback);
        }

        @Override
        protected Callable<WsResult<Runnable>> getSimpleLoginMethod(Runnable loginFailedCallback) {
            return new SimpleCardLoginMethod();
        }

        @Override
        protected Callable<WsResult<Runnable>> getRegisteredLoginMethod(Runnable loginFailedCallback) {
            return new RegistredCardLoginMethod(uiRunnable, loginFailedCallback);
        }

    }

}
