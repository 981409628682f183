/*
 * Shows one input row per booking reference of the current job, checks the entered values and then
 * moves on to the booking screen. Each reference gets a spinner, a free-text field or a combined
 * spinner-plus-field box, chosen from its mustBeInList and showOptions flags. The widget is kept
 * in refViews so that updateRefOptions can refill it later. References form trees through
 * dependOn: a new parent value loads the child's option list, either from a per-value cache or
 * from a background ReceiveReferenceOptionsAction, and then redraws the child and everything below
 * it. Values are written straight into the Reference objects, and checkRequiredFields reads them
 * when Continue is pressed.
 */
package com.telsaria.taxidroid.client.activity.booking;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.telsaria.taxidroid.activity.TextChangedWatcher;
import com.telsaria.taxidroid.app.ClassExtendersProvider;
import com.telsaria.taxidroid.app.utils.BooleanUtils;
import com.telsaria.taxidroid.app.utils.StringUtils;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.job.ReceiveReferenceOptionsAction;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.Reference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectView;

public class ReferencesActivity extends BaseMakeBookingActivity {

    @Inject
    private ClassExtendersProvider extendersProvider;

    @Inject
    private ClientContext context;

    @InjectView(tag = "activity_header_view")
    private TextView activityHeaderView;

    @InjectView(tag = "bookingDetails_refGroupBox")
    private LinearLayout refGroupBox;

    @InjectView(tag = "bookingDetails_continueButton")
    private Button continueButton;

    /**
     * Maps each reference to the widget that addReferenceView returned for it. It stays null until
     * updateViews finds at least one reference, and updateRefOptions reads the widget's type from
     * it to decide how to fill and select.
     */
    private Map<Reference, View> refViews = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.references);

        initJob();
        initListeners();
        updateViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every reference in context.availableReferences loses its entered value when this screen
        // is destroyed.
        if (context.availableReferences != null) {
            for (Reference ref : context.availableReferences) {
                if (ref.value != null)
                    ref.value = null;
            }
        }
    }

    protected void updateViews() {
        activityHeaderView.setText(R.string.references_header);

        final Job job = context.currentJob;
        // Nothing is built when the job has no references, and refViews then stays null.
        if (job.references != null && job.references.size() > 0) {
            // All widgets are created before any is filled, because updateRefOptions recurses into
            // dependants and looks each one up in refViews.
            refViews = new HashMap<Reference, View>();
            for (Reference ref : job.references) {
                refViews.put(ref, addReferenceView(ref));
            }

            // update parent refs first
            for (Reference ref : job.references) {
                // Only root references are refreshed here. updateRefOptions walks down from each
                // root, so every reference inside a dependOn tree is reached through its root.
                if (ref.dependOn == null) {
                    updateRefOptions(ref);
                }
            }
        }
    }

    protected void initListeners() {
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@SuppressWarnings("unused") View view) {
                // The booking continues only when checkRequiredFields finds no problem. Otherwise
                // that method has already shown a toast naming the reference.
                if (checkRequiredFields()) {
                    continueJobBooking();
                }
            }
        });
    }

    /**
     * Builds the row for one reference, appends it to refGroupBox and returns the widget that
     * updateRefOptions fills. That is a Spinner when mustBeInList and showOptions are both true,
     * an AutoCompleteTextView when both are false, and the box holding a spinner and an edit field
     * for any other combination. The adapter starts empty, and options arrive only through
     * updateRefOptions.
     */
    private View addReferenceView(final Reference ref) {
        final View refView = View.inflate(this, R.layout.reference, null);

        TextView nameView = (TextView) refView.findViewById(R.id.bookingDetails_refNameView);
        // Mandatory references are marked with a trailing asterisk, so "Cost centre" is shown as
        // "Cost centre *".
        nameView.setText(BooleanUtils.isTrue(ref.mandatory) ? ref.name + " *" : ref.name);

        refGroupBox.addView(refView);

        final ArrayAdapter<String> valueAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
        valueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final View result;

        final Spinner spinner = (Spinner) refView.findViewById(R.id.bookingDetails_refValueSpinner);
        final AutoCompleteTextView valueCompleteEdit = (AutoCompleteTextView) refView.findViewById(R.id.bookingDetails_refValueEdit);
        final RelativeLayout refValueBox = (RelativeLayout) refView.findViewById(R.id.bookingDetails_refValueBox);
        if (BooleanUtils.isTrue(ref.mustBeInList) && BooleanUtils.isTrue(ref.showOptions)) {
            spinner.setAdapter(valueAdapter);
            valueCompleteEdit.setVisibility(View.GONE);
            refValueBox.setVisibility(View.GONE);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, @SuppressWarnings("unused") View view, int position, @SuppressWarnings("unused") long id) {
                    // Position 0 is the placeholder that updateRefOptions inserts first after
                    // clearing, so picking it clears the value. Any other position stores that
                    // option's text.
                    ref.value = position == 0 ? null : valueAdapter.getItem(position);

                    // set depend refs
                    for (Reference depRef : context.currentJob.references) {
                        if (ref.id.equals(depRef.dependOn)) {
                            setRefOptions(ref.value, depRef);
                            updateRefOptions(depRef);
                        }
                    }
                }

                public void onNothingSelected(@SuppressWarnings("unused") AdapterView<?> adapterView) {
                    // do nothing
                }
            });

            result = spinner;
        } else if (BooleanUtils.isFalse(ref.mustBeInList) && BooleanUtils.isFalse(ref.showOptions)) {
            valueCompleteEdit.setAdapter(valueAdapter);
            spinner.setVisibility(View.GONE);
            refValueBox.setVisibility(View.GONE);

            valueCompleteEdit.addTextChangedListener(new TextChangedWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    String value = valueCompleteEdit.getText().toString();
                    // Without a pattern the text is trimmed, so " AB12 " is stored as "AB12". With
                    // a pattern it is kept exactly as typed, and checkRequiredFields matches it
                    // against the pattern.
                    if (ref.pattern == null) {
                        value = value.trim();
                    }
                    // An empty field leaves the value null, which checkRequiredFields treats as
                    // not filled.
                    if (value.length() > 0) {
                        ref.value = value;
                    } else {
                        ref.value = null;
                    }

                    // set depend refs
                    String matchedOption = null;
                    // Only text equal to one of the current options is passed on to dependants.
                    // Free text that matches none passes null, and setRefOptions then clears their
                    // options.
                    if (ref.options != null) {
                        for (String option : ref.options) {
                            if (option.equals(value)) {
                                matchedOption = option;
                                break;
                            }
                        }
                    }

                    for (Reference depRef : context.currentJob.references) {
                        if (ref.id.equals(depRef.dependOn)) {
                            setRefOptions(matchedOption, depRef);
                            updateRefOptions(depRef);
                        }
                    }
                }
            });

            result = valueCompleteEdit;
        } else {
            // In combined mode the spinner offers the options and the edit field holds the value.
            // A choice from the list is copied into the field, and typing into the field stays
            // possible.
            final Spinner valueCompleteSpinner = (Spinner) refValueBox.findViewById(R.id.bookingDetails_refValueCompleteSpinner);
            final AutoCompleteTextView completeEdit = (AutoCompleteTextView) refValueBox.findViewById(R.id.bookingDetails_refValueCompleteEdit);

            valueCompleteSpinner.setAdapter(valueAdapter);
            spinner.setVisibility(View.GONE);
            valueCompleteEdit.setVisibility(View.GONE);

            valueCompleteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(@SuppressWarnings("unused") AdapterView<?> parent, @SuppressWarnings("unused") View view, int position, @SuppressWarnings("unused") long id) {
                    String value = valueAdapter.getItem(position);
                    // Copying the choice into the edit field fires its watcher below, which sets
                    // ref.value and refreshes the dependants. The placeholder at position 0 is no
                    // choice and leaves the field as it is.
                    if (position > 0)
                        completeEdit.setText(value);
                }

                public void onNothingSelected(@SuppressWarnings("unused") AdapterView<?> adapterView) {
                    // do nothing
                }
            });

            completeEdit.addTextChangedListener(new TextChangedWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    String value = completeEdit.getText().toString();
                    // Trims and matches the same way as the edit-only branch above. In combined
                    // mode only this watcher writes ref.value.
                    if (ref.pattern == null)
                        value = value.trim();
                    if (value.length() > 0) {
                        ref.value = value;
                    } else {
                        ref.value = null;
                    }

                    // set depend refs
                    String matchedOption = null;
                    if (ref.options != null) {
                        for (String option : ref.options) {
                            if (option.equals(value)) {
                                matchedOption = option;
                                break;
                            }
                        }
                    }

                    for (Reference depRef : context.currentJob.references) {
                        if (ref.id.equals(depRef.dependOn)) {
                            setRefOptions(matchedOption, depRef);
                            updateRefOptions(depRef);
                        }
                    }
                }
            });

            // The whole box is returned, and updateRefOptions finds both inner widgets inside it
            // by id.
            result = refValueBox;
        }
        return result;
    }

    /**
     * Option lists are cached per parent value in optionsBuff. On a cache miss the list is fetched
     * in the background, and depRef.options keeps its old value until the result arrives, if the
     * parent still has that value then. A null result is not cached, so the same parent value is
     * fetched again next time.
     */
    private void setRefOptions(final String refValue, final Reference depRef) {
        if (refValue == null) {
            // With no parent value, the dependant has no options.
            depRef.options = null;
        } else {
            if (depRef.optionsBuff == null)
                depRef.optionsBuff = new HashMap<String, String[]>();
            if (depRef.optionsBuff.containsKey(refValue))  {
                depRef.options = depRef.optionsBuff.get(refValue);
            } else {
                //noinspection unchecked
                new AsyncTask<Void, Void, String[]>() {
                    @Override
                    protected String[] doInBackground(Void... params) {
                        // Runs off the UI thread. onPostExecute, which runs on the UI thread, acts
                        // on the returned array only when it is not null.
                        return executeAction(new ReceiveReferenceOptionsAction(refValue, depRef.id));
                    }

                    @Override
                    protected void onPostExecute(String[] result) {
                        if (result != null) {
                            depRef.optionsBuff.put(refValue, result);
                            // A result for a parent value that is no longer chosen is only cached.
                            for (Reference ref : context.currentJob.references) {
                                if (ref.id.equals(depRef.dependOn) && refValue.equals(ref.value)) {
                                    depRef.options = result;
                                    updateRefOptions(depRef);
                                }
                            }
                        }
                    }
                }.execute(null, null);
            }
        }
    }

    /**
     * Refills one reference's widget from ref.options and restores its selection or text from
     * ref.value or ref.defaultOption. It then does the same for every reference that depends on
     * it, depth first. It needs refViews to hold a widget for ref.
     */
    private void updateRefOptions(final Reference ref) {
        final View view = refViews.get(ref);

        final ArrayAdapter<String> adapter;
        // The widget kind recorded by addReferenceView decides the mode. When neither instance
        // check matches, the widget is the combined box.
        final boolean spinner = view instanceof Spinner;
        final boolean editText = view instanceof AutoCompleteTextView;
        if (spinner) {
            adapter = (ArrayAdapter<String>) ((Spinner) view).getAdapter();
        } else if (editText) {
            adapter = (ArrayAdapter<String>) ((AutoCompleteTextView) view).getAdapter();
        } else {
            adapter = (ArrayAdapter<String>) ((Spinner) view.findViewById(R.id.bookingDetails_refValueCompleteSpinner)).getAdapter();
        }

        adapter.clear();
        // The placeholder always sits at position 0. That is why the listeners treat position 0 as
        // no choice, and why a count of 1 means there are no options.
        adapter.add(getString(R.string.reference_emptyItem));
        // Options are listed only when showOptions is true. In edit-only mode showOptions is
        // false, so the suggestion list holds just the placeholder.
        if (BooleanUtils.isTrue(ref.showOptions) && ref.options != null && ref.options.length > 0) {
            for (String option : ref.options) {
                adapter.add(option);
            }
        }

        // Dependants are redrawn before this widget's own selection below is set.
        for (Reference depRef : context.currentJob.references) {
            if (ref.id.equals(depRef.dependOn)) {
                updateRefOptions(depRef);
            }
        }

        if (spinner) {
            Spinner spinnerView = (Spinner) view;
            // A value that is no longer among the options (its parent changed) is dropped, and the
            // placeholder is shown.
            if (ref.value != null && adapter.getPosition(ref.value) < 0) {
                ref.value = null;
                spinnerView.setSelection(0);
            } else if (ref.value != null) {
                spinnerView.setSelection(adapter.getPosition(ref.value));
            } else if (StringUtils.isNotBlank(ref.defaultOption)) {
                // With no value, the default option is only preselected here and stays on the
                // reference for later refreshes.
                spinnerView.setSelection(adapter.getPosition(ref.defaultOption));
            }
            spinnerView.setPrompt(ref.tooltip != null ? ref.tooltip : ref.name);
        } else if (editText) {
            AutoCompleteTextView completeEdit = (AutoCompleteTextView) view;
            if (ref.value != null) {
                // setText fires the text watcher added in addReferenceView, which writes ref.value
                // again and refreshes the dependants.
                completeEdit.setText(ref.value);
            } else if (StringUtils.isNotBlank(ref.defaultOption)) {
                completeEdit.setText(ref.defaultOption);
                // The default is cleared after its first use. A later refresh with no value
                // therefore empties the field instead of filling in the default again.
                ref.defaultOption = "";
            } else {
                completeEdit.setText("");
            }
            // The tooltip appears as a hint in angle brackets, so the tooltip "PO number" is shown
            // as "<PO number>".
            if (ref.tooltip != null)
                completeEdit.setHint("<" + ref.tooltip + ">");
        } else {
            AutoCompleteTextView completeEdit = (AutoCompleteTextView) view.findViewById(R.id.bookingDetails_refValueCompleteEdit);
            if (ref.value != null) {
                completeEdit.setText(ref.value);
            } else if (StringUtils.isNotBlank(ref.defaultOption)) {
                completeEdit.setText(ref.defaultOption);
            }
            if (ref.tooltip != null)
                completeEdit.setHint("<" + ref.tooltip + ">");

            Spinner spinnerView = (Spinner) view.findViewById(R.id.bookingDetails_refValueCompleteSpinner);
            if (ref.value != null) {
                spinnerView.setSelection(adapter.getPosition(ref.value));
            } else if (StringUtils.isNotBlank(ref.defaultOption)) {
                spinnerView.setSelection(adapter.getPosition(ref.defaultOption));
            }
            spinnerView.setPrompt(ref.tooltip != null ? ref.tooltip : ref.name);
        }

        // A plain spinner holding only the placeholder has nothing to choose, so it is disabled.
        // It is enabled again once options arrive. Other widgets are only ever re-enabled here.
        if (spinner && adapter.getCount() == 1) {
            view.setEnabled(false);
        } else if (!view.isEnabled()) {
            view.setEnabled(true);
        }
    }

    /**
     * Checks the references in list order and stops at the first problem, showing a toast and
     * returning false. For each reference the checks run in this order: a mandatory root with no
     * value, a value that does not match the pattern, a mandatory dependant with no value (the
     * message names its parent), and then a value outside the loaded options.
     */
    private boolean checkRequiredFields() {
        final Job job = context.currentJob;
        if (job.references != null) {
            for (Reference ref : job.references) {
                if (BooleanUtils.isTrue(ref.mandatory) && ref.value == null && ref.dependOn == null) {
                    Toast.makeText(this, String.format(getString(R.string.makeBooking_selectReferenceMsg), ref.name), Toast.LENGTH_LONG).show();
                    return false;
                }
                // String.matches needs the whole value to match, so the pattern "[0-9]{4}" accepts
                // "1234" but rejects "12345".
                if (ref.value != null && StringUtils.isNotBlank(ref.pattern) && !ref.value.matches(ref.pattern)) {
                    Toast.makeText(this, String.format(getString(R.string.makeBooking_selectPatternReferenceMsg), ref.name), Toast.LENGTH_LONG).show();
                    return false;
                }
                // This is reached only for mandatory references that have a dependOn, because a
                // root with no value has already returned above.
                if (BooleanUtils.isTrue(ref.mandatory) && ref.value == null) {
                    String parentRefName = null;
                    for (Reference parentRef : job.references) {
                        if (parentRef.id.equals(ref.dependOn)) {
                            parentRefName = parentRef.name;
                            break;
                        }
                    }

                    Toast.makeText(this, String.format(getString(R.string.makeBooking_selectDependReferenceMsg), ref.name, parentRefName), Toast.LENGTH_LONG).show();
                    return false;
                }
                // Applies where mustBeInList is true but showOptions is not: the typed text must
                // equal one of the loaded options. When no options are loaded, any value is
                // rejected.
                if (BooleanUtils.isTrue(ref.mustBeInList) && BooleanUtils.isNotTrue(ref.showOptions) && ref.value != null) {
                    if (ref.options == null) {
                        Toast.makeText(this, getString(R.string.makeBooking_notValidReferenceOptionMsg, ref.name), Toast.LENGTH_LONG).show();
                        return false;
                    }
                    boolean inList = false;
                    for (String option : ref.options) {
                        if (ref.value.equals(option)) {
                            inList = true;
                            break;
                        }
                    }
                    if (!inList) {
                        Toast.makeText(this, getString(R.string.makeBooking_notValidReferenceOptionMsg, ref.name), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back does not leave directly; it shows the discard confirmation.
        showDialog(C.dialogs.JOB_DISCARD_CONFIRM);
    }

    /**
     * The class started is the one extendersProvider returns for MakeBookingActivity. This
     * activity is not finished, so going back returns here.
     */
    private void continueJobBooking() {
        Intent intent = new Intent(this,
                extendersProvider.get(MakeBookingActivity.class));
        startActivity(intent);
    }
}
