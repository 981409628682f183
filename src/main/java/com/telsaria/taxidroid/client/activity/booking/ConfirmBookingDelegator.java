/*
 * Builds the confirm and progress dialogs for the booking screen that hosts it and sends the final
 * confirmation of clientContext.currentJob. Choosing Yes in the confirm dialog calls
 * confirmBooking. confirmBooking shows the progress dialog through the host activity and runs
 * SendConfirmJobAction in a background task. On an OK reply it writes the server's id, number,
 * date, delay and price onto the shared job. onPostExecute then closes the progress dialog, turns
 * each known failure status into a toast and opens ConfirmedBookingActivity on success; the stored
 * Context must be a TaxidroidActivity, because both callbacks cast it.
 */
package com.telsaria.taxidroid.client.activity.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.inject.Inject;
import com.telsaria.taxidroid.actions.ActionExecutor;
import com.telsaria.taxidroid.actions.WsResult;
import com.telsaria.taxidroid.activity.TaxidroidActivity;
import com.telsaria.taxidroid.app.TaxidroidAlertDialog;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.job.SendConfirmJobAction;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.ws.pojo.ConfirmJobResponse;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;

public class ConfirmBookingDelegator {


    @Inject
    private ActionExecutor actionExecutor;
    @Inject
    private ClientContext clientContext;
    /**
     * Used as a Context for dialogs and toasts and, through a cast, as the Activity that owns the
     * managed dialogs.
     */
    private Context context;


    @Inject
    private ConfirmBookingDelegator(Context context) {
        this.context = context;
    }

    /**
     * Called from the host's onCreateDialog, so Android's managed-dialog reuse applies to both
     * dialogs built here.
     */
    protected Dialog onCreateDialog(int id, Bundle args) {
        AlertDialog dialog = null;
        switch (id) {

            case C.dialogs.CONFIRM_JOB_CONFIRM:
                TaxidroidAlertDialog.TaxidroidBuilder builder = new TaxidroidAlertDialog.TaxidroidBuilder(context);
                builder.setTitle(R.string.confirmBooking_confirmBookingConfirmHeader).setMessage(
                        R.string.confirmBooking_confirmBookingConfirmMsg).setNegativeButton(
                        R.string.confirmBooking_confirmBookingConfirmNo, null).setPositiveButton(R.string.confirmBooking_confirmBookingConfirmYes,
                        new DialogInterface.OnClickListener() {
				@Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmBooking();
                            }
                        });
                dialog = builder.create();
                break;
            // Indeterminate and not cancelable; it stays up until onPostExecute dismisses it.
            case C.dialogs.CONFIRM_JOB_PROGRESS:
                dialog = ProgressDialog.show(context, context.getString(
                        R.string.confirmBooking_confirmProgressHeader),
                        context.getString(R.string.confirmBooking_confirmProgressMsg), true, false);
                break;
        }
        return dialog;
    }

    private void confirmBooking() {
        ((Activity)context).showDialog(C.dialogs.CONFIRM_JOB_PROGRESS);
        new AsyncTask<Void, Void, WsResult<ConfirmJobResponse>>() {
			@Override
            protected WsResult<ConfirmJobResponse> doInBackground(Void... params) {
                // The shared job is read here and, on success, updated off the UI thread.
                Job currentJob = clientContext.currentJob;
                SendConfirmJobAction confirmAction = new SendConfirmJobAction(currentJob);
                actionExecutor.execute(confirmAction);
                WsResult<ConfirmJobResponse> wsResult = new WsResult<ConfirmJobResponse>(confirmAction);
                // Fields are copied only on an OK reply, so a failure leaves the job as it was
                // after pricing; on success the server id replaces the random UUID that initJob
                // set.
                if (wsResult.result !=null && wsResult.result.status == ResponseStatus.OK) {
                    currentJob.id = wsResult.result.jobId;
                    currentJob.number = wsResult.result.number;
                    currentJob.date = wsResult.result.date;
                    currentJob.delay = wsResult.result.delay;
                    currentJob.price = wsResult.result.price;
                }
                return wsResult;
            }

            @Override
            protected void onPostExecute(WsResult<ConfirmJobResponse> result) {
                ((Activity)context).dismissDialog(C.dialogs.CONFIRM_JOB_PROGRESS);
                // A result that checkWsResult rejects ends the task here.
                if (!( (TaxidroidActivity)context).getDelegator().checkWsResult(result)) {
                    return;
                }
                // A missing response body ends without a toast.
                if (result.result == null) {
                    return;
                }

                ResponseStatus status = result.result.status;
                if (status == ResponseStatus.FULLY_BOOKED) {
                    Toast.makeText(context, R.string.confirmBooking_confirmBookingFullPrebookMsg, Toast.LENGTH_LONG).show();
                } else if (status == ResponseStatus.TOO_EARLY_FOR_PREBOOK) {
                    Toast.makeText(context, R.string.confirmBooking_confirmBookingTooEarlyForPrebookMsg, Toast.LENGTH_LONG).show();
                } else if (status == ResponseStatus.TOO_LATE_FOR_PREBOOK) {
                    Toast.makeText(context, R.string.confirmBooking_confirmBookingTooLateForPrebookMsg, Toast.LENGTH_LONG).show();
                } else if (status == ResponseStatus.PREBOOK_NOT_AVAILABLE) {
                    Toast.makeText(context, R.string.confirmBooking_confirmBookingPrebookNotAvailableMsg, Toast.LENGTH_LONG).show();
                } else if (status == ResponseStatus.CREDIT_CARD_PAYMENT_FAILED) {
                    Toast.makeText(context, R.string.confirmBooking_confirmBookingInvalidCrediCardMsg, Toast.LENGTH_LONG).show();
                } else if (status == ResponseStatus.SERVICE_RESTRICTION_FAILED) {
                    Toast.makeText(context, R.string.confirmBooking_confirmBookingServiceRestrictionMsg, Toast.LENGTH_LONG).show();
                } else if (status == ResponseStatus.PRICE_HAS_CHANGED) {
                    Toast.makeText(context, R.string.confirmBooking_confirmBookingPriceChangedMsg, Toast.LENGTH_LONG).show();
                } else if (status == ResponseStatus.REFERENCE_VALIDATION_FAILED) {
                    Toast.makeText(context, R.string.confirmBooking_confirmBookingReferenceValidationMsg, Toast.LENGTH_LONG).show();
                } else if (result.result.status == ResponseStatus.PICKUP_CIRCUIT_LOCKED) {
                    Toast.makeText(context, result.result.errorMessage, Toast.LENGTH_LONG).show();
                } else if (status != ResponseStatus.OK) {
                    throw new IllegalStateException("Unhandled confirm result: " + status);
                } else {
                    // The confirmed screen gets no extras; the updated job stays in ClientContext.
                    Intent okIntent = new Intent(context, ConfirmedBookingActivity.class);
                    context.startActivity(okIntent);
                }
            }
        }.execute(null, null);
    }


}
