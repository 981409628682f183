/*
 * Lets the user tick the special instructions offered for the current job's service and give each
 * one a parameter value; pressing OK writes the ticked ones into the job's instructions.
 * updateViews builds one row per SpecialInstructionField and keeps an InstructionHolder for it.
 * Checking a row's box shows and prefills the value widget suited to its parameter type, using the
 * job's existing instruction or else the preference value. Date parameters are entered through the
 * SET_DATE dialog, which finds its row again by the random view id passed in the dialog arguments.
 */
package com.telsaria.taxidroid.client.activity.booking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.inject.Inject;
import com.telsaria.taxidroid.activity.TaxidroidActivity;
import com.telsaria.taxidroid.app.TaxidroidAlertDialog;
import com.telsaria.taxidroid.app.utils.BooleanUtils;
import com.telsaria.taxidroid.app.utils.StringUtils;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.SpecialInstruction;
import com.telsaria.taxidroid.client.pojo.SpecialInstructionField;
import com.telsaria.taxidroid.client.pojo.enums.InstructionParameterType;
import com.telsaria.taxidroid.widget.TaxidroidTimePicker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import roboguice.inject.InjectView;

public class SpecialInstructionsActivity extends TaxidroidActivity {

    @Inject
    protected ClientContext context;

    @Inject
    protected LayoutInflater inflater;

    @InjectView(tag = "activity_header_view")
    private TextView activityHeaderView;

    @InjectView(tag = "specialInstructionsBox")
    private LinearLayout specialInstructionsBox;

    @InjectView(tag = "specialInstructions_okButton")
    private Button okButton;

    /**
     * Holds one entry per row, in the order of the service's instruction fields. The OK handler
     * reads each row's checkbox and value widget through these entries.
     */
    protected List<InstructionHolder> holders = new ArrayList<InstructionHolder>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.special_instructions);

        activityHeaderView.setText(R.string.specialInstructions_header);

        initListeners();
        updateViews();
    }

    protected void initListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The job's instruction list is rebuilt from the checked rows only, so unchecking
                // a row drops its earlier instruction.
                context.currentJob.instructions = new ArrayList<SpecialInstruction>();
                for (InstructionHolder holder : holders) {
                    if (holder.checkBox.isChecked()) {
                        String value = null;
                        // Rows without a parameter have no value widget, so their instruction is
                        // stored with a null value.
                        if (holder.view != null)
                            if (holder.view instanceof EditText)
                                value = ((EditText) holder.view).getText().toString();
                            else
                                value = (String) ((Spinner) holder.view).getSelectedItem();

                        // When parameterExists is true, the condition reduces to the value being
                        // empty, whatever parameterMandatory is. For the value "" both bracketed
                        // terms hold and the row is skipped; for "5" the first term fails and the
                        // row is kept.
                        if (holder.instruction.parameterExists && (!holder.instruction.parameterExists || !StringUtils.isNotEmpty(value)) && (!holder.instruction.parameterExists || !holder.instruction.parameterMandatory || !StringUtils.isNotEmpty(value)))
                            continue;

                        SpecialInstruction instruction = new SpecialInstruction();
                        instruction.typeId = holder.instruction.id;
                        instruction.value = value;
                        instruction.field = holder.instruction;
                        instruction.name = holder.instruction.name;
                        context.currentJob.instructions.add(instruction);
                    }
                }
                // An empty selection is stored as null, not as an empty list.
                if (context.currentJob.instructions.isEmpty())
                    context.currentJob.instructions = null;

                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void updateViews() {
        // Instruction fields are looked up by the current job's service id. A service with no
        // entry makes this screen fail at once.
        SpecialInstructionField[] instructions = context.availableInstructions.get(context.currentJob.service.id);
        if (instructions == null)
            throw new IllegalStateException("there is no instructions for service: " + context.currentJob.service);

        // Clearing first keeps holders and rows in step if the views are built again.
        holders.clear();
        specialInstructionsBox.removeAllViews();

        for (final SpecialInstructionField instruction : instructions) {
            final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.special_instruction_item, null);
            // Each row gets a random view id, so that the SET_DATE dialog can find this row again
            // through the id passed in its arguments.
            final int layoutId = new Random().nextInt(Integer.MAX_VALUE);
            layout.setId(layoutId);
            final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.specialInstructions_checkBox);
            //noinspection ConstantConditions
            checkBox.setText(instruction.name);
            final EditText edit = (EditText) layout.findViewById(R.id.specialInstructions_valueEdit);
            final Spinner spinner = (Spinner) layout.findViewById(R.id.specialInstructions_valuesSpinner);

            InstructionHolder holder = new InstructionHolder();
            holder.instruction = instruction;
            holder.checkBox = checkBox;
            holders.add(holder);

            // Only rows with a parameter get a value widget: the Spinner for ENUM and the EditText
            // for every other type.
            if (BooleanUtils.isTrue(instruction.parameterExists)) {
                if (instruction.parameterType == InstructionParameterType.ENUM) {
                    holder.view = spinner;
                } else {
                    holder.view = edit;
                }
            }

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Unchecking empties and hides both widgets, so checking the box again starts
                    // from the prefill below.
                    if (!b) {
                        edit.setText(null);
                        edit.setVisibility(View.GONE);
                        spinner.setVisibility(View.GONE);
                        spinner.setSelection(-1);
                    } else if (BooleanUtils.isTrue(instruction.parameterExists)) {
                        if (instruction.parameterType == InstructionParameterType.ENUM) {
                            // The adapter is built anew on each check. With no values, the spinner
                            // gets an empty list.
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(SpecialInstructionsActivity.this, android.R.layout.simple_spinner_item, instruction.values != null ? instruction.values : new String[0]);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(adapter);
                            spinner.setVisibility(View.VISIBLE);
                        } else if (instruction.parameterType == InstructionParameterType.INTEGER) {
                            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        } else if (instruction.parameterType == InstructionParameterType.FLOAT) {
                            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        } else if (instruction.parameterType == InstructionParameterType.DATE) {
                            // Date rows cannot be typed into. The field only reacts to clicks,
                            // which open SET_DATE for this row's id.
                            edit.setClickable(true);
                            edit.setFocusable(false);
                            edit.setFocusableInTouchMode(false);
                            edit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Bundle args = new Bundle();
                                    args.putInt("layoutId", layoutId);
                                    // The dialog is built anew for this row: a reused one would
                                    // keep the row of its first showing.
                                    removeDialog(C.dialogs.SET_DATE);
                                    showDialog(C.dialogs.SET_DATE, args);
                                }
                            });
                        }

                        // The prefill takes the value the job already holds for this instruction
                        // id, and falls back to preferenceValue.
                        String value = null;
                        if (context.currentJob.instructions != null)
                            for (SpecialInstruction inst : context.currentJob.instructions) {
                                if (inst.typeId == instruction.id) {
                                    value = inst.value;
                                    break;
                                }
                            }

                        if (value == null && instruction.preferenceValue != null)
                            value = instruction.preferenceValue;

                        if (value != null)
                            if (instruction.parameterType == InstructionParameterType.ENUM) {
                                // Stays -1 when the value is not among the options or there are none.
                                int index = -1;
                                   for (int i = 0; instruction.values != null && i < instruction.values.length; i++) {
                                       if (instruction.values[i].equals(value)) {
                                           index = i;
                                           break;
                                       }
                                   }
                                spinner.setSelection(index);
                            } else {
                                edit.setText(value);
                            }

                        if (instruction.parameterType != InstructionParameterType.ENUM)
                            edit.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Checking the box here runs the listener above, which shows and prefills the value
            // widget. That is why the listener is set before this step.
            if (context.currentJob.instructions != null)
                for (SpecialInstruction inst : context.currentJob.instructions) {
                    if (inst.typeId == instruction.id) {
                        checkBox.setChecked(true);
                        break;
                    }
                }

            specialInstructionsBox.addView(layout);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, final Bundle args) {
        Dialog dialog;

        switch (id) {
            case C.dialogs.SET_DATE: {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View selectTimeView = inflater.inflate(R.layout.set_time, null,
                        false);
                TaxidroidAlertDialog.TaxidroidBuilder builder = new TaxidroidAlertDialog.TaxidroidBuilder(this);
                builder.setTitle(R.string.bookingDetails_instructions_dateDialogHeader)
                        .setView(selectTimeView)
                        .setPositiveButton(R.string.bookingDetails_instructions_dateDialogOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int whichButton) {
                                final TaxidroidTimePicker timePicker = (TaxidroidTimePicker) ((AlertDialog) dialog).findViewById(R.id.taxidroidTimePicker);
                                final Calendar calendar = Calendar.getInstance();
                                // The picker's date is combined with its hour and minute, and
                                // seconds are set to 0. A chosen day with 14:30 gives that day at
                                // 14:30:00.
                                calendar.setTime(timePicker.getDate());
                                calendar.set(Calendar.MINUTE, timePicker.getMinutes());
                                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                                calendar.set(Calendar.SECOND, 0);

                                // The row is found again by the random id from updateViews, and
                                // its edit field receives the date and time in the default
                                // locale's format.
                                final int layoutId = args.getInt("layoutId");
                                final EditText edit = (EditText) SpecialInstructionsActivity.this.findViewById(layoutId).findViewById(R.id.specialInstructions_valueEdit);
                                edit.setText(DateFormat.getDateTimeInstance().format(calendar.getTime()));
                            }
                        })
                        .setNegativeButton(R.string.bookingDetails_instructions_dateDialogCancel, null);

                dialog = builder.create();
                break;
            }

            default: {
                dialog = super.onCreateDialog(id, args);
            }
        }

        return dialog;
    }

    /**
     * Binds one row's instruction field, checkbox and value widget. The view stays null for
     * instructions without a parameter.
     */
    private static class InstructionHolder {
        private SpecialInstructionField instruction;
        private CheckBox checkBox;
        private View view;
    }
}
