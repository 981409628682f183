/*
 * Edits the contact and notes of context.currentJob. onCreate fills the fields from the job, and
 * OK writes them back only when name and phone are non-blank, then returns RESULT_OK. The contacts
 * button picks a device contact and copies its name, a phone number and an email into the fields
 * only; nothing reaches the job until OK succeeds. A back press also returns RESULT_OK without
 * saving.
 */
package com.telsaria.taxidroid.client.activity.booking;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.telsaria.taxidroid.activity.TaxidroidActivity;
import com.telsaria.taxidroid.app.utils.StringUtils;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.Contact;

import roboguice.inject.InjectView;

public class PassengerDetailsActivity extends TaxidroidActivity {

    @InjectView(tag = "activity_header_view")
    private TextView activityHeaderView;
    @InjectView(tag = "contactDetails_nameEdit")
    private TextView nameEdit;
    @InjectView(tag = "contactDetails_phoneEdit")
    private TextView phoneEdit;
    @InjectView(tag = "contactDetails_emailEdit")
    private TextView emailEdit;
    @InjectView(tag = "passengerDetails_additionalInfo")
    private EditText additionalInfoEdit;

    @InjectView(tag = "passengerDetails_okButton")
    private Button okButton;
    @InjectView(tag = "passengerDetails_contactsButton")
    private Button contactsButton;

    @Inject
    protected SharedPreferences prefs;
    /**
     * Holds currentJob, whose contact and notes this screen reads and writes.
     */
    @Inject
    protected ClientContext context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passenger_details);
        activityHeaderView.setText(R.string.passengerDetails_header);
        initListeners();
        updateViews();
    }

    protected void updateViews() {
        // The job must already have a non-null contact.
        Contact contact = context.currentJob.contact;

        nameEdit.setText(contact.name);
        phoneEdit.setText(contact.phone);
        emailEdit.setText(contact.email);
        additionalInfoEdit.setText(context.currentJob.notes);
    }

    private void initListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only name and phone are required; email and notes may be empty.
                if (!StringUtils.isBlank(nameEdit.getText().toString())
                        && !StringUtils.isBlank(phoneEdit.getText().toString())) {
                    Contact contact = context.currentJob.contact;

                    contact.name = nameEdit.getText().toString();
                    contact.phone = phoneEdit.getText().toString();
                    contact.email = emailEdit.getText().toString();
                    context.currentJob.notes = additionalInfoEdit.getText().toString();

                    // RESULT_OK is set only after saving, but finish runs in both branches, so
                    // invalid input shows the toast and closes with the default canceled result.
                    setResult(RESULT_OK);
                } else {
                    Toast.makeText(PassengerDetailsActivity.this,
                            R.string.passengerDetails_emptyNameOrPhoneMsg, Toast.LENGTH_LONG).show();
                }
                finish();
            }
        });

        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // The picker returns the chosen contact's URI, handled under
                // PASSENGER_FROM_CONTACTS.
                startActivityForResult(intent, C.requests.PASSENGER_FROM_CONTACTS);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == C.requests.PASSENGER_FROM_CONTACTS && resultCode == RESULT_OK) {
            Uri contactData = data.getData();
            // managedQuery ties this cursor to the activity's lifecycle, so it isn't closed here,
            // unlike the phone and email cursors.
            Cursor c =  managedQuery(contactData, null, null, null, null);
            if (c.moveToFirst()) {
                String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                nameEdit.setText(name);

                String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                String phone = null;
                // The contacts provider stores this flag as the string "1" when the contact has at
                // least one number.
                if (hasPhone.equals("1")) {
                    Cursor phones = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{c.getString(c.getColumnIndex(ContactsContract.Contacts._ID))},
                            null);
                    // The loop keeps the last row, so with several numbers the last one returned
                    // wins; with none, phone stays null.
                    while (phones.moveToNext()) {
                        phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    phones.close();
                }
                // A null phone leaves the field empty, replacing any text typed before.
                phoneEdit.setText(phone);

                Cursor emails = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{c.getString(c.getColumnIndex(ContactsContract.Contacts._ID))},
                        null);
                String email = null;
                // As with phones, the last email row wins, and a contact with no email clears the
                // field.
                while (emails.moveToNext()) {
                    email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                }
                emails.close();
                emailEdit.setText(email);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK without copying the fields, so the caller redraws from the unchanged
        // job.
        setResult(RESULT_OK);
        finish();
    }
}
