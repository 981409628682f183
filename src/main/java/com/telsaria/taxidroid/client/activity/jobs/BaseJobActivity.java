/*
 * Fills a job-details screen from the job held in the injected client context's currentJob. It
 * covers the stops, price or account number, status, timing, service, driver, contact, notes,
 * references and special instructions. A subclass must first set a layout that contains the tagged
 * views, then store a job in currentJob, then call updateViews. Each call rebuilds the screen from
 * that job, so the method can be run again whenever the job changes.
 */
package com.telsaria.taxidroid.client.activity.jobs;

import android.content.SharedPreferences;
import android.text.util.Linkify;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.inject.Inject;
import com.telsaria.taxidroid.activity.TaxidroidActivity;
import com.telsaria.taxidroid.app.utils.ArrayUtils;
import com.telsaria.taxidroid.app.utils.BooleanUtils;
import com.telsaria.taxidroid.app.utils.StringUtils;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.Reference;
import com.telsaria.taxidroid.client.pojo.SpecialInstruction;
import com.telsaria.taxidroid.client.pojo.Stop;

import java.text.SimpleDateFormat;
import java.util.List;

import roboguice.inject.InjectView;

public abstract class BaseJobActivity extends TaxidroidActivity {
    @InjectView(tag = "baseJob_stopsLayout")
    private LinearLayout stopsLayout;
    @InjectView(tag = "baseJob_infoStatusView")
    private TextView statusView;
    @InjectView(tag = "baseJob_delayBox")
    private TableRow delayBox;
    @InjectView(tag = "baseJob_infoDelayView")
    private TextView infoDelayView;
    @InjectView(tag = "baseJob_infoTimeView")
    private TextView infoTimeView;
    @InjectView(tag = "baseJob_infoServiceView")
    private TextView infoServiceView;
    @InjectView(tag = "baseJob_infoDriverBox")
    private LinearLayout infoDriverBox;
    @InjectView(tag = "baseJob_infoDriverNameView")
    private TextView infoDriverNameView;
    @InjectView(tag = "baseJob_infoDriverPhoneView")
    private TextView infoDriverPhoneView;
    @InjectView(tag = "baseJob_infoDriverCarView")
    private TextView infoDriverCarView;
    @InjectView(tag = "baseJob_infoDriverCarNumberView")
    private TextView infoDriverCarNumberView;
    @InjectView(tag = "baseJob_infoContactNameView")
    private TextView infoContactNameView;
    @InjectView(tag = "baseJob_infoContactPhoneView")
    private TextView infoContactPhoneView;
    @InjectView(tag = "baseJob_additionalInfoBox")
    private TableRow additionalInfoBox;
    @InjectView(tag = "baseJob_infoAdditionalInfoView")
    private TextView infoAdditionalInfoView;
    @InjectView(tag = "baseJob_infoRefsBox")
    private LinearLayout infoRefsBox;
    @InjectView(tag = "baseJob_infoRefsTable")
    private TableLayout infoRefsTable;
    @InjectView(tag = "baseJob_infoInstructionsBox")
    private LinearLayout infoInstructionsBox;
    @InjectView(tag = "baseJob_infoInstructionsTable")
    private TableLayout infoInstructionsTable;
    @InjectView(tag = "baseJob_priceView")
    protected TextView priceView;
    @InjectView(tag = "baseJob_infoPriceView")
    protected TextView infoPriceView;
    @Inject
    protected ClientContext context;
    @Inject
    private SharedPreferences prefs;

    /**
     * Rebuilds every section from the current job on each call. The job and its stops, contact and
     * status must be non-null, because each is dereferenced without a check. Dynamic rows are
     * removed before they are re-added, so repeated calls do not pile up duplicates.
     */
    protected void updateViews() {
        Job job = context.currentJob;

        List<Stop> stops = job.stops;
        this.stopsLayout.removeAllViews();
        // Header choice, traced for three stops: index 0 gets the pickup label, index 2 gets the
        // dropoff label, and index 1 gets the stop format filled with 1. A single stop is both
        // first and last, and the first test wins, so it is labelled pickup. With no stops,
        // nothing is inflated.
        for (int i = 0; i < stops.size(); i++) {
            LinearLayout stopLayout = (LinearLayout) View.inflate(this, R.layout.base_job_stop, null);
            ((TextView) stopLayout.findViewById(R.id.baseJob_stopHeader)).setText(
                    i == 0 ? getString(R.string.baseJob_pickup) : (i == stops.size() - 1 ? getString(R.string.baseJob_dropoff) : String.format(getString(R.string.baseJob_stop), i))
            );
            ((TextView) stopLayout.findViewById(R.id.baseJob_stopView)).setText(stops.get(i).address.formattedAddress);
            this.stopsLayout.addView(stopLayout);
        }

        // Payment type label is looked up by resource name built from the enum value
        String paymentTypeResKey = C.BASE_JOB_PAYMENT_TYPE_PREFIX + job.paymentType;
        // getIdentifier returns 0 when no string resource has that name, and getString(0) then
        // throws. Every payment type therefore needs a matching string, but the lookup is used
        // only when the price is shown.
        int paymentTypeResId = getResources().getIdentifier(paymentTypeResKey, "string", getPackageName());
        // With showPrice on, infoPriceView shows the gross price and the payment label. Otherwise
        // priceView's label is switched to the account text and infoPriceView shows the stored
        // account number.
        if (BooleanUtils.isTrue(context.settings.showPrice)) {
            infoPriceView.setText(
                    String.format(
                            getString(R.string.baseJob_infoPriceFormat),
                            job.price.formattedGross,
                            getString(paymentTypeResId))
            );
        } else {
            priceView.setText(R.string.baseJob_infoAccountPrice);
            // getString returns null when no account number was ever saved.
            infoPriceView.setText(prefs.getString(C.prefs.MY_DETAILS_ACCOUNT_NUMBER, null));
        }

        // Status label is looked up by resource name built from the enum value
        String statusResKey = C.BASE_JOB_STATUS_PREFIX + job.status.toString();
        // As with the payment type, each status needs a string resource named from the prefix plus
        // the status text, or setText fails on id 0.
        int statusResId = getResources().getIdentifier(statusResKey, "string", getPackageName());
        statusView.setText(statusResId);
        // The delay row appears only for an ASAP job that also has a delay. A scheduled job hides
        // it even when a delay is set.
        if (BooleanUtils.isTrue(job.asap) && job.delay != null) {
            delayBox.setVisibility(View.VISIBLE);
            infoDelayView.setText(String.format(getString(R.string.baseJob_infoDelayFormat), job.delay));
        } else {
            delayBox.setVisibility(View.GONE);
        }
        // Traced cases: an ASAP job with delay 10 shows the ASAP format filled with 10, an ASAP
        // job without a delay shows the plain ASAP label, and any other job shows job.date
        // formatted with the pattern from resources.
        if (BooleanUtils.isTrue(job.asap)) {
            if (job.delay != null) {
                infoTimeView.setText(String.format(getString(R.string.baseJob_infoTimeAsapFormat), job.delay));
            } else {
                infoTimeView.setText(R.string.baseJob_infoTimeAsap);
            }
        } else {
            infoTimeView.setText(new SimpleDateFormat(getString(R.string.baseJob_infoTimeFormat)).format(job.date));
        }
        // With no service, the view keeps whatever text it already had from the layout or an
        // earlier call.
        if (job.service != null) {
            infoServiceView.setText(job.service.description);
        }
        if (job.driver != null) {
            infoDriverBox.setVisibility(View.VISIBLE);
            infoDriverNameView.setText(job.driver.name);
            infoDriverPhoneView.setText(job.driver.phone);
            // Linkify works on the text already set, so it must run after setText to make the
            // driver's number tappable.
            Linkify.addLinks(infoDriverPhoneView, Linkify.PHONE_NUMBERS);
            infoDriverCarView.setText(job.driver.carModel);
            infoDriverCarNumberView.setText(job.driver.carRegNumber);
        } else {
            infoDriverBox.setVisibility(View.GONE);
        }
        infoContactNameView.setText(job.contact.name);
        infoContactPhoneView.setText(job.contact.phone);

        if (StringUtils.isEmpty(job.notes)) {
            additionalInfoBox.setVisibility(View.GONE);
        } else {
            additionalInfoBox.setVisibility(View.VISIBLE);
            infoAdditionalInfoView.setText(job.notes);
        }

        // Turns true on the first reference that has a value. References with a null value are
        // skipped, and an empty value shows the name alone. When the list is null or empty, the
        // table keeps its earlier rows and only the box is hidden.
        boolean showRefBox = false;
        if (job.references != null && job.references.size() > 0) {
            infoRefsTable.removeAllViews();
            for (Reference ref : job.references) {
                if (ref.value != null) {
                    if (!showRefBox) {
                        showRefBox = true;
                    }
                    View refView = View.inflate(this, R.layout.base_job_reference, null);
                    ((TextView) refView.findViewById(R.id.baseJob_infoRefView)).setText(
                            StringUtils.isEmpty(ref.value) ? ref.name :
                                    getString(R.string.bookingDetails_refsFormat, ref.name, ref.value)
                    );
                    infoRefsTable.addView(refView);
                }
            }
        }
        infoRefsBox.setVisibility(showRefBox ? View.VISIBLE : View.GONE);

        // Each instruction adds one row: the field name alone when the value is empty, otherwise
        // name and value through the format string. Each instruction's field must be non-null.
        if (ArrayUtils.isNotEmpty(job.instructions)) {
            infoInstructionsBox.setVisibility(View.VISIBLE);
            infoInstructionsTable.removeAllViews();
            for (SpecialInstruction instruction : job.instructions) {
                View instructionView = View.inflate(this, R.layout.base_job_instruction, null);
                ((TextView) instructionView.findViewById(R.id.baseJob_infoInstructionView)).setText(
                        StringUtils.isEmpty(instruction.value) ? instruction.field.name :
                                getString(R.string.bookingDetails_instructionFormat, instruction.field.name, instruction.value)
                );
                infoInstructionsTable.addView(instructionView);
            }
        } else {
            infoInstructionsBox.setVisibility(View.GONE);
        }
    }
}
