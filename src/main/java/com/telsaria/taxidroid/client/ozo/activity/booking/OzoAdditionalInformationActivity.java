/*
 * Lets the user edit the free-text notes of the current job held in the shared ClientContext. The
 * text field is filled from currentJob.notes on creation, and the OK button writes the text back
 * before returning RESULT_OK. Pressing back also returns RESULT_OK but leaves the notes unchanged.
 */
package com.telsaria.taxidroid.client.ozo.activity.booking;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.telsaria.taxidroid.activity.TaxidroidActivity;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.ozo.R;

import roboguice.inject.InjectView;

public class OzoAdditionalInformationActivity extends TaxidroidActivity {
    @Inject
    protected ClientContext context;
    @InjectView(tag = "activity_header_view")
    private TextView activityHeaderView;
    @InjectView(tag = "additionalInformation_additionalInfo")
    private EditText additionalInfoEdit;
    @InjectView(tag = "additionalInformation_okButton")
    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the injected views are used in the next lines.
        setContentView(R.layout.additional_information);
        activityHeaderView.setText(R.string.additionalInformation_header);
        initListeners();
        updateViews();
    }

    protected void updateViews() {
        additionalInfoEdit.setText(context.currentJob.notes);
    }

    private void initListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.currentJob.notes = additionalInfoEdit.getText().toString();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back reports success too, so the caller sees RESULT_OK whether or not the edit was
        // saved; only the OK button copies the text into the job.
        setResult(RESULT_OK);
        finish();
    }
}
