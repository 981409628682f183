/*
 * Gathers a new card's number, holder, expiry and security code for the current booking. Each
 * field's watcher stores the text on every change and switches its box between the empty and
 * filled shapes. The expiry watcher also keeps the text in MM/YY form by inserting or removing the
 * slash. Pressing continue checks the edit texts in a fixed order and shows a toast for the first
 * failure. Only if every check passes is the confirm dialog shown. When the settings do not
 * require a CVC, the code box is hidden and its check is skipped.
 */
package com.telsaria.taxidroid.client.activity.booking;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.telsaria.taxidroid.activity.TaxidroidActivity;
import com.telsaria.taxidroid.activity.TextChangedWatcher;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.CreditCard;
import com.telsaria.taxidroid.client.pojo.Job;

import roboguice.inject.InjectView;

/**
 * Collects a new card into context.currentJob.creditCard, field by field as the user types. The
 * confirm dialog is built by ConfirmBookingDelegator.
 */
public class CreditCardActivity extends TaxidroidActivity {
    @Inject
    protected ClientContext context;
    @Inject
    private ConfirmBookingDelegator confirmBookingDelegator;

    @InjectView(tag = "activity_header_view")
    private TextView activityHeaderView;

    @InjectView(tag = "confirmBooking_creditCard_cardNumberBox")
    private LinearLayout cardNumberBox;
    @InjectView(tag = "confirmBooking_creditCard_holderNameBox")
    private LinearLayout holderNameBox;
    @InjectView(tag = "confirmBooking_creditCard_expireDateBox")
    private LinearLayout expireDateBox;
    @InjectView(tag = "confirmBooking_creditCard_securityNumberBox")
    private LinearLayout securityNumberBox;

    @InjectView(tag = "confirmBooking_creditCard_numberEdit")
    protected EditText numberEdit;
    @InjectView(tag = "confirmBooking_creditCard_holderEdit")
    protected EditText holderNameEdit;
    @InjectView(tag = "confirmBooking_creditCard_expiryDateEdit")
    protected EditText expiryDateEdit;
    @InjectView(tag = "confirmBooking_creditCard_securityCodeEdit")
    protected EditText securityCodeEdit;

    @InjectView(tag = "confirmBooking_continueButton")
    protected Button confirmButton;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.confirm_booking_credit_card);
        activityHeaderView.setText(R.string.confirmBooking_creditCard_header);

        // An existing card on the job is kept and its fields are overwritten as the user types.
        // The watchers dereference job.creditCard, so this must run before initListeners.
        if (context.currentJob.creditCard == null) {
            context.currentJob.creditCard = new CreditCard();
        }

        updateViews();
        initListeners();
    }

    protected void updateViews() {
        if (!context.settings.cvcRequiredForNewCreditCard) {
            // INVISIBLE hides the box but keeps its space in the layout, unlike GONE.
            securityNumberBox.setVisibility(View.INVISIBLE);
        }
    }

    protected void initListeners() {
        final Job job = context.currentJob;
        numberEdit.addTextChangedListener(new TextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateBackgroundLayout(numberEdit, cardNumberBox);
                // The number is stored exactly as typed; it is checked only when continue is
                // pressed.
                job.creditCard.number = numberEdit.getText().toString();
            }
        });

        holderNameEdit.addTextChangedListener(new TextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateBackgroundLayout(holderNameEdit, holderNameBox);
                // The stored holder name is upper-cased while the edit text keeps what the user
                // typed.
                job.creditCard.holderName = holderNameEdit.getText().toString().toUpperCase();
            }
        });

        expiryDateEdit.addTextChangedListener(new TextChangedWatcher() {
            // oldValue holds the text before the current edit; beforeTextChanged always runs
            // before afterTextChanged, so it is set by the time it is read.
            String oldValue;

            @Override
            public void afterTextChanged(Editable editable) {
                updateBackgroundLayout(expiryDateEdit, expireDateBox);

                final String value = expiryDateEdit.getText().toString();

                // Typing the second month digit, e.g. "0" to "07", appends the slash to give
                // "07/". The append re-enters this watcher, which then takes the last branch and
                // stores nothing yet.
                if (value.length() == 2 && oldValue.length() == 1) {
                    expiryDateEdit.append("/");
                } else if (value.length() == 2 && oldValue.length() == 3) {
                    expiryDateEdit.setText(value.substring(0, 1));
                    expiryDateEdit.setSelection(1);
                } else if (value.length() > 2 && value.charAt(2) != '/') {
                    String s = value.replaceAll("/", "");
                    expiryDateEdit.setText(s.substring(0, 2) + "/");

                    if (s.length() > 2) {
                        expiryDateEdit.append(s.substring(2, s.length()));
                    }
                } else {
                    // A second slash right after the first, e.g. "07//", restores the previous
                    // text.
                    if (value.length() > 3 && value.charAt(3) == '/') {
                        expiryDateEdit.setText(oldValue);
                    }

                    // "07/26" splits into month "07" and year "26". A bare "07/" yields one part,
                    // so the month and year are not stored until a year digit is typed.
                    String[] expiryDate = value.split("/");
                    if (expiryDate.length == 2) {
                        job.creditCard.expiryMonth = expiryDate[0];
                        job.creditCard.expiryYear = expiryDate[1];
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
                oldValue = charSequence.toString();
            }
        });

        securityCodeEdit.addTextChangedListener(new TextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateBackgroundLayout(securityCodeEdit, securityNumberBox);
                // The code is stored even when its box is hidden.
                job.creditCard.securityNumber = securityCodeEdit.getText().toString();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On failure validateViews has already shown its toast, so nothing more is done
                // here.
                if (validateViews()) {
                    // confirm credit card dialog
                    showDialog(C.dialogs.CONFIRM_JOB_CONFIRM);
                }
            }
        });

    }

    protected void updateBackgroundLayout(EditText editText, LinearLayout linearLayout) {
        if (editText.getText().length() == 0) {
            linearLayout.setBackgroundResource(R.drawable.shape_base_group_layout_no_filled);
        } else {
            linearLayout.setBackgroundResource(R.drawable.shape_base_group_layout);
        }
    }

    /**
     * The edit texts are validated, not the stored card, in the order number, holder, expiry,
     * code. The method returns true only from the final passing branch. For example, "4111 1111"
     * fails the number check because of the space, and an empty field fails as well.
     */
    protected boolean validateViews() {
        // check card number
        if (!numberEdit.getText().toString().matches("\\d+")) {
            Toast.makeText(this, R.string.confirmBooking_creditCard_incorrentNumberMsg,
                    Toast.LENGTH_LONG).show();
        } else {
            // check holder name (at least - two words and 3 symbols)
            String s = holderNameEdit.getText().toString();
            // "JO" fails on length and "JOHN" fails for having no space, while "A B" passes.
            if (s.length() < 3 || s.indexOf(' ') == -1) {
                Toast.makeText(this, R.string.confirmBooking_creditCard_incorrentHolderNameMsg,
                        Toast.LENGTH_LONG).show();
            } else {
                // check expiry date
                s = expiryDateEdit.getText().toString();
                // The month must be 01-12 and the first year digit 1-3, e.g. "07/26" passes and
                // "7/26" or "13/26" fails.
                if (s.length() != 5 || !s.matches("^(0[1-9]|1[0-2])[/][123][0-9]")) {
                    Toast.makeText(this, R.string.confirmBooking_creditCard_incorrentExpiryDateMsg,
                            Toast.LENGTH_LONG).show();
                } else if (context.settings.cvcRequiredForNewCreditCard) {
                    // check security code
                    s = securityCodeEdit.getText().toString();
                    if (!s.matches("\\d+")) {
                        Toast.makeText(this, R.string.confirmBooking_creditCard_incorrentSecurityCodeMsg,
                                Toast.LENGTH_LONG).show();
                    } else return true;
                } else return true;
            }
        }
        return false;
    }

    @Override
    @SuppressWarnings({"deprecation"})
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Every dialog id this screen shows, including CONFIRM_JOB_CONFIRM, is built by the
        // delegator.
        return confirmBookingDelegator.onCreateDialog(id, args);
    }
}
