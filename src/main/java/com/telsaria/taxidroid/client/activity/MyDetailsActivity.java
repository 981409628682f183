/*
 * Shows the user's contact details, payment booking choices and password, refilling the views from
 * shared preferences on each resume and writing every edit back through listeners attached once in
 * onCreate. Turning on cash or card booking reveals the password row and the register button, then
 * starts a background server check of the user's registration state. That check first validates
 * name, phone and email, shows a modal progress dialog, and handles a few statuses itself. Each
 * caller gets every other status through a callback that sets the button caption and may open a
 * registration screen. An options menu item, shown when a resource flag is set, lets the user pick
 * and store the server URI.
 */
package com.telsaria.taxidroid.client.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.telsaria.taxidroid.activity.TaxidroidActivity;
import com.telsaria.taxidroid.activity.TextChangedWatcher;
import com.telsaria.taxidroid.app.TaxidroidAlertDialog;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.registration.ReceiveCheckUserExistAction;
import com.telsaria.taxidroid.client.activity.registration.RegistrationActivity;
import com.telsaria.taxidroid.client.activity.registration.RegistrationInfoActivity;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;

import roboguice.inject.InjectView;

public class MyDetailsActivity extends TaxidroidActivity {

    @InjectView(tag = "activity_header_view")
    private TextView activityHeaderView;

    @InjectView(tag = "contactDetails_nameEdit")
    private TextView nameEdit;

    @InjectView(tag = "contactDetails_phoneEdit")
    private TextView phoneEdit;

    @InjectView(tag = "contactDetails_emailEdit")
    private TextView emailEdit;

    @InjectView(tag = "contactDetails_emailView")
    protected TextView emailView;

    @InjectView(tag = "myDetails_pinBox")
    private TableRow pinBox;

    @InjectView(tag = "myDetails_accountNumberBox")
    private TableRow accountNumberBox;

    @InjectView(tag = "myDetails_accountBookingsCheckbox")
    private CheckBox accountBookingsCheckbox;

    @InjectView(tag = "myDetails_accountNumberEdit")
    private TextView accountNumberEdit;

    @InjectView(tag = "myDetails_accountPinEdit")
    private TextView accountPinEdit;

    @InjectView(tag = "myDetails_cashBookingsCheckbox")
    protected CheckBox cashBookingsCheckbox;

    @InjectView(tag = "myDetails_cardBookingsCheckbox")
    protected CheckBox cardBookingsCheckbox;

    @InjectView(tag = "myDetails_registration")
    private Button obtainPasswordButton;

    @InjectView(tag = "myDetails_passwordEdit")
    private TextView passwordEdit;

    @InjectView(tag = "myDetails_passwordBox")
    private TableRow passwordBox;

    @Inject
    private SharedPreferences prefs;

    @Inject
    private ClientContext context;

    /**
     * One editor shared by every listener and by onPause. It is created in onCreate, so nothing
     * may write to it before that runs. The cash and card flags are only put here, and reach
     * storage at the next commit from any listener or from onPause.
     */
    protected SharedPreferences.Editor prefsEditor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initListeners, because every listener is attached to a
        // view from this layout.
        setContentView(R.layout.my_details);

        prefsEditor = prefs.edit();

        initListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Flushes values put without their own commit, notably the cash and card booking flags.
        prefsEditor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the screen always shows the stored values, including any
        // changed while another activity was in front.
        updateViews();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // super.onBackPressed finishes this activity; CLEAR_TOP then brings an existing
        // MainActivity forward and removes anything stacked above it, instead of adding a second
        // copy.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void initListeners() {
        // Each text watcher stores the trimmed text and commits at once, so the stored value
        // follows every keystroke. Typing " Ann " stores "Ann" while the field keeps the spaces.
        nameEdit.addTextChangedListener(new TextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String name = nameEdit.getText().toString().trim();

                prefsEditor.putString(C.prefs.MY_DETAILS_NAME, name);
                prefsEditor.commit();
            }
        });

        phoneEdit.addTextChangedListener(new TextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String phone = phoneEdit.getText().toString().trim();

                prefsEditor.putString(C.prefs.MY_DETAILS_PHONE, phone);
                prefsEditor.commit();
            }
        });

        emailEdit.addTextChangedListener(new TextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String email = emailEdit.getText().toString().trim();

                prefsEditor.putString(C.prefs.MY_DETAILS_EMAIL, email);
                prefsEditor.commit();
            }
        });

        // Unlike the cash and card listeners, this one also fires for the programmatic setChecked
        // in updateViews, so restoring the flag also commits it and sets the row visibility.
        accountBookingsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeAccountEditsState(isChecked);
                prefsEditor.putBoolean(C.prefs.MY_DETAILS_ACCOUNT_BOOKING, isChecked);
                prefsEditor.commit();
            }
        });

        accountNumberEdit.addTextChangedListener(new TextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String accountNumber = accountNumberEdit.getText().toString().trim();

                prefsEditor.putString(C.prefs.MY_DETAILS_ACCOUNT_NUMBER, accountNumber);
                prefsEditor.commit();
            }
        });

        accountPinEdit.addTextChangedListener(new TextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String accountPIN = accountPinEdit.getText().toString().trim();

                prefsEditor.putString(C.prefs.MY_DETAILS_ACCOUNT_PIN, accountPIN).commit();
                prefsEditor.commit();
            }
        });

        cashBookingsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked in updateViews fires this listener too; the isPressed guard skips
                // that case, so restoring the flag on resume does not start a server check. Only a
                // user tap gets through.
                if (buttonView.isPressed()) {
                    changeEmailCaptionState();
                    prefsEditor.putBoolean(C.prefs.MY_DETAILS_CASH_BOOKING, isChecked);

                    changeVisibleRegisterButtonAndPasswordBox();

                    // The check only runs when booking is switched on; switching it off just
                    // updates visibility.
                    if (cashBookingsCheckbox.isChecked()) {
                        checkRegistrationInfo(true);
                    }
                }
            }
        });

        cardBookingsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    changeEmailCaptionState();
                    prefsEditor.putBoolean(C.prefs.MY_DETAILS_CARD_BOOKING, isChecked);

                    // Visibility is recomputed from both boxes, so unticking cash while card is
                    // still ticked keeps the password row shown.
                    changeVisibleRegisterButtonAndPasswordBox();
                    if (cardBookingsCheckbox.isChecked()) {
                        checkRegistrationInfo(true);
                    }
                }
            }
        });

        passwordEdit.addTextChangedListener(new TextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String userPassword = passwordEdit.getText().toString().trim();

                prefsEditor.putString(C.prefs.MY_DETAILS_USER_PASSWORD, userPassword);
                prefsEditor.commit();
            }
        });

        // The button runs the same validation and server check as the checkboxes, but with
        // navigation to a registration screen chosen by status.
        obtainPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerUser();
            }
        });
    }

    /**
     * Empty here, but still called after each cash or card toggle and from updateViews, so an
     * override in a subclass runs at those points.
     */
    @Deprecated
    protected void changeEmailCaptionState() {
    }

    /**
     * The button, the password row and its separator share one state: shown when at least one of
     * card or cash is ticked, hidden when both are unticked. For example, cash on and card off
     * shows them, and turning cash off then hides all three.
     */
    private void changeVisibleRegisterButtonAndPasswordBox() {
        if (cardBookingsCheckbox.isChecked() || cashBookingsCheckbox.isChecked()) {
            obtainPasswordButton.setVisibility(View.VISIBLE);
            passwordBox.setVisibility(View.VISIBLE);
            findViewById(R.id.myDetails_passwordSeparator).setVisibility(View.VISIBLE);

        } else if (!cardBookingsCheckbox.isChecked() && !cashBookingsCheckbox.isChecked()) {
            obtainPasswordButton.setVisibility(View.GONE);
            passwordBox.setVisibility(View.GONE);
            findViewById(R.id.myDetails_passwordSeparator).setVisibility(View.GONE);

        }
    }

    /**
     * The account number row, the PIN row and their two separators are shown or hidden together,
     * following the account booking flag.
     */
    private void changeAccountEditsState(boolean isChecked) {

        if (!isChecked) {
            accountNumberBox.setVisibility(View.GONE);
            pinBox.setVisibility(View.GONE);

            findViewById(R.id.myDetails_accountNumberSeparator).setVisibility(View.GONE);
            findViewById(R.id.myDetails_pinSeparator).setVisibility(View.GONE);
        } else {
            accountNumberBox.setVisibility(View.VISIBLE);
            pinBox.setVisibility(View.VISIBLE);

            findViewById(R.id.myDetails_accountNumberSeparator).setVisibility(View.VISIBLE);
            findViewById(R.id.myDetails_pinSeparator).setVisibility(View.VISIBLE);
        }
    }

    /**
     * setText and setChecked here fire the watchers and the account listener, which write the same
     * values back. Cash and card are filtered out by their isPressed guards.
     */
    private void updateViews() {
        activityHeaderView.setText(R.string.myDetails_header);

        // A missing key gives null, which TextView shows as empty text.
        nameEdit.setText(prefs.getString(C.prefs.MY_DETAILS_NAME, null));
        phoneEdit.setText(prefs.getString(C.prefs.MY_DETAILS_PHONE, null));
        emailEdit.setText(prefs.getString(C.prefs.MY_DETAILS_EMAIL, null));

        accountBookingsCheckbox.setChecked(prefs.getBoolean(C.prefs.MY_DETAILS_ACCOUNT_BOOKING, false));
        // setChecked only notifies its listener when the state changes, so the rows are synced
        // explicitly for the case where the stored flag equals the current state.
        changeAccountEditsState(accountBookingsCheckbox.isChecked());
        accountNumberEdit.setText(prefs.getString(C.prefs.MY_DETAILS_ACCOUNT_NUMBER, null));
        accountPinEdit.setText(prefs.getString(C.prefs.MY_DETAILS_ACCOUNT_PIN, null));

        cashBookingsCheckbox.setChecked(prefs.getBoolean(C.prefs.MY_DETAILS_CASH_BOOKING, false));
        cardBookingsCheckbox.setChecked(prefs.getBoolean(C.prefs.MY_DETAILS_CARD_BOOKING, false));

        passwordEdit.setText(prefs.getString(C.prefs.MY_DETAILS_USER_PASSWORD, null));

        changeEmailCaptionState();

        // Validation here shows no toasts, but when name, phone and email are all filled in, every
        // resume starts a server check with the progress dialog to set the button caption.
        changeTextRegisterButton(cardBookingsCheckbox.isChecked() || cashBookingsCheckbox.isChecked() ? true : false);

        changeVisibleRegisterButtonAndPasswordBox();
    }

    /**
     * Called on the main thread from onPostExecute, and only for statuses that
     * handlerRegistrationStatus does not end with its own toast, so implementations may touch
     * views directly.
     */
    private interface ResponseStatusNotHandledCallback {
        void notHandled(ResponseStatus responseStatus);
    }

    // Validates the contact fields and asks the server about the user's registration state;
    // statuses not handled here are passed to the callback.
    private boolean handlerRegistrationStatus(final ResponseStatusNotHandledCallback callback, boolean showNullMsg) {
        // Returned as false when a field fails validation and no task is started. The method
        // returns true once the task has been launched.
        boolean executeCheckRegistrationTask = false;
        String name = nameEdit.getText().toString().trim();
        if (name.length() == 0) {
            if (showNullMsg) {
                Toast.makeText(MyDetailsActivity.this, R.string.myDetails_registration_nameNullMsg, Toast.LENGTH_LONG)
                        .show();
            }

            return executeCheckRegistrationTask;
        }

        String phone = phoneEdit.getText().toString().trim();
        // The phone needs at least five characters after trimming: "1234" is rejected and "12345"
        // passes.
        if (phone.length() == 0 || phone.length() < 5) {
            if (showNullMsg) {
                Toast.makeText(MyDetailsActivity.this, R.string.myDetails_registration_phoneNullMsg, Toast.LENGTH_LONG)
                        .show();
            }

            return executeCheckRegistrationTask;
        }

        String email = emailEdit.getText().toString().trim();
        if (email.length() == 0) {
            if (showNullMsg) {
                Toast.makeText(MyDetailsActivity.this, R.string.myDetails_registration_EmailNullMsg, Toast.LENGTH_LONG)
                        .show();
            }

            return executeCheckRegistrationTask;
        }

        // The id must match the progress case in onCreateDialog; that dialog is not cancelable and
        // is only closed in onPostExecute.
        showDialog(C.dialogs.CHECK_REGISTARTION_PROGRESS);

        @SuppressWarnings("unchecked")
        AsyncTask<Void, Void, ResponseStatus> asyncTask = new AsyncTask<Void, Void, ResponseStatus>() {

            @Override
            protected ResponseStatus doInBackground(Void... params) {
                // The email comes from preferences rather than the field. The field's watcher
                // commits each trimmed change, so this matches the value validated above.
                ReceiveCheckUserExistAction action = new ReceiveCheckUserExistAction(
                        prefs.getString(C.prefs.MY_DETAILS_EMAIL, null), context.deviceInfo);
                // A null result is treated in onPostExecute as a network problem.
                return executeAction(action);
            }

            @Override
            protected void onPostExecute(ResponseStatus status) {
                // The dialog is dismissed first so that it closes on every outcome, including the
                // early returns below.
                dismissDialog(C.dialogs.CHECK_REGISTARTION_PROGRESS);
                // Null and these three statuses end here with a toast and never reach the caller's
                // callback.
                if (status == null) {
                    Toast.makeText(MyDetailsActivity.this, R.string.myDetails_registration_networkProblemsMsg,
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (status == ResponseStatus.SMARTPHONE_VALIDATION_FAILED) {
                    Toast.makeText(MyDetailsActivity.this, R.string.myDetails_registration_bannedDeviceMsg,
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (status == ResponseStatus.FIELDS_VALIDATION_FAILED) {
                    Toast.makeText(MyDetailsActivity.this, R.string.myDetails_registration_emailValidationFailsMsg,
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (status == ResponseStatus.INDIVIDUAL_ON_HOLD) {
                    Toast.makeText(MyDetailsActivity.this, R.string.myDetails_registration_userOnHoldMsg,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Every other status, including the registration states each caller maps to a
                // caption, goes to the caller.
                callback.notHandled(status);
            }
        };
        asyncTask.execute(null, null);

        return true;
    }

    private void registerUser() {
        // Status to screen: RECOVERING_IN_PROGRESS opens registration with reset mode false, and
        // USER_ALREADY_EXISTS opens it with reset mode true. USER_INFO_NOT_FOUND opens it with the
        // send-code extra, and any other status opens it without extras. Validation toasts are
        // shown because showNullMsg is true.
        handlerRegistrationStatus(new ResponseStatusNotHandledCallback() {
            @Override
            public void notHandled(ResponseStatus responseStatus) {
                if (responseStatus == ResponseStatus.RECOVERING_IN_PROGRESS) {
                    obtainPasswordButton.setText(R.string.myDetails_getPasswordFinishRegistration);

                    Intent intent = new Intent(MyDetailsActivity.this, RegistrationActivity.class);
                    intent.putExtra(C.extras.REGISTRATION_RESET_PASSWORD_MODE, false);
                    startActivity(intent);
                } else if (responseStatus == ResponseStatus.USER_ALREADY_EXISTS) {
                    obtainPasswordButton.setText(R.string.myDetails_getPasswordForgotPassword);
                    Intent intent = new Intent(MyDetailsActivity.this, RegistrationActivity.class);
                    intent.putExtra(C.extras.REGISTRATION_RESET_PASSWORD_MODE, true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MyDetailsActivity.this, RegistrationActivity.class);
                    // The register caption is set first and then replaced by the
                    // finish-registration caption for every status except USER_INFO_NOT_FOUND.
                    obtainPasswordButton.setText(R.string.myDetails_getPasswordRegister);

                    if (responseStatus == ResponseStatus.USER_INFO_NOT_FOUND) {
                        intent.putExtra(C.extras.REGISTRATION_SEND_CODE, true);
                    } else {
                        obtainPasswordButton.setText(R.string.myDetails_getPasswordFinishRegistration);
                    }

                    startActivity(intent);
                }
            }
        }, true);
    }

    /**
     * Called with true from the cash and card listeners. With false, USER_INFO_NOT_FOUND would
     * fall through to the finish-registration caption and no activity would start.
     */
    private void checkRegistrationInfo(final boolean setRegisterButtonTitle){
        handlerRegistrationStatus(new ResponseStatusNotHandledCallback() {
            @Override
            public void notHandled(ResponseStatus responseStatus) {
                if (responseStatus == ResponseStatus.RECOVERING_IN_PROGRESS) {
                    obtainPasswordButton.setText(R.string.myDetails_getPasswordFinishRegistration);
                } else if (responseStatus == ResponseStatus.USER_ALREADY_EXISTS) {
                    obtainPasswordButton.setText(R.string.myDetails_getPasswordForgotPassword);
                    // The forgot-password notice is built in onCreateDialog.
                    showDialog(C.dialogs.FORGOT_PASSWORD);
                } else if (setRegisterButtonTitle && responseStatus == ResponseStatus.USER_INFO_NOT_FOUND) {
                    obtainPasswordButton.setText(R.string.myDetails_getPasswordRegister);
                    // A user unknown to the server is sent to the registration info screen
                    // straight after ticking a booking option.
                    startActivity(new Intent(MyDetailsActivity.this, RegistrationInfoActivity.class));
                } else {
                    obtainPasswordButton.setText(R.string.myDetails_getPasswordFinishRegistration);
                }
            }
        }, true);
    }

    /**
     * Sets only the button caption, without dialogs or navigation. Mapping: RECOVERING_IN_PROGRESS
     * gives finish-registration, USER_ALREADY_EXISTS gives forgot-password, USER_INFO_NOT_FOUND
     * gives register, and anything else gives finish-registration.
     */
    private void changeTextRegisterButton(boolean setRegisterButtonTitle) {
        handlerRegistrationStatus(new ResponseStatusNotHandledCallback() {
            @Override
            public void notHandled(ResponseStatus responseStatus) {
                if (responseStatus == ResponseStatus.RECOVERING_IN_PROGRESS) {
                    obtainPasswordButton.setText(R.string.myDetails_getPasswordFinishRegistration);
                } else if (responseStatus == ResponseStatus.USER_ALREADY_EXISTS) {
                    obtainPasswordButton.setText(R.string.myDetails_getPasswordForgotPassword);
                } else if (responseStatus == ResponseStatus.USER_INFO_NOT_FOUND) {
                    obtainPasswordButton.setText(R.string.myDetails_getPasswordRegister);
                } else {
                    obtainPasswordButton.setText(R.string.myDetails_getPasswordFinishRegistration);
                }
            }
        }, false);
    }

    /**
     * Activity caches managed dialogs per id, so each case here is built once and the URI
     * preselection in the server URI case reflects the stored value at first creation.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog result = null;
        switch (id) {
            case C.dialogs.SELECT_SERVER_URI:
                String activeUri = prefs.getString(C.context.SERVER_URI, null);
                String[] uris = getResources().getStringArray(R.array.serverUris);
                // Stays -1 when no URI is stored or the stored one is not in the array, so no item
                // starts selected. With duplicate entries the last match wins.
                int position = -1;
                for (int i = 0; i < uris.length; i++) {
                    if (uris[i].equals(activeUri)) {
                        position = i;
                    }
                }
                TaxidroidAlertDialog.TaxidroidBuilder builder = new TaxidroidAlertDialog.TaxidroidBuilder(this);
                builder.setTitle("Server URI")
                        .setSingleChoiceItems(R.array.serverUris, position, null)
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog dlg = (AlertDialog) dialog;
                                // The list is read when OK is pressed rather than tracked per
                                // click, because the item listener passed above is null.
                                int position = dlg.getListView().getCheckedItemPosition();
                                // When nothing is selected a toast is shown and no URI is stored.
                                if (position == AdapterView.INVALID_POSITION) {
                                    Toast.makeText(MyDetailsActivity.this, "???", Toast.LENGTH_LONG).show();
                                } else {
                                    // A fresh editor is used and committed at once, so the choice
                                    // is saved even if this activity never pauses, and it is
                                    // independent of prefsEditor.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    String[] uris = getResources().getStringArray(R.array.serverUris);
                                    editor.putString(C.context.SERVER_URI, uris[position]);
                                    editor.commit();
                                }
                            }
                        });
                result = builder.create();
                break;
            case C.dialogs.CHECK_REGISTARTION_PROGRESS:
                // The last two arguments make the dialog indeterminate and not cancelable.
                result = ProgressDialog.show(this, getString(R.string.myDetails_checkRegistrationProgressHeader),
                        getString(R.string.myDetails_checkRegistrationProgressMsg), true, false);
                break;
            case C.dialogs.FORGOT_PASSWORD:
                result = new TaxidroidAlertDialog.TaxidroidBuilder(this)
                        .setTitle(R.string.myDetails_forgotPasswordDialogHieader)
                        .setMessage(R.string.myDetails_forgotPasswordMsg)
                        .setPositiveButton(R.string.myDetails_forgotPasswordOkButton, null).create();
                break;
            default:
                // Ids not handled here go to the superclass, which may build its own dialogs or
                // return null.
                result = super.onCreateDialog(id, args);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        // The menu is always inflated, but returning the resource flag as false keeps it from
        // being shown, so the server URI item is only reachable when showServerList is true.
        return getResources().getBoolean(R.bool.showServerList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the server URI item is handled. Others return false so that normal menu processing
        // continues.
        if (item.getItemId() == R.id.myDetails_menuServerUri) {
            showDialog(C.dialogs.SELECT_SERVER_URI);
        } else {
            return false;
        }
        return true;
    }
}
