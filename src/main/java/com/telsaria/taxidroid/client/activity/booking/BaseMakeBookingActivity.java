/*
 * Creates a fresh job in the shared ClientContext and checks it with the server before the confirm
 * screen opens. initJob must run first, because calculateJobBooking reads context.currentJob, its
 * first stop's address and context.availablePaymentTypes. calculateJobBooking either sets the
 * payment type or asks the user for it. It then shows a blocking progress dialog and runs up to
 * four web actions in a background task. That task writes the server's date, ASAP flag, delay and
 * price back onto the shared job. onPostExecute runs on the UI thread and turns the collected
 * ContinueJobResult into a toast, an alert or the start of the confirm screen.
 */
package com.telsaria.taxidroid.client.activity.booking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.inject.Inject;
import com.telsaria.taxidroid.actions.WsResult;
import com.telsaria.taxidroid.activity.TaxidroidActivity;
import com.telsaria.taxidroid.app.ClassExtendersProvider;
import com.telsaria.taxidroid.app.TaxidroidAlertDialog;
import com.telsaria.taxidroid.app.utils.ArrayUtils;
import com.telsaria.taxidroid.app.utils.BooleanUtils;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.job.CheckInstructionsAction;
import com.telsaria.taxidroid.client.actions.job.ReceiveAirportDelayAction;
import com.telsaria.taxidroid.client.actions.job.ReceiveDelayAction;
import com.telsaria.taxidroid.client.actions.job.ReceiveJobPriceAction;
import com.telsaria.taxidroid.client.actions.job.ReceivePrebookLimitAction;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.Contact;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.Price;
import com.telsaria.taxidroid.client.pojo.Stop;
import com.telsaria.taxidroid.client.pojo.enums.JobStatus;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

/**
 * Base for screens that build a booking. It seeds context.currentJob and runs the server checks
 * and the price request before ConfirmBookingActivity opens. Its progress, discard and payment
 * type dialogs are handled here; any other id goes to the superclass.
 */
public abstract class BaseMakeBookingActivity extends TaxidroidActivity {

    /**
     * Holds the shared booking state: currentJob, availablePaymentTypes and availableReferences
     * are read or written here, and the background task changes currentJob off the UI thread.
     */
    @Inject
    protected ClientContext context;
    /**
     * Resolves the concrete classes for the price action and the confirm screen, so both come from
     * the provider's mapping rather than being fixed here.
     */
    @Inject
    private ClassExtendersProvider extendersProvider;
    /**
     * Source of the saved contact details; a key with no saved value gives a null field on the new
     * contact.
     */
    @Inject
    protected SharedPreferences prefs;
    

    /**
     * Replaces any current job with a new one: a random id, status NEW, ASAP, and exactly two
     * blank stops.
     */
    protected void initJob() {
        Job job = new Job();
        job.id = UUID.randomUUID();
        job.status = JobStatus.NEW;
        job.asap = true;
        // Stop order matters: index 0 is the pickup, which calculateJobBooking reads as
        // stops.get(0), and index 1 is the drop-off.
        job.stops = new ArrayList<Stop>();
        Stop pickup = new Stop();
        job.stops.add(pickup);
        Stop dropoff = new Stop();
        job.stops.add(dropoff);
        Contact contact = new Contact();
        // Each detail is null when the user has not saved it, so the contact may be partly or
        // wholly empty.
        contact.name = prefs.getString(C.prefs.MY_DETAILS_NAME, null);
        contact.phone = prefs.getString(C.prefs.MY_DETAILS_PHONE, null);
        contact.email = prefs.getString(C.prefs.MY_DETAILS_EMAIL, null);
        job.contact = contact;
        // With no available references this step leaves references unset; otherwise Arrays.asList
        // gives a fixed-size list backed by the context's array, so adding or removing entries
        // throws UnsupportedOperationException.
        if (context.availableReferences != null) {
            job.references = Arrays.asList(context.availableReferences);
        }
        // Publishing the job here makes it the one that every later step and
        // ConfirmBookingDelegator work on.
        context.currentJob = job;
    }

    /**
     * These are managed dialogs: Android calls this once per id and reuses the dialog on later
     * showDialog calls, so the content built here reflects the state when it is first shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case C.dialogs.CREATE_JOB_PROGRESS:
                // Indeterminate and not cancelable, so the user cannot close it; only the
                // dismissDialog in onPostExecute does.
                dialog = ProgressDialog.show(BaseMakeBookingActivity.this,
                        getString(R.string.bookingDetails_createJobProgressHeader),
                        getString(R.string.bookingDetails_createJobProgressMsg), true, false);
                break;
            case C.dialogs.JOB_DISCARD_CONFIRM:
                // The No button has no listener, so it only closes the dialog; Yes finishes the
                // activity and leaves context.currentJob as it is.
                TaxidroidAlertDialog.TaxidroidBuilder builder = new TaxidroidAlertDialog.TaxidroidBuilder(BaseMakeBookingActivity.this);
                builder.setTitle(R.string.bookingDetails_discardJobConfirmHeader).setMessage(
                        R.string.bookingDetails_discardJobConfirmMsg).setNegativeButton(
                        R.string.bookingDetails_discardJobConfirmNo, null).setPositiveButton(R.string.bookingDetails_discardJobConfirmYes,
                        new DialogInterface.OnClickListener() {
					@Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                // Returns directly instead of breaking, which has the same effect as assigning the
                // dialog and reaching the final return.
                return builder.create();
            case C.dialogs.SELECT_PAYMENT_TYPE:
                // Labels are looked up by name: each key is the prefix plus the enum's toString,
                // so every available type needs a string resource with that name; getIdentifier
                // returns 0 for a missing one, and getString then throws
                // Resources.NotFoundException.
                String[] payments = new String[context.availablePaymentTypes.length];
                for (int i = 0; i < payments.length; i++) {
                    String paymentTypeResKey = C.BASE_JOB_PAYMENT_TYPE_PREFIX + context.availablePaymentTypes[i].toString();
                    int paymentTypeResId = getResources().getIdentifier(paymentTypeResKey, "string", getPackageName());
                    payments[i] = getString(paymentTypeResId);
                }
                builder = new TaxidroidAlertDialog.TaxidroidBuilder(BaseMakeBookingActivity.this);
                // Item 0 starts checked and the item listener is null, so tapping a row only moves
                // the check; nothing happens until the positive button is pressed.
                builder.setTitle(R.string.confirmBooking_confirmBookingSelectPaymentTypeHeader).
                        setSingleChoiceItems(payments, 0, null).setPositiveButton(
                        R.string.confirmBooking_confirmBookingSelectPaymentTypeYes, new DialogInterface.OnClickListener() {
					@Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The checked position indexes the same array the labels were
                                // built from, so it maps straight back to a payment type; for
                                // example, with two types and the second row checked, position 1
                                // selects availablePaymentTypes[1].
                                int selected = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                context.currentJob.paymentType = context.availablePaymentTypes[selected];
                                // Passing false skips the payment branch, so the checks start at
                                // once instead of this dialog opening again.
                                calculateJobBooking(false);
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }


    /**
     * Carries the outcome of the background checks to the UI thread. status stays null when a
     * successful path never sets it, as on the ASAP paths. nearestEarlier and nearestLater come
     * only from the prebook check, and price only from a successful price reply.
     */
    public class ContinueJobResult {
        public ResponseStatus status;
        public String errorMessage;
        public Date nearestEarlier;
        public Date nearestLater;
        public Price price;
    }

    /**
     * Runs the checks in a fixed order: instructions (if any), airport delay (airport pickups),
     * then either the prebook limit (non-ASAP) or the current delay (ASAP, non-airport), then the
     * price. The first failure stops the chain. With selectPaymentType true, a single payment type
     * is applied silently; any other count opens the payment dialog, which calls back with false.
     */
    protected void calculateJobBooking(boolean selectPaymentType) {
        // Returning here leaves the progress dialog hidden; the check chain starts only once a
        // type is set.
        if (selectPaymentType) {
            if (context.availablePaymentTypes.length != 1) {
                showDialog(C.dialogs.SELECT_PAYMENT_TYPE);
                return;
            } else {
                context.currentJob.paymentType = context.availablePaymentTypes[0];
            }
        }

        showDialog(C.dialogs.CREATE_JOB_PROGRESS);
        // The progress dialog is shown before the task starts, and onPostExecute dismisses it on
        // every path.
        new AsyncTask<Void, Void, WsResult<ContinueJobResult>>(){
			@Override
            protected WsResult<ContinueJobResult> doInBackground(Void... params) {
                // job is the same object as context.currentJob when the task starts, so the date
                // and ASAP flag that the airport step writes through context.currentJob are what
                // the prebook step later reads from job.
                Job job = context.currentJob;
                WsResult<ContinueJobResult> wsResult = new WsResult<ContinueJobResult>();
                wsResult.result = new ContinueJobResult();

                // Each action below is handled the same way. A null result drops the partial
                // ContinueJobResult and copies the action's serverError and networkProblems for
                // checkWsResult in onPostExecute. A non-OK status ends the chain with that status
                // and message.
                if (ArrayUtils.isNotEmpty(job.instructions)) {
                    CheckInstructionsAction checkInstructionsAction = new CheckInstructionsAction(job);
                    executeAction(checkInstructionsAction);
                    if (checkInstructionsAction.result == null) {
                        wsResult.result = null;
                        wsResult.serverError = checkInstructionsAction.serverError;
                        wsResult.networkProblems = checkInstructionsAction.networkProblems;
                        return wsResult;
                    }
                    if (checkInstructionsAction.result.status != ResponseStatus.OK) {
                        wsResult.result.status = checkInstructionsAction.result.status;
                        wsResult.result.errorMessage = checkInstructionsAction.result.errorMessage;
                        return wsResult;
                    }
                }

                // Relies on the pickup at stops.get(0) already having an address.
                boolean airportPickup = BooleanUtils.isTrue(context.currentJob.stops.get(0).address.airport);
                if (airportPickup) {
                    ReceiveAirportDelayAction airportDelayAction = new ReceiveAirportDelayAction(context.currentJob,
                            context.currentJob.delay != null ? context.currentJob.delay : 0);
                    executeAction(airportDelayAction);
                    if (airportDelayAction.result == null) {
                        wsResult.result = null;
                        wsResult.serverError = airportDelayAction.serverError;
                        wsResult.networkProblems = airportDelayAction.networkProblems;
                        return wsResult;
                    }
                    if (airportDelayAction.result.status != ResponseStatus.OK) {
                        wsResult.result.status = airportDelayAction.result.status;
                        wsResult.result.errorMessage = airportDelayAction.result.errorMessage;
                        return wsResult;
                    }
                    // take the job date and asap flag as returned by the server
                    context.currentJob.date = airportDelayAction.result.jobDate;
                    context.currentJob.asap = airportDelayAction.result.asap;
                    // The server's delay is kept only when the reply marks the job as ASAP;
                    // otherwise the job's delay stays unchanged.
                    if (BooleanUtils.isTrue(context.currentJob.asap)) {
                        context.currentJob.delay = airportDelayAction.result.delay;
                    }
                }

                // Reads the ASAP flag after the airport step may have replaced it, so an airport
                // job that the server marks as not ASAP is checked against the prebook limit.
                if (BooleanUtils.isNotTrue(context.currentJob.asap)) {
                    // if the job is asap, pre-bookable limit is always OK
                    ReceivePrebookLimitAction prebookLimitAction = new ReceivePrebookLimitAction(job.service, job.date,
                            job.stops.get(0).address.id);
                    executeAction(prebookLimitAction);
                    if (prebookLimitAction.result == null) {
                        wsResult.result = null;
                        wsResult.serverError = prebookLimitAction.serverError;
                        wsResult.networkProblems = prebookLimitAction.networkProblems;
                        return wsResult;
                    }
                    // The nearest dates and status are copied before the status test, so an OK
                    // reply also leaves status set to OK; no errorMessage is taken from this
                    // action.
                    wsResult.result.nearestEarlier = prebookLimitAction.result.nearestEarlier;
                    wsResult.result.nearestLater = prebookLimitAction.result.nearestLater;
                    wsResult.result.status = prebookLimitAction.result.status;
                    if (prebookLimitAction.result.status != ResponseStatus.OK) {
                        return wsResult;
                    }

                } else if (!airportPickup) {
                    // even if the job is asap, we need to let the server know current delay
                    // except airport pick-ups that already did that
                    ReceiveDelayAction delayAction = new ReceiveDelayAction(context.currentJob);
                    executeAction(delayAction);
                    if (delayAction.result == null) {
                        wsResult.result = null;
                        wsResult.serverError = delayAction.serverError;
                        wsResult.networkProblems = delayAction.networkProblems;
                        return wsResult;
                    }

                    if (delayAction.result.status != ResponseStatus.OK) {
                        wsResult.result.status = delayAction.result.status;
                        wsResult.result.errorMessage = delayAction.result.errorMessage;
                        return wsResult;
                    }

                    // The server's current delay replaces the local one before pricing.
                    context.currentJob.delay = delayAction.result.delay;
                }

                // The price action comes from the provider and gets the job through its field
                // rather than a constructor, so a mapped subclass can take its place.
                ReceiveJobPriceAction priceAction = extendersProvider.getInstance(ReceiveJobPriceAction.class);
                priceAction.job = job;
                executeAction(priceAction);

                // Three outcomes: no result is handled as in the checks above; a non-OK status is
                // copied through; OK stores the price both in the result and on the shared job for
                // the confirm screen.
                if (priceAction.result == null) {
                    wsResult.result = null;
                    wsResult.serverError = priceAction.serverError;
                    wsResult.networkProblems = priceAction.networkProblems;
                } else if (priceAction.result.status != ResponseStatus.OK) {
                    wsResult.result.status = priceAction.result.status;
                    wsResult.result.errorMessage = priceAction.result.errorMessage;
                } else {
                    wsResult.result.price = priceAction.result.price;
                    context.currentJob.price = wsResult.result.price;
                }
                // On success the status stays as earlier steps left it: null on ASAP jobs and OK
                // on prebooks.
                return wsResult;
            }

            @Override
            protected void onPostExecute(WsResult<ContinueJobResult> jobResult) {
                dismissDialog(C.dialogs.CREATE_JOB_PROGRESS);

                // When checkWsResult rejects the result, nothing else runs here.
                if (!delegator.checkWsResult(jobResult)) {
                    return;
                }
                // A null result, set in doInBackground when an action returned nothing, ends here
                // with no further message from this method.
                if (jobResult.result == null){
                    return;
                }
                // These five statuses are checked before the ASAP branch, so they are reported the
                // same way for ASAP and prebook jobs and never open the confirm screen.
                if (jobResult.result.status == ResponseStatus.INSTRUCTION_VALIDATION_FAILED) {
                    Toast.makeText(BaseMakeBookingActivity.this, String.format(getString(
                            R.string.makeBooking_confirmBookingSpecialInstructionsValidationFailedMsg),
                            jobResult.result.errorMessage), Toast.LENGTH_LONG).show();

                } else if (jobResult.result.status == ResponseStatus.PICKUP_CIRCUIT_LOCKED) {
                    // The server's message is shown as it is, without a local template.
                    Toast.makeText(BaseMakeBookingActivity.this, jobResult.result.errorMessage , Toast.LENGTH_LONG).show();

                } else if (jobResult.result.status == ResponseStatus.ADDRESS_SEARCH_FAILED) {
                    Toast.makeText(BaseMakeBookingActivity.this, R.string.makeBooking_confirmBookingAddressSearchFaildMsg,
                            Toast.LENGTH_LONG).show();

                } else if (jobResult.result.status == ResponseStatus.SERVICE_RESTRICTION_FAILED) {
                    Toast.makeText(BaseMakeBookingActivity.this, String.format(
                            getString(R.string.makeBooking_confirmBookingServiceRestrictionMsg),
                            jobResult.result.errorMessage), Toast.LENGTH_LONG).show();

                } else if (jobResult.result.status == ResponseStatus.PRICE_CALCULATION_ERROR) {
                    Toast.makeText(BaseMakeBookingActivity.this, R.string.makeBooking_priceCalculationError,
                            Toast.LENGTH_LONG).show();

                } else if (BooleanUtils.isNotTrue(context.currentJob.asap)) {
                    //BEGIN CHECK PREBOOK LIMIT
                    if (jobResult.result.status == ResponseStatus.FULLY_BOOKED) {
                        // Shows a non-cancelable alert that quotes the nearest earlier and later
                        // times in the makeBooking time format; only its OK button closes it, and
                        // the user stays on this screen.
                        new TaxidroidAlertDialog.TaxidroidBuilder(BaseMakeBookingActivity.this).setTitle(R.string.makeBooking_confirmBookingFullPrebookHeader).
                                setMessage(String.format(
                                getString(R.string.makeBooking_confirmBookingFullPrebookMsg),
                                new SimpleDateFormat(getString(R.string.makeBooking_timeFormat)).format(jobResult.result.nearestEarlier),
                                new SimpleDateFormat(getString(R.string.makeBooking_timeFormat)).format(jobResult.result.nearestLater)
                         )).setPositiveButton(R.string.makeBooking_confirmBookingFullPrebook_okButton, null).setCancelable(false).create().show();

                    } else if (jobResult.result.status == ResponseStatus.TOO_EARLY_FOR_PREBOOK) {
                        // Only nearestLater is quoted for this status.
                        Toast.makeText(BaseMakeBookingActivity.this, String.format(
                                getString(R.string.makeBooking_confirmBookingTooEarlyForPrebookMsg),
                                new SimpleDateFormat(getString(R.string.makeBooking_timeFormat)).format(jobResult.result.nearestLater)),
                                Toast.LENGTH_LONG).show();

                    } else if (jobResult.result.status == ResponseStatus.TOO_LATE_FOR_PREBOOK) {
                        // Moves nearestEarlier two minutes later in place before quoting it; for
                        // example, a reply of 14:30 is shown as 14:32.
                        jobResult.result.nearestEarlier.setMinutes(jobResult.result.nearestEarlier.getMinutes() + 2);

                        Toast.makeText(BaseMakeBookingActivity.this, String.format(
                                getString(R.string.makeBooking_confirmBookingTooLateForPrebookMsg),
                                new SimpleDateFormat(getString(R.string.makeBooking_timeFormat)).format(
                                jobResult.result.nearestEarlier)), Toast.LENGTH_LONG).show();

                    } else if (jobResult.result.status == ResponseStatus.PREBOOK_NOT_AVAILABLE) {
                        Toast.makeText(BaseMakeBookingActivity.this, R.string.makeBooking_confirmBookingPrebookNotAvailableMsg,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // On a non-ASAP job, an OK status or any status not matched above opens
                        // the confirm screen, whose class comes from the provider.
                        startActivity(new Intent(BaseMakeBookingActivity.this,
                                extendersProvider.get(ConfirmBookingActivity.class)));
                    }
                } else {
                    // ASAP jobs reach the confirm screen for any status not matched above,
                    // including the null status their successful checks leave.
                    startActivity(new Intent(BaseMakeBookingActivity.this,
                            extendersProvider.get(ConfirmBookingActivity.class)));
                }

            }
        }.execute(null, null);
    }

}
