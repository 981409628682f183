/*
 * Edits the shared current booking job in context.currentJob: the pickup (stop 0), any stops in
 * between, the dropoff (last stop), the time, the service, the passenger and the special
 * instructions. onCreate decides whether this screen creates the job, then wires the fixed
 * listeners once and draws everything with updateViews. Every edit handler changes the job and
 * then calls updateViews again. Address choices go to picker activities with a stop index and
 * return under ADDRESS_SEARCH, and any RESULT_OK from a child screen triggers a redraw. Continue
 * checks that every stop has an address, then opens flight details for an airport pickup or calls
 * calculateJobBooking(true).
 */
package com.telsaria.taxidroid.client.activity.booking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.telsaria.taxidroid.activity.TaxidroidActivityDelegator;
import com.telsaria.taxidroid.app.ClassExtendersProvider;
import com.telsaria.taxidroid.app.TaxidroidAlertDialog;
import com.telsaria.taxidroid.app.utils.ArrayUtils;
import com.telsaria.taxidroid.app.utils.BooleanUtils;
import com.telsaria.taxidroid.app.utils.TimeProvider;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.activity.address.AddressListActivity;
import com.telsaria.taxidroid.client.activity.address.AddressMapActivity;
import com.telsaria.taxidroid.client.activity.address.AirportListActivity;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.JobService;
import com.telsaria.taxidroid.client.pojo.ShortAddress;
import com.telsaria.taxidroid.client.pojo.SpecialInstruction;
import com.telsaria.taxidroid.client.pojo.Stop;
import com.telsaria.taxidroid.widget.TaxidroidTimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

public class MakeBookingActivity extends BaseMakeBookingActivity {

    /**
     * Views are looked up by tag in the layout that onCreate sets, so they can be used only after
     * setContentView.
     */
    @InjectView(tag = "activity_header_view")
    private TextView activityHeaderView;

    @InjectView(tag = "bookingDetails_pickupBox")
    private RelativeLayout pickupBox;
    @InjectView(tag = "bookingDetails_pickupEdit")
    private TextView pickupEdit;
    @InjectView(tag = "bookingDetails_stopsLayout")
    private LinearLayout stopsLayout;
    @InjectView(tag = "bookingDetails_dropoffBox")
    private RelativeLayout dropoffBox;
    @InjectView(tag = "bookingDetails_dropoffEdit")
    private TextView dropoffEdit;
    @InjectView(tag = "bookingDetails_timeBox")
    private LinearLayout timeBox;
    @InjectView(tag = "bookingDetails_timeBoxImage")
    private ImageView timeBoxImage;
    @InjectView(tag = "bookingDetails_timeEdit")
    private TextView timeEdit;
    @InjectView(tag = "bookingDetails_serviceBox")
    private LinearLayout serviceBox;
    @InjectView(tag = "bookingDetails_serviceEdit")
    protected TextView serviceEdit;
    @InjectView(tag = "bookingDetails_passengerBox")
    private LinearLayout passengerBox;
    @InjectView(tag = "bookingDetails_passengerEdit")
    private TextView passengerEdit;
    @InjectView(tag = "bookingDetails_instructionsBox")
    private LinearLayout instructionsBox;
    @InjectView(tag = "bookingDetails_instructionsListBox")
    private LinearLayout instructionsListBox;

    @InjectView(tag = "bookingDetails_addStopButton")
    protected ImageButton addStopButton;
    @InjectView(tag = "bookingDetails_continueButton")
    private Button continueButton;

    /**
     * Used to inflate the special instruction rows and the time picker dialog body.
     */
    @Inject
    protected LayoutInflater inflater;
    /**
     * Maps a screen class to the class that is actually launched, for passenger details, flight
     * details and the airport list.
     */
    @Inject
    private ClassExtendersProvider extendersProvider;

    /**
     * True when this screen made the job. It then clears context.currentJob on destroy and routes
     * back presses through the discard confirmation.
     */
    private boolean jobCreator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.make_booking);
        activityHeaderView.setText(R.string.bookingDetails_header);

        // For example, a null or zero-length availableReferences makes this screen the creator, so
        // initJob must build context.currentJob before initListeners and updateViews read it.
        jobCreator = context.availableReferences == null || context.availableReferences.length <= 0;
        if (jobCreator)
            initJob();
        initListeners();
        updateViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only a job made here is dropped; a job passed in stays in the context for the caller.
        if (jobCreator) {
            context.currentJob = null;
        }
    }

    /**
     * Rebuilds every view from context.currentJob and is safe to call repeatedly. It needs at
     * least one stop, a non-null contact and a non-empty availableServices. With a single stop,
     * the pickup and the dropoff are the same Stop.
     */
    protected void updateViews() {
        final Job job = context.currentJob;
        final List<Stop> stops = context.currentJob.stops;

        Stop pickup = stops.get(0);
        if (pickup.address != null) {
            pickupEdit.setText(pickup.address.getAddress());
        }

        // Clears old rows so redraws don't duplicate them; the loop then draws indexes 1 to
        // size-2, for example rows 1 and 2 for 4 stops and no rows for 2 stops.
        stopsLayout.removeAllViews();
        for (int i = 1; i < (stops.size() - 1); i++) {
            // When at least one stop lies in between, the dropoff is first reset to the gray hint;
            // it turns black below only if the dropoff has an address.
            dropoffEdit.setText(R.string.bookingDetails_dropoffHint);
            dropoffEdit.setTextColor(getResources().getColor(R.color.gray));

            final Stop stop = stops.get(i);

            final LinearLayout stopLayout = (LinearLayout) View.inflate(this, R.layout.make_booking_stop, null);

            final TextView stopView = ((TextView) stopLayout.findViewById(R.id.bookingDetails_stopView));
            // The label uses the list index, so the first stop in between is numbered 1.
            stopView.setText(String.format(getString(R.string.bookingDetails_stop), i));
            if (stop.address != null) {
                ((TextView) stopLayout.findViewById(R.id.bookingDetails_stopEdit))
                        .setText(stop.address.formattedAddress);
            }

            ((ImageButton) stopLayout.findViewById(R.id.bookingDetails_deleteStopButton))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes this Stop object and redraws, so the later stops shift down
                            // one index and their rows are rebuilt with the new indexes.
                            context.currentJob.stops.remove(stop);
                            updateViews();
                        }
                    });

            // The index is fixed when the row is drawn; it stays correct because every add or
            // remove redraws and rebinds the rows.
            final int stopIndex = i;
            ((RelativeLayout) stopLayout.findViewById(R.id.bookingDetails_stopBox))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAddressMethodPopup(stopIndex, false);
                        }
                    });

            stopsLayout.addView(stopLayout);
        }

        Stop dropoff = stops.get(stops.size() - 1);
        if (dropoff.address != null) {
            dropoffEdit.setText(dropoff.address.getAddress());
            dropoffEdit.setTextColor(getResources().getColor(R.color.black));
        }

        // An airport pickup disables the time box and hides its icon, showing the flight details
        // text instead of a time.
        if (pickup.address != null
                && BooleanUtils.isTrue(pickup.address.airport)) {
            timeBox.setEnabled(false);
            timeEdit.setEnabled(false);
            timeBoxImage.setVisibility(View.INVISIBLE);
            timeEdit.setText(R.string.bookingDetails_timeFlightDetails);
        } else {
            timeBox.setEnabled(true);
            timeEdit.setEnabled(true);
            timeBoxImage.setVisibility(View.VISIBLE);

            if (BooleanUtils.isTrue(job.asap)) {
                timeEdit.setText(R.string.bookingDetails_timeAsap);
            } else {
                // A scheduled job shows job.date in the resource date pattern.
                timeEdit.setText(new SimpleDateFormat(getString(R.string.bookingDetails_timeFormat))
                        .format(job.date));
            }
        }

        if (ArrayUtils.isEmpty(context.availableServices))
            throw new IllegalStateException("there is no available service. can't work like this");

        // Defaults to the first service and also stores it in the job, so later redraws and the
        // instructions check below see a non-null service.
        if (job.service == null) {
            serviceEdit.setText(context.availableServices[0].description);
            context.currentJob.service = context.availableServices[0];
        } else {
            serviceEdit.setText(job.service.description);
        }

        passengerEdit.setText(job.contact.name);
        // The listener is replaced on each redraw; the passenger screen answers on request code 0,
        // and onActivityResult redraws on RESULT_OK.
        passengerBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MakeBookingActivity.this, extendersProvider.get(PassengerDetailsActivity.class));
                startActivityForResult(intent, 0);
            }
        });

        // Instructions are keyed by service id; the box is hidden when the current service has no
        // entry.
        if (context.availableInstructions == null || !context.availableInstructions.containsKey(job.service.id)) {
           instructionsBox.setVisibility(View.GONE);
        } else {
            instructionsBox.setVisibility(View.VISIBLE);
            if (ArrayUtils.isNotEmpty(job.instructions)) {
                instructionsListBox.setVisibility(View.VISIBLE);
                instructionsListBox.removeAllViews();
                for (SpecialInstruction instruction : job.instructions) {
                    TextView view = (TextView) inflater.inflate(R.layout.make_booking_special_instruction, null);
                    // A row shows the field name alone when the value is null, otherwise the name
                    // and value in the resource format.
                    view.setText(instruction.value == null ? instruction.field.name : getString(R.string.bookingDetails_instructionFormat, instruction.field.name, instruction.value) );
                    instructionsListBox.addView(view);
                }
            } else
                instructionsListBox.setVisibility(View.GONE);
        }

    }

    /**
     * Set once from onCreate; the captured job and stops list are the ones current at that time.
     */
    protected void initListeners() {
        final Job job = context.currentJob;
        final List<Stop> stops = context.currentJob.stops;

        pickupBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddressMethodPopup(0, true);
            }
        });

        dropoffBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dropoff index is computed at click time, so it follows stops added or
                // removed since.
                openAddressMethodPopup(job.stops.size() - 1, false);
            }
        });

        timeBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // time selection dialog
                showDialog(C.dialogs.SET_TIME);
            }
        });

        addStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The limit counts every stop, including pickup and dropoff. The new empty Stop is
                // appended, so it becomes the dropoff and the old dropoff becomes a stop in
                // between: for example, [A, B] becomes [A, B, empty], with B shown as stop 1.
                if (stops.size() < getResources().getInteger(R.integer.stopsLimit)) {
                    Stop stop = new Stop();
                    job.stops.add(stop);
                    updateViews();
                } else {
                   // stops limit reached dialog
                   showDialog(C.dialogs.STOPS_LIMIT_REACHED);
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (checkRequiredFields()) {
                    continueJobBooking();
                }
            }
        });

        serviceBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // service list dialog
                showDialog(C.dialogs.SELECT_SERVICE);
            }
        });

        instructionsBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launched directly rather than through extendersProvider; its RESULT_OK leads to
                // a redraw.
                startActivityForResult(new Intent(MakeBookingActivity.this, SpecialInstructionsActivity.class), 0);
            }
        });
    }

    /**
     * Stops at the first stop without an address and shows one toast; an empty stops list counts
     * as valid.
     */
    private boolean checkRequiredFields() {
        boolean valid = true;
        Job job = context.currentJob;
        for (Stop stop : job.stops) {
            if (stop.address == null) {
                Toast.makeText(this,
                        R.string.makeBooking_selectStopAddressesMsg, Toast.LENGTH_LONG).show();
                valid = false;
                break;
            }
        }
        return valid;
    }

    @Override
    public void onBackPressed() {
        if (jobCreator) {
            // A job made here is left only through the discard confirmation; an existing job
            // simply closes.
            showDialog(C.dialogs.JOB_DISCARD_CONFIRM);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == C.requests.ADDRESS_SEARCH && resultCode == RESULT_OK) {
            ShortAddress address = (ShortAddress)data.getExtras().get(C.extras.SELECTED_ADDRESS);
            // Both extras come back from the picker that openAddressMethodPopup started; a missing
            // index reads as 0, the pickup.
            int stopIndex = data.getExtras().getInt(C.extras.ADDRESS_SEARCH_STOP_INDEX);

            Stop stop = context.currentJob.stops.get(stopIndex);
            stop.address = address;
            // A non-airport address clears every flight field, so the stop keeps no flight data
            // from an earlier airport choice.
            if (BooleanUtils.isNotTrue(address.airport)) {
                stop.flightNumber = null;
                stop.arrivalFrom = null;
                stop.arrivalTime = null;
                stop.airline = null;
                stop.landed = null;
            }
        }
        // Any child screen returning RESULT_OK, not only address search, triggers a redraw.
        if (resultCode == RESULT_OK) {
            updateViews();
        }
    }

    /**
     * Runs only after checkRequiredFields, so the pickup address is already set here.
     */
    private void continueJobBooking() {
        Stop pickup = context.currentJob.stops.get(0);
        if (pickup.address != null
                && BooleanUtils.isTrue(pickup.address.airport)) {
            startActivity(new Intent(this, extendersProvider.get(FlightDetailsActivity.class)));
        } else {
            calculateJobBooking(true);
        }
    }

    /**
     * Offers three ways to choose an address, each returned as ADDRESS_SEARCH with the stop index.
     * The pickup is flagged as pickup, stops in between as en route, and the dropoff carries
     * neither flag.
     */
    protected void openAddressMethodPopup(final int stopIndex, final boolean pickupType) {
        List<TaxidroidActivityDelegator.PopupMenuItem> items = new ArrayList<TaxidroidActivityDelegator.PopupMenuItem>();
        items.add(new TaxidroidActivityDelegator.PopupMenuItem(getString(R.string.makeBooking_addressMethod_addressList), new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MakeBookingActivity.this, AddressListActivity.class);
                intent.putExtra(C.extras.ADDRESS_SEARCH_STOP_INDEX, stopIndex);
                if (pickupType) {
                    intent.putExtra(C.extras.ADDRESS_SEARCH_PICKUP_TYPE, true);
                } else {
                    // For a dropoff or a stop in between, only indexes before the last are flagged
                    // en route; for 4 stops, indexes 1 and 2 are flagged and 3 is not.
                    if (stopIndex != (context.currentJob.stops.size() - 1)) {
                        intent.putExtra(C.extras.ADDRESS_SEARCH_ENROUTE_TYPE, true);
                    }
                }
                startActivityForResult(intent, C.requests.ADDRESS_SEARCH);
            }
        }));
        items.add(new TaxidroidActivityDelegator.PopupMenuItem(getString(
                R.string.makeBooking_addressMethod_selectOnMap), new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MakeBookingActivity.this, AddressMapActivity.class);
                // Every non-pickup index, including stops in between, gets the dropoff pin.
                if (pickupType)
                    intent.putExtra(C.extras.LOCATION_MARKER_DRAWABLE_RES_ID, R.drawable.select_address_pin_pickup);
                else
                    intent.putExtra(C.extras.LOCATION_MARKER_DRAWABLE_RES_ID, R.drawable.select_address_pin_dropoff);
                intent.putExtra(C.extras.ADDRESS_SEARCH_STOP_INDEX, stopIndex);
                intent.putExtra(C.extras.CENTERING_MARKER, true);
                if (pickupType)
                    intent.putExtra(C.extras.ADDRESS_SEARCH_PICKUP_TYPE, true);
                // naming button
                if (pickupType) {
                    intent.putExtra(C.extras.ADDRESS_SEARCH_BUTTON_NAME, getString(R.string.selectAddressOnMap_pickupSelectButtin));
                } else if (stopIndex == (context.currentJob.stops.size() - 1))  {
                    intent.putExtra(C.extras.ADDRESS_SEARCH_BUTTON_NAME, getString(R.string.selectAddressOnMap_dropoffSelectButtin));
                }
                startActivityForResult(intent, C.requests.ADDRESS_SEARCH);
            }
        }));
        items.add(new TaxidroidActivityDelegator.PopupMenuItem(getString(
                R.string.makeBooking_addressMethod_airportList), new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MakeBookingActivity.this, extendersProvider.get(AirportListActivity.class));
                intent.putExtra(C.extras.ADDRESS_SEARCH_STOP_INDEX, stopIndex);
                if (pickupType) {
                    intent.putExtra(C.extras.ADDRESS_SEARCH_PICKUP_TYPE, true);
                } else {
                    if (stopIndex != (context.currentJob.stops.size() - 1)) {
                        intent.putExtra(C.extras.ADDRESS_SEARCH_ENROUTE_TYPE, true);
                    }
                }
                startActivityForResult(intent, C.requests.ADDRESS_SEARCH);
            }
        }));
        // Each menu item runs its Runnable when chosen, and each one starts its picker for
        // ADDRESS_SEARCH.
        delegator.showPopupMenu(getString(R.string.makeBooking_addressMethodPopupTitle), items);
    }

    /**
     * Dialogs opened with showDialog are built here once per id and then reused by the activity,
     * so the captured job and the picker's starting time come from the first time each dialog
     * opens.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        final Job job = context.currentJob;
        Dialog result;

        switch (id) {
            case C.dialogs.SELECT_SERVICE: // service list
                final JobService[] services = context.availableServices;
                // Descriptions keep the order of services, so a checked list position maps
                // straight back to services[position].
                String[] serviceDiscription = new String[services.length];
                for(int i = 0; i < serviceDiscription.length; i++)
                    serviceDiscription[i] = services[i].description;

                TaxidroidAlertDialog.TaxidroidBuilder builder = new TaxidroidAlertDialog.TaxidroidBuilder(this);
                builder.setTitle(R.string.makeBooking_serviceSpinnerHeader)
                        .setSingleChoiceItems(serviceDiscription, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog dlg = (AlertDialog) dialog;
                                // The checked row is read from the list itself, and the handler
                                // acts only when a row is checked.
                                int position = dlg.getListView().getCheckedItemPosition();
                                if (position != AdapterView.INVALID_POSITION) {
                                    job.service = services[position];
                                    serviceEdit.setText(job.service.description);

                                    // Instructions belong to a service id, so choosing a service
                                    // drops the old ones before the redraw.
                                    context.currentJob.instructions = null;

                                    dialog.dismiss();
                                    updateViews();
                                }
                            }
                        });
                result = builder.create();
                break;

            case C.dialogs.SET_TIME: // time selection
                View selectTimeView = inflater.inflate(R.layout.set_time, null, false);
                final TaxidroidTimePicker timePicker = (TaxidroidTimePicker) selectTimeView.findViewById(R.id.taxidroidTimePicker);

                // The picker starts at the job's date, or at the current time when the job has
                // none, such as an ASAP job.
                Date date = context.currentJob.date;
                if (date == null) {
                    date = TimeProvider.getDate();
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                timePicker.setCurrentDateAndTime(calendar);

                builder = new TaxidroidAlertDialog.TaxidroidBuilder(this);
                builder.setTitle(R.string.setTime_header)
                        .setView(selectTimeView)
                        .setPositiveButton(R.string.setTime_asapButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                context.currentJob.asap = true;
                                context.currentJob.date = null;

                                dialog.dismiss();
                                updateViews();
                            }
                        })
                        .setNegativeButton(R.string.setTime_set, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                context.currentJob.asap = false;
                                Calendar calendar = Calendar.getInstance();
                                // The day comes from the picker's date, and the hour and minute
                                // are then set from the picker separately.
                                calendar.setTime(timePicker.getDate());
                                calendar.set(Calendar.MINUTE, timePicker.getMinutes());
                                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                                context.currentJob.date = calendar.getTime();

                                // times less than five minutes ahead fall back to asap
                                Date now = TimeProvider.getDate();
                                // Worked example: at 10:00 the threshold is 10:05, so 10:03
                                // becomes ASAP, while 10:05 itself is not before it and stays
                                // scheduled.
                                now.setMinutes(now.getMinutes() + 5);
                                if (context.currentJob.date.before(now)) {
                                    context.currentJob.date = null;
                                    context.currentJob.asap = true;
                                }

                                dialog.dismiss();
                                updateViews();
                            }
                        });
                result = builder.create();
                break;

            case C.dialogs.STOPS_LIMIT_REACHED: // stops limit reached
                 // Not cancelable, so only the OK button closes it.
                 result = new TaxidroidAlertDialog.TaxidroidBuilder(this)
                        .setMessage(R.string.makeBooking_stopsLimitReachedMsg)
                        .setPositiveButton(R.string.makeBooking_stopsLimitReached_okButton, null)
                        .setCancelable(false)
                        .create();
                break;

            default:
                // Other ids, including the JOB_DISCARD_CONFIRM shown on back press, are built by
                // the superclass.
                result = super.onCreateDialog(id, args);
        }

        return result;
    }
}
