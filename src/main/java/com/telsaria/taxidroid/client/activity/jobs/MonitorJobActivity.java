/*
 * Shows one job and keeps it current while the job is active. onCreate takes the job id and
 * fetches the job in the background behind a blocking progress dialog, then stores it in
 * currentJob and refreshes the views. updateViews binds MonitorJobService while the job is active
 * and unbinds once it is DONE or CANCELLED. Updates from the service replace the current job and
 * refresh the screen on the UI thread. The cancel button leads through a confirmation dialog to
 * cancelJob, which reports the outcome and reloads the job on success.
 */
package com.telsaria.taxidroid.client.activity.jobs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.telsaria.taxidroid.actions.WsResult;
import com.telsaria.taxidroid.app.ClassExtendersProvider;
import com.telsaria.taxidroid.app.TaxidroidAlertDialog;
import com.telsaria.taxidroid.app.utils.BooleanUtils;
import com.telsaria.taxidroid.app.utils.StringUtils;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.job.ReceiveJobAction;
import com.telsaria.taxidroid.client.actions.job.SendCancelJobAction;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.enums.JobStatus;
import com.telsaria.taxidroid.client.service.MonitorJobService;
import com.telsaria.taxidroid.client.ws.pojo.BaseResponse;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;
import com.telsaria.taxidroid.services.SimpleServiceConnection;

import java.util.UUID;

import roboguice.event.Observes;
import roboguice.inject.InjectView;

public class MonitorJobActivity extends BaseJobActivity {
    @InjectView(tag = "monitorJob_cancelButton")
    private Button cancelButton;
    @InjectView(tag = "monitorJob_mapButton")
    private Button mapButton;
    @InjectView(tag = "activity_header_view")
    private TextView activityHeaderView;
    @Inject
    private ClassExtendersProvider extendersProvider;
    @Inject
    private ClientContext context;
    /**
     * Non-null exactly while a binding is held. Every unbind path checks it first and then clears
     * it, so unbindService is never called twice for one bind.
     */
    private SimpleServiceConnection monitorJobServiceConnection = null;
    /**
     * Id of the monitored job, kept across recreation through onSaveInstanceState.
     */
    private UUID jobId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monitor_job);
        // initListeners uses the injected buttons, which are available only after setContentView.
        initListeners();

        // The id is read once and then removed from the intent, so later reads of the intent get
        // null; a screen made again for a configuration change takes it from its saved state.
        jobId = (UUID) (savedInstanceState != null ? savedInstanceState.getSerializable(C.extras.MONITOR_JOB_ID) : getIntent().getSerializableExtra(C.extras.MONITOR_JOB_ID));
        getIntent().removeExtra(C.extras.MONITOR_JOB_ID);

        updateJobDetails(jobId, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(C.extras.MONITOR_JOB_ID, jobId);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the service binding if the job was still active when the screen closed.
        if (monitorJobServiceConnection != null) {
            unbindService(monitorJobServiceConnection);
            monitorJobServiceConnection = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        // The progress dialogs are indeterminate and cannot be dismissed by the user. The
        // late-cancellation notice needs args carrying "LATE_CANCELLATION".
        switch (id) {
            case C.dialogs.CANCEL_JOB_PROGRESS:
                dialog = ProgressDialog.show(this, getString(R.string.monitorJob_cancelJobProgressHeader),
                        getString(R.string.monitorJob_cancelJobProgressMsg), true, false);
                break;
            case C.dialogs.RECEIVE_JOB_PROGRESS:
                dialog = ProgressDialog.show(this, getString(R.string.monitorJob_receiveJobProgressHeader),
                        getString(R.string.monitorJob_receiveJobProgressMsg), true, false);
                break;
            case C.dialogs.CANCEL_JOB_CONFIRM:
                // The negative button only closes the dialog. The positive one starts the
                // cancellation.
                TaxidroidAlertDialog.TaxidroidBuilder builder = new TaxidroidAlertDialog.TaxidroidBuilder(this);
                builder.setTitle(R.string.monitorJob_cancelJobConfirmHeader)
                        .setMessage(R.string.monitorJob_cancelJobConfirmMsg)
                        .setNegativeButton(R.string.monitorJob_cancelJobConfirmNo, null)
                        .setPositiveButton(R.string.monitorJob_cancelJobConfirmYes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelJob();
                            }
                        });
                dialog = builder.create();
                break;
            case C.dialogs.LATE_CANCELLATION:
                dialog = new TaxidroidAlertDialog.TaxidroidBuilder(this)
                        .setMessage(args.getString(C.extras.LATE_CANCELLATION))
                        .setPositiveButton(R.string.monitorJob_lateCancellation_ok, null)
                        .setCancelable(false)
                        .create();
                break;
            default:
                // Any other dialog id is left to the parent class.
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    @Override
    protected void updateViews() {
        Job job = context.currentJob;
        this.activityHeaderView.setText(String.format(getString(R.string.monitorJob_header), job.number));
        // The button is shown only for a BOOKED or DRIVER_ON_WAY job whose cancellable flag is
        // true. For example, a BOOKED job with cancellable false hides it.
        this.cancelButton.setVisibility(
                (job.status == JobStatus.BOOKED || job.status == JobStatus.DRIVER_ON_WAY) && BooleanUtils.isTrue(job.cancellable) ? View.VISIBLE : View.GONE
        );

        // A finished job drops its binding here, before the check below could bind again.
        if ((job.status == JobStatus.DONE || job.status == JobStatus.CANCELLED) && monitorJobServiceConnection != null) {
            unbindService(monitorJobServiceConnection);
            monitorJobServiceConnection = null;
        }

        // Keep the monitoring service bound while the job is still active
        if (monitorJobServiceConnection == null && job.status != null && job.status != JobStatus.DONE && job.status != JobStatus.CANCELLED) {
            monitorJobServiceConnection = new SimpleServiceConnection();
            Intent intent = new Intent(this, MonitorJobService.class);
            intent.putExtra(C.extras.MONITOR_SERVICE_JOB_ID, job.id);
            intent.putExtra(C.extras.MONITOR_SERVICE_JOB_VERSION, job.version);
            bindService(intent, monitorJobServiceConnection, Context.BIND_AUTO_CREATE);

        }

        // The parent fills the shared views after the screen-specific ones above.
        super.updateViews();
    }

    @SuppressWarnings("UnusedDeclaration")
    protected void onJobUpdatedEvent(@Observes MonitorJobService.JobUpdatedEvent event) {
        // currentJob is replaced on the delivering thread, and the view refresh is posted to the
        // UI thread, because views may only be touched there.
        context.currentJob = event.getJob();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    /**
     * When showProgessDialog is true, the progress dialog is shown here and dismissed in
     * onPostExecute, so the two stay paired.
     */
    private void updateJobDetails(final UUID jobId, final boolean showProgessDialog) {
        if (showProgessDialog) {
            showDialog(C.dialogs.RECEIVE_JOB_PROGRESS);
        }

        new AsyncTask<Void, Void, WsResult<Job>>() {
            @Override
            protected WsResult<Job> doInBackground(Void... params) {
                ReceiveJobAction action = new ReceiveJobAction(jobId);
                executeAction(action);
                // WsResult wraps the action's outcome for the check in onPostExecute.
                return new WsResult<Job>(action);
            }

            @Override
            protected void onPostExecute(WsResult<Job> result) {
                if (showProgessDialog) {
                    dismissDialog(C.dialogs.RECEIVE_JOB_PROGRESS);
                }
                // Only a result accepted by delegator.checkWsResult replaces the current job and
                // refreshes the screen. Otherwise the job and views stay as they were.
                if (delegator.checkWsResult(result)) {
                    context.currentJob = result.result;
                    updateViews();
                }
            }
        }.execute(null, null);
    }

    private void initListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(C.dialogs.CANCEL_JOB_CONFIRM);
            }
        });
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target class comes from extendersProvider instead of being used directly.
                startActivity(new Intent(MonitorJobActivity.this, extendersProvider.get(MonitorJobMapActivity.class)));
            }
        });
    }

    /**
     * Asks for confirmation through its dialog first. A null response is treated as a network
     * problem.
     */
    private void cancelJob() {
        // Dismissed in onPostExecute whatever the response, so every show has a matching dismiss.
        showDialog(C.dialogs.CANCEL_JOB_PROGRESS);
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected BaseResponse doInBackground(Void... params) {
                // Sends context.currentJob as it stands when the background task runs.
                return executeAction(new SendCancelJobAction(context.currentJob));
            }

            @Override
            protected void onPostExecute(BaseResponse result) {
                dismissDialog(C.dialogs.CANCEL_JOB_PROGRESS);
                if (result == null) {
                    Toast.makeText(MonitorJobActivity.this, R.string.monitorJob_cancelJobNetworkProblemsMsg, Toast.LENGTH_LONG).show();
                } else if (result.status == ResponseStatus.JOB_ALREADY_CANCELLED) {
                    Toast.makeText(MonitorJobActivity.this, R.string.monitorJob_cancelJobAlreadyCancelledMsg, Toast.LENGTH_LONG).show();
                } else if (result.status == ResponseStatus.JOB_NOT_CANCELLABLE) {
                    // Any status other than the four handled here ends with the dialog closed and
                    // no message shown.
                    Toast.makeText(MonitorJobActivity.this, R.string.monitorJob_cancelJobNotCancellableMsg, Toast.LENGTH_LONG).show();
                } else if (result.status == ResponseStatus.OK) {
                    // Reloads the job behind its own progress dialog so the screen shows the new
                    // status. A late-cancellation notice may open on top of that dialog.
                    updateJobDetails(context.currentJob.id, true);
                    // A non-empty message on success carries the late cancellation notice
                    if (StringUtils.isNotEmpty(result.errorMessage)) {
                        Bundle extras = new Bundle();
                        extras.putString(C.extras.LATE_CANCELLATION, result.errorMessage);
                        showDialog(C.dialogs.LATE_CANCELLATION, extras);
                    }

                }
            }
        }.execute(null, null);
    }
}
