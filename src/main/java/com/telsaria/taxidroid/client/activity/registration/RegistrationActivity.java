/*
 * Drives the code-and-password step of both registration and password recovery. onCreate reads the
 * launching intent's extras and does one of three things: requests a new activation code, requests
 * a recovery code, or prompts the user to enter a code they already have. Each server call runs in
 * an AsyncTask. Its doInBackground builds an action from stored preferences plus
 * context.deviceInfo, and its onPostExecute closes the matching progress dialog and maps the
 * ResponseStatus to a toast or a follow-up dialog. Submitting the form first validates the three
 * fields and then confirms the password. On success it fills the shared ClientContext, marks
 * registration done in preferences and opens MainActivity.
 */
package com.telsaria.taxidroid.client.activity.registration;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.telsaria.taxidroid.activity.TaxidroidActivity;
import com.telsaria.taxidroid.app.TaxidroidAlertDialog;
import com.telsaria.taxidroid.app.utils.StringUtils;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.registration.ReceiveConfirmPasswordAction;
import com.telsaria.taxidroid.client.actions.registration.ReceiveRecoveryPasswordAction;
import com.telsaria.taxidroid.client.actions.registration.SendNewRegistrationAction;
import com.telsaria.taxidroid.client.activity.MainActivity;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.enums.PaymentType;
import com.telsaria.taxidroid.client.ws.pojo.LoginResponse;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;

import roboguice.inject.InjectView;

public class RegistrationActivity extends TaxidroidActivity {

	/**
	 * Preferences holding the user's stored name, phone and email, which every request reads; a
	 * successful confirmation also writes to them.
	 */
	@Inject
	private SharedPreferences prefs;

	/**
	 * Shared client state that supplies deviceInfo to each request and receives payment types,
	 * services and settings after a successful confirmation.
	 */
	@Inject
	private ClientContext context;

	@InjectView(tag = "activity_header_view")
	private TextView activityHeaderView;

	@InjectView(tag = "registration_codeEdit")
	private EditText codeEdit;

	@InjectView(tag = "registration_passwordEdit")
	private EditText passwordEdit;

	@InjectView(tag = "registration_confirmPasswordEdit")
	private EditText confirmPasswordEdit;

	@InjectView(tag = "registration_savePasswordCheckbox")
	private CheckBox savePasswordCheckbox;

	@InjectView(tag = "resend")
	private Button resendButton;

	@InjectView(tag = "registration")
	private Button registrationButton;

	/**
	 * Listeners and views are set up before any request starts. REGISTRATION_SEND_CODE wins if
	 * both extras are present. Reset mode needs its extra both present and true; otherwise the
	 * user only gets the enter-code prompt.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		initListeners();
		initViews();

		if (getIntent().hasExtra(C.extras.REGISTRATION_SEND_CODE)) {
			sendActivationCode();
		} else if (getIntent().hasExtra(C.extras.REGISTRATION_RESET_PASSWORD_MODE) && getIntent().getExtras().getBoolean(C.extras.REGISTRATION_RESET_PASSWORD_MODE)) {
			sendRecoveryPassword();
		} else {
			showDialog(C.dialogs.ENTER_ACTIVATION_CODE);
		}
	}

	/**
	 * Runs on every start. If account booking is on but StringUtils.isEmpty reports no stored
	 * account number, the booking flag is cleared, so booking is not left on without an account
	 * number.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (prefs.getBoolean(C.prefs.MY_DETAILS_ACCOUNT_BOOKING, false) && StringUtils.isEmpty(prefs.getString(C.prefs.MY_DETAILS_ACCOUNT_NUMBER, null))) {
			prefs.edit().putBoolean(C.prefs.MY_DETAILS_ACCOUNT_BOOKING, false).commit();
		}
	}

	protected void initListeners() {
		// The fields are trimmed here only to pass them to sendConfirmPassword. validateViews
		// reads and trims them again itself, so both see the same text.
		registrationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				final String code = codeEdit.getText().toString().trim();
				final String password = passwordEdit.getText().toString().trim();
				final String confirmPassword = confirmPasswordEdit.getText().toString().trim();

				if (validateViews()) {
					sendConfirmPassword(code, password, confirmPassword);
				}
			}
		});

		// Resending chooses the request by REGISTRATION_SEND_CODE alone. Without that extra, the
		// recovery request is sent whether or not reset mode was requested.
		resendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				if (getIntent().hasExtra(C.extras.REGISTRATION_SEND_CODE)) {
					sendActivationCode();
				} else {
					sendRecoveryPassword();
				}
			}
		});
	}

	/**
	 * Requests a recovery code for the stored email. A null result, a banned device and an on-hold
	 * user each get a toast. Every other status, including ones not named here, counts as success
	 * and shows the code-sent dialog.
	 */
	private void sendRecoveryPassword() {
		showDialog(C.dialogs.RECOVERY_PASSWORD_PROGRESS);
		new AsyncTask<Void, Void, ResponseStatus>() {
			@Override
			protected ResponseStatus doInBackground(final Void... params) {

				return executeAction(new ReceiveRecoveryPasswordAction(prefs.getString(C.prefs.MY_DETAILS_EMAIL, null), context.deviceInfo));
			}

			@Override
			protected void onPostExecute(final ResponseStatus status) {
				// The progress dialog is dismissed on every path, before any outcome is shown.
				dismissDialog(C.dialogs.RECOVERY_PASSWORD_PROGRESS);
				if (status == null) {
					Toast.makeText(RegistrationActivity.this, R.string.registration_networkProblemsMsg, Toast.LENGTH_LONG).show();
				} else if (status == ResponseStatus.SMARTPHONE_VALIDATION_FAILED) {
					Toast.makeText(RegistrationActivity.this, R.string.registration_bannedDeviceMsg, Toast.LENGTH_LONG).show();
				} else if (status == ResponseStatus.INDIVIDUAL_ON_HOLD) {
					Toast.makeText(RegistrationActivity.this, R.string.registration_userOnHoldMsg, Toast.LENGTH_LONG).show();
				} else {
					showDialog(C.dialogs.SENT_ACTIVATION_CODE);
				}
			}

		}.execute(null, null);
	}

	/**
	 * Asks the server to start registration with the stored name, phone and email. Statuses map as
	 * in sendRecoveryPassword, with REGISTRATION_FAILED added; all remaining statuses show the
	 * code-sent dialog.
	 */
	private void sendActivationCode() {
		showDialog(C.dialogs.REGISTRATION_PROGRESS);
		new AsyncTask<Void, Void, ResponseStatus>() {
			@Override
			protected ResponseStatus doInBackground(final Void... params) {
				return executeAction(new SendNewRegistrationAction(prefs.getString(C.prefs.MY_DETAILS_NAME, null), prefs.getString(C.prefs.MY_DETAILS_PHONE, null), prefs
						.getString(C.prefs.MY_DETAILS_EMAIL, null), context.deviceInfo));
			}

			@Override
			protected void onPostExecute(final ResponseStatus status) {
				dismissDialog(C.dialogs.REGISTRATION_PROGRESS);
				if (status == null) {
					Toast.makeText(RegistrationActivity.this, R.string.registration_networkProblemsMsg, Toast.LENGTH_LONG).show();
				} else if (status == ResponseStatus.SMARTPHONE_VALIDATION_FAILED) {
					Toast.makeText(RegistrationActivity.this, R.string.registration_bannedDeviceMsg, Toast.LENGTH_LONG).show();
				} else if (status == ResponseStatus.INDIVIDUAL_ON_HOLD) {
					Toast.makeText(RegistrationActivity.this, R.string.registration_userOnHoldMsg, Toast.LENGTH_LONG).show();
				} else if (status == ResponseStatus.REGISTRATION_FAILED){
					Toast.makeText(RegistrationActivity.this, R.string.registration_registrationFailedMsg, Toast.LENGTH_LONG).show();
				} else {
					showDialog(C.dialogs.SENT_ACTIVATION_CODE);
				}
			}
		}.execute(null, null);
	}

	/**
	 * The header and button text depend only on whether the reset-mode extra exists, not on its
	 * boolean value. The save-password box starts checked, so the password is kept unless the user
	 * unticks it.
	 */
	private void initViews() {
		if (getIntent().hasExtra(C.extras.REGISTRATION_RESET_PASSWORD_MODE)) {
			activityHeaderView.setText(R.string.changePassword_header);
			registrationButton.setText(R.string.changePassword_changePasswordButton);
		} else {
			activityHeaderView.setText(R.string.registration_header);
			registrationButton.setText(R.string.registration_registrationButton);
		}
		savePasswordCheckbox.setChecked(true);
	}

	/**
	 * Checks the fields in a fixed order, toasts only the first problem and returns true when all
	 * checks pass. Lengths are measured after trimming: "  abc12345 " counts 8 and passes, while
	 * "abc1234" counts 7 and fails the minimum. An empty confirmation is reported before a
	 * mismatch.
	 */
	private boolean validateViews() {
		boolean result = false;
		final String code = codeEdit.getText().toString().trim();
		final String password = passwordEdit.getText().toString().trim();
		final String confirmPassword = confirmPasswordEdit.getText().toString().trim();
		if (code.length() == 0) {
			Toast.makeText(this, R.string.registration_emptyCodeMsg, Toast.LENGTH_LONG).show();
		} else if (password.length() == 0) {
			Toast.makeText(this, R.string.registration_emptyPassMsg, Toast.LENGTH_LONG).show();
		} else if (password.length() < 8) {
			Toast.makeText(this, R.string.registration_incorrectPassMsg, Toast.LENGTH_LONG).show();
		} else if (confirmPassword.length() == 0) {
			Toast.makeText(this, R.string.registration_emptyConfirmPassMsg, Toast.LENGTH_LONG).show();
		} else if (!password.equals(confirmPassword)) {
			Toast.makeText(this, R.string.registration_passwordNotMatch, Toast.LENGTH_LONG).show();
		} else {
			result = true;

		}
		return result;
	}

	/**
	 * The three strings go through execute, so params[0], params[1] and params[2] in
	 * doInBackground are code, password and confirmPassword in that order. The stored email
	 * identifies the user.
	 */
	private void sendConfirmPassword(final String code, final String password, final String confirmPassword) {
		showDialog(C.dialogs.CONFIRM_PASSWORD_PROGRESS);
		new AsyncTask<String, Void, LoginResponse>() {

			@Override
			protected LoginResponse doInBackground(final String... params) {
				return executeAction(new ReceiveConfirmPasswordAction(prefs.getString(C.prefs.MY_DETAILS_EMAIL, null), params[0], params[1], params[2], context.deviceInfo));
			}

			@Override
			protected void onPostExecute(final LoginResponse result) {
				dismissDialog(C.dialogs.CONFIRM_PASSWORD_PROGRESS);
				// Only the listed statuses produce feedback. Any other non-OK status just closes
				// the progress dialog and leaves the form as it was.
				if (result == null) {
					Toast.makeText(RegistrationActivity.this, R.string.registration_networkProblemsMsg, Toast.LENGTH_LONG).show();
				} else if (result.status == ResponseStatus.SMARTPHONE_VALIDATION_FAILED) {
					Toast.makeText(RegistrationActivity.this, R.string.registration_bannedDeviceMsg, Toast.LENGTH_LONG).show();
				} else if (result.status == ResponseStatus.WRONG_PASSWORD) {
					Toast.makeText(RegistrationActivity.this, R.string.registration_wrongPasswordMsg, Toast.LENGTH_LONG).show();
				} else if (result.status == ResponseStatus.WRONG_ACTIVATION_CODE) {
					Toast.makeText(RegistrationActivity.this, R.string.registration_wrongActivationCodeMsg, Toast.LENGTH_LONG).show();
				} else if (result.status == ResponseStatus.ACTIVATION_CODE_EXPIRED) {
					Toast.makeText(RegistrationActivity.this, R.string.registration_activationCodeExpiredMsg, Toast.LENGTH_LONG).show();
				} else if (result.status == ResponseStatus.OK) {
					// Payment types are reset to cash only, while services and settings come from
					// the response, so MainActivity starts from this state.
					context.availablePaymentTypes = new PaymentType[] { PaymentType.CASH };
					context.availableServices = result.services;
					context.settings = result.settings;
					prefs.edit().putBoolean(C.prefs.REGISTRATION_SUCCESS, true).commit();
					// The saved password is the trimmed value captured when the button was
					// pressed, not a fresh read of the field.
					if (savePasswordCheckbox.isChecked()) {
						prefs.edit().putString(C.prefs.MY_DETAILS_USER_PASSWORD, password).commit();
					}
					final Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
					// CLEAR_TOP closes the activities above an existing MainActivity in the task
					// instead of stacking a new one on top of them.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					delegator.hideKeyboard(codeEdit);
					delegator.hideKeyboard(passwordEdit);
					delegator.hideKeyboard(confirmPasswordEdit);
				}
			}
		}.execute(code, password, confirmPassword);
	}

	/**
	 * Builds each dialog the first time its id is passed to showDialog. Progress dialogs are
	 * indeterminate and not cancelable, and the two info dialogs close only through their OK
	 * button. Unknown ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(final int id, final Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case C.dialogs.REGISTRATION_PROGRESS:
			dialog = ProgressDialog.show(this, getString(R.string.registration_sendRegistrationProgressHeader), getString(R.string.registration_sendRegistrationProgressMsg), true, false);
			break;
		case C.dialogs.CONFIRM_PASSWORD_PROGRESS:
			dialog = ProgressDialog.show(this, getString(R.string.myDetails_confirmPasswordProgressHeader), getString(R.string.myDetails_confirmPasswordProgressMsg), true, false);
			break;
		case C.dialogs.SENT_ACTIVATION_CODE:
			dialog = new TaxidroidAlertDialog.TaxidroidBuilder(this)
					.setMessage(R.string.registration_sentActivationCodeMsg)
					.setPositiveButton(R.string.registration_okButton, null).setCancelable(false)
					.create();
			break;
		case C.dialogs.ENTER_ACTIVATION_CODE:
			dialog = new TaxidroidAlertDialog.TaxidroidBuilder(this)
					.setMessage(R.string.registration_enterActivationCodeMsg)
					.setPositiveButton(R.string.registration_okButton, null).setCancelable(false)
					.create();
			break;
		case C.dialogs.RECOVERY_PASSWORD_PROGRESS:
			dialog = ProgressDialog.show(this, getString(R.string.changePassword_recoveryDialogHeader), getString(R.string.changePassword_recoveryDialogMsg), true, false);
			break;
		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}

		return dialog;
	}
}
