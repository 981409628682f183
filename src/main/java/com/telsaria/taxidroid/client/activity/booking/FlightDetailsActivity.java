/*
 * Collects the flight details of the current job's first stop, which is the pickup: flight number,
 * airline, origin, arrival time and pickup delay. Text watchers write each edit straight into the
 * shared context.currentJob. updateViews copies the job back into the fields on resume and after
 * the arrival-time dialog closes. The dialog either marks the flight as landed, making the job
 * asap with no date, or keeps a future arrival time as the job date. Continue checks the required
 * fields before calling calculateJobBooking(true).
 */
package com.telsaria.taxidroid.client.activity.booking;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telsaria.taxidroid.activity.TextChangedWatcher;
import com.telsaria.taxidroid.app.TaxidroidAlertDialog;
import com.telsaria.taxidroid.app.utils.BooleanUtils;
import com.telsaria.taxidroid.app.utils.StringUtils;
import com.telsaria.taxidroid.app.utils.TimeProvider;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.Stop;
import com.telsaria.taxidroid.widget.TaxidroidTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import roboguice.inject.InjectView;

public class FlightDetailsActivity extends BaseMakeBookingActivity {

	/**
	 * RoboGuice resolves these views by tag from the layout set in onCreate, so none of them can
	 * be used before setContentView.
	 */
	@InjectView(tag = "activity_header_view") private TextView activityHeaderView;
	@InjectView(tag = "flightDetails_arrivalFrom") private TextView arrivalFromTextView;
	@InjectView(tag = "flightDetails_arrivalTime") private TextView arrivalTimeDelayTextView;
	@InjectView(tag = "flightDetails_airline") private TextView airlineTextView;
	@InjectView(tag = "flightDetails_arrivalFlightNumber") private TextView flightNumberTextView;
	@InjectView(tag = "flightDetails_arrivalFromEdit") private EditText arrivalFromEdit;
	@InjectView(tag = "flightDetails_arrivalTimeDelayEdit") private EditText arrivalTimeDelayEdit;
	@InjectView(tag = "flightDetails_flightNumberEdit") private EditText flightNumberEdit;
	@InjectView(tag = "flightDetails_airlineEdit") private EditText airlineEdit;
	@InjectView(tag = "bookingDetails_continueButton") private Button continueButton;
	@InjectView(tag = "flightDetails_timeView") private TextView timeTextView;
	@InjectView(tag = "flightDetails_setTimeBox") private RelativeLayout setTimeBox;
	@InjectView(tag = "flightDetails_airlineBox") private LinearLayout airlineBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.make_booking_flight_details);
		activityHeaderView.setText(R.string.flightDetails_header);
		// Listeners are attached only after setContentView, once the injected views exist.
		initListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the fields from the job each time the screen returns to the foreground.
		updateViews();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		switch (id) {
			// showDialog creates a managed dialog once per activity and then reuses it, so the
			// picker's start time below is only set on first display.
			case C.dialogs.SET_ARRIVAL_TIME:
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View selectTimeView = inflater.inflate(R.layout.set_time, null, false);
				final TaxidroidTimePicker timePicker = (TaxidroidTimePicker) selectTimeView.findViewById(R.id.taxidroidTimePicker);
				// The picker starts at the job's date if one is set, otherwise at the current time
				// from TimeProvider.
				Date date;
				if (context.currentJob.date != null) {
					date = context.currentJob.date;
				} else {
					date = TimeProvider.getDate();
				}
				Calendar setTime = Calendar.getInstance();
				setTime.setTime(date);
				timePicker.setCurrentDateAndTime(setTime);

				TaxidroidAlertDialog.TaxidroidBuilder builder = new TaxidroidAlertDialog.TaxidroidBuilder(this);
				builder.setTitle(R.string.flightDetails_arrivalTime_header).setView(selectTimeView)
						.setPositiveButton(R.string.flightDetails_arrivalTime_landed, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setLanded();
								dialog.dismiss();
								updateViews();
							}
						}).setNegativeButton(R.string.flightDetails_arrivalTime_set, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Takes the picker's day and then overwrites the hour and minute
								// with the picked values.
								Calendar calendar = Calendar.getInstance();
								calendar.setTime(timePicker.getDate());
								calendar.set(Calendar.MINUTE, timePicker.getMinutes());
								calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
								// Only a strictly future time is kept; picking 14:00 when it is
								// 14:30 falls through to setLanded.
								if (calendar.getTime().after(TimeProvider.getDate())) {
									context.currentJob.asap = false;
									// The same time becomes both the pickup arrival time and the
									// job date; clearing asap and setting landed to false lets
									// updateViews enable the flight fields.
									context.currentJob.stops.get(0).arrivalTime = calendar.getTime();
									context.currentJob.date = calendar.getTime();
									Stop pickup = context.currentJob.stops.get(0);
									pickup.landed = false;
								} else {
									setLanded();
								}
								dialog.dismiss();
								updateViews();
							}
						});
				dialog = builder.create();
				break;

			default:
				dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}

	protected void updateViews() {
		Job job = context.currentJob;
		Stop pickup = job.stops.get(0);
		// The airline box is hidden only when the setting is explicitly false, and nothing here
		// shows it again.
		if (BooleanUtils.isFalse(context.settings.airlineUsed)) {
			airlineBox.setVisibility(View.GONE);
		}
		// flight details
		if (pickup.flightNumber != null) {
			// setText fires the matching text watcher, which writes the trimmed value back into
			// the stop.
			flightNumberEdit.setText(pickup.flightNumber);
		}
		if (pickup.airline != null) {
			airlineEdit.setText(pickup.airline);
		}
		if (pickup.arrivalFrom != null) {
			arrivalFromEdit.setText(pickup.arrivalFrom);
		}
		// With no arrival time, the time view keeps whatever text it already shows.
		if (pickup.arrivalTime != null) {
			timeTextView.setText(new SimpleDateFormat(getString(R.string.flightDetails_arrivalTimeFormat)).format(pickup.arrivalTime));
		}
		// The default delay is the configured airport delay when it is positive, otherwise 5; a
		// setting of 0 or null gives 5.
		if (context.currentJob.delay == null) {
			context.currentJob.delay = context.settings.airportPickupTimeDelay != null && context.settings.airportPickupTimeDelay > 0
					? context.settings.airportPickupTimeDelay : 5;
		}
		// This also fires the delay watcher, which parses the same value back into the job.
		arrivalTimeDelayEdit.setText(context.currentJob.delay.toString());

		// Flight fields are editable only when landed is explicitly false; a null or true landed
		// disables them.
		if (pickup.landed != null && BooleanUtils.isFalse(pickup.landed)) {
			changeStateFlightGroupViews(true);
		} else {
			changeStateFlightGroupViews(false);
			if (BooleanUtils.isTrue(pickup.landed)) {
				timeTextView.setText(R.string.flightDetails_isLanded);
			}
		}
	}


	protected void initListeners() {
		setTimeBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialog(C.dialogs.SET_ARRIVAL_TIME);
			}
		});

		// flight details
		flightNumberEdit.addTextChangedListener(new TextChangedWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				String number = flightNumberEdit.getText().toString().trim();
				Stop pickup = context.currentJob.stops.get(0);
				// Empty or whitespace-only input is stored as null, so checkRequiredFields treats
				// the flight number as missing.
				pickup.flightNumber = number.length() > 0 ? number : null;
			}
		});
		airlineEdit.addTextChangedListener(new TextChangedWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				String airline = airlineEdit.getText().toString().trim();
				Stop pickup = context.currentJob.stops.get(0);
				pickup.airline = airline.length() > 0 ? airline : null;
			}
		});
		arrivalFromEdit.addTextChangedListener(new TextChangedWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				String from = arrivalFromEdit.getText().toString().trim();
				Stop pickup = context.currentJob.stops.get(0);
				pickup.arrivalFrom = from.length() > 0 ? from : null;
			}
		});
		arrivalTimeDelayEdit.addTextChangedListener(new TextChangedWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				String s = arrivalTimeDelayEdit.getText().toString().trim();
				// Blank input clears the delay to null, and the next updateViews fills it back in
				// with the default.
				if (StringUtils.isNotBlank(s)) {
					context.currentJob.delay = Integer.valueOf(s);
				} else {
					context.currentJob.delay = null;
				}
			}
		});
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (checkRequiredFields()) {
					calculateJobBooking(true);
				}
			}
		});
	}

	/**
	 * Checks run in order: landed still null means no arrival choice was made yet; otherwise, a
	 * flight that has not landed needs a flight number. A landed flight passes with no flight
	 * number.
	 */
	private boolean checkRequiredFields() {
		boolean result = false;
		Job job = context.currentJob;
		Stop pickup = job.stops.get(0);
		boolean isLanded = BooleanUtils.isTrue(pickup.landed);
		if (pickup.landed == null) {
			Toast.makeText(this, R.string.flightDetails_notFilledDateErrorMsg, Toast.LENGTH_LONG).show();
		} else if (!isLanded && pickup.flightNumber == null) {
			Toast.makeText(this, R.string.flightDetails_enterFlightNumberMsg, Toast.LENGTH_LONG).show();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Labels and edit fields are toggled together so the whole flight group looks uniformly
	 * enabled or disabled.
	 */
	private void changeStateFlightGroupViews(boolean enabled) {
		arrivalFromTextView.setEnabled(enabled);
		flightNumberTextView.setEnabled(enabled);
		airlineTextView.setEnabled(enabled);
		arrivalTimeDelayTextView.setEnabled(enabled);
		arrivalFromEdit.setEnabled(enabled);
		flightNumberEdit.setEnabled(enabled);
		airlineEdit.setEnabled(enabled);
		arrivalTimeDelayEdit.setEnabled(enabled);
	}

	/**
	 * Marking the flight as landed turns the job into an asap booking. It clears the job date and
	 * the pickup arrival time, and resets the delay to the same default as updateViews (for
	 * example, a null setting gives 5).
	 */
	private void setLanded() {
		context.currentJob.asap = true;
		context.currentJob.date = null;
		context.currentJob.delay = context.settings.airportPickupTimeDelay != null && context.settings.airportPickupTimeDelay > 0
				? context.settings.airportPickupTimeDelay : 5;
		Stop pickup = context.currentJob.stops.get(0);
		pickup.landed = true;
		pickup.arrivalTime = null;
	}
}
