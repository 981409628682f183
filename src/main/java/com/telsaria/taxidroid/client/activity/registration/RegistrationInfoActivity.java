/*
 * Shows a registration info screen whose only action requests a new activation code. It opens
 * RegistrationActivity with REGISTRATION_SEND_CODE set, which makes that screen send the code at
 * once, and then finishes itself so Back does not return here.
 */
package com.telsaria.taxidroid.client.activity.registration;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.telsaria.taxidroid.activity.TaxidroidActivity;
import com.telsaria.taxidroid.app.utils.StringUtils;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.app.C;

import roboguice.inject.InjectView;

public class RegistrationInfoActivity extends TaxidroidActivity {

	@Inject
	private SharedPreferences prefs;

	@InjectView(tag = "activity_header_view")
	private TextView activityHeaderView;

	@InjectView(tag = "registrationInfo_getNewCodeButton")
	private Button getNewCodeButton;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_info);
		initListeners();
		initViews();
	}

	/**
	 * Same booking cleanup as RegistrationActivity: the flag is cleared whenever booking is on and
	 * no account number is stored.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (prefs.getBoolean(C.prefs.MY_DETAILS_ACCOUNT_BOOKING, false) && StringUtils.isEmpty(prefs.getString(C.prefs.MY_DETAILS_ACCOUNT_NUMBER, null))) {
			prefs.edit().putBoolean(C.prefs.MY_DETAILS_ACCOUNT_BOOKING, false).commit();
		}
	}

	protected void initListeners() {
		getNewCodeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				getNewActivationCode();
			}
		});
	}

	private void initViews() {
		activityHeaderView.setText(R.string.registrationInfo_header);
	}

	/**
	 * RegistrationActivity checks only that this extra is present, so the true value matters only
	 * in that it sets the extra.
	 */
	private void getNewActivationCode() {
		final Intent intent = new Intent(this, RegistrationActivity.class);
		intent.putExtra(C.extras.REGISTRATION_SEND_CODE, true);
		startActivity(intent);
		finish();
	}

}
