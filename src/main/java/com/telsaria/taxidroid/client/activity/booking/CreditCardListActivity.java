/*
 * Lists the user's saved cards through the generic list superclass, which is given the receive
 * action that loads them. The creditCard field is shared by the click handlers and the managed
 * dialogs. Each handler stores the chosen card there before calling showDialog, and onCreateDialog
 * and onPrepareDialog read it. Deletion runs the delete action on a background thread behind a
 * non-cancelable progress dialog and then reloads the list. Pressing back removes any card already
 * put on the current job.
 */
package com.telsaria.taxidroid.client.activity.booking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.telsaria.taxidroid.actions.WsResult;
import com.telsaria.taxidroid.activity.TaxidroidActivityDelegator;
import com.telsaria.taxidroid.activity.list.CollectionListActivity;
import com.telsaria.taxidroid.app.ClassExtendersProvider;
import com.telsaria.taxidroid.app.TaxidroidAlertDialog;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.job.ReceiveCreditCardsAction;
import com.telsaria.taxidroid.client.actions.job.SendDeleteCreditCardAction;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.CreditCard;
import com.telsaria.taxidroid.client.ws.pojo.BaseResponse;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Lists saved cards loaded by ReceiveCreditCardsAction. Tapping a card puts it on currentJob and
 * opens the confirm dialog, asking for the security code first if the setting requires it. A long
 * press offers deletion.
 */
public class CreditCardListActivity extends CollectionListActivity<CreditCard> {
    @InjectView(tag = "activity_header_view")
    private TextView activityHeaderView;

    @Inject
    private ClientContext clientContext;
    @Inject
    private ConfirmBookingDelegator confirmBookingDelegator;
    @Inject
    private ClassExtendersProvider extendersProvider;

    @InjectView(tag = "creditCardList_new")
    private Button newButton;

    /**
     * The card the dialogs act on. It must be set before the security code or delete dialog is
     * shown, because their button handlers read this field when clicked.
     */
    private CreditCard creditCard;

    /**
     * The superclass receives the action it uses to fetch the cards.
     */
    public CreditCardListActivity() {
        super(new ReceiveCreditCardsAction());
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        activityHeaderView.setText(R.string.creditCardList_header);

        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen to start is looked up through extendersProvider instead of using
                // CreditCardActivity directly. This screen is not finished, so back returns to the
                // list.
                Intent intent = new Intent(CreditCardListActivity.this,
                        extendersProvider.get(CreditCardActivity.class));
                startActivity(intent);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped card is kept in the field because the security code dialog's OK
                // handler reads it later.
                creditCard = adapter.getEntity(i);
                // When a code is required, the card is put on the job only after a valid code is
                // entered in the security code dialog.
                if (clientContext.settings.cvcRequiredForExistingCreditCard) {
                    // enter security code dialog
                    showDialog(C.dialogs.ENTER_CREDIT_CARD_CODE);
                } else {
                    clientContext.currentJob.creditCard = creditCard;
                    // confirm credit card dialog
                    showDialog(C.dialogs.CONFIRM_JOB_CONFIRM);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The card stays local until Delete is chosen, so Cancel, which has no action,
                // leaves the field unchanged.
                final CreditCard card = adapter.getEntity(i);
                List<TaxidroidActivityDelegator.PopupMenuItem> popupMenuItems = new ArrayList<TaxidroidActivityDelegator.PopupMenuItem>();
                popupMenuItems.add(new TaxidroidActivityDelegator.PopupMenuItem(getString(R.string.creditCardList_popupMenu_delete), new Runnable() {
                    @Override
                    public void run() {
                        creditCard = card;
                        // delete confirmation dialog
                        showDialog(C.dialogs.DELETE_CREDIT_CARD_CONFIRM);
                    }
                }));

                popupMenuItems.add(new TaxidroidActivityDelegator.PopupMenuItem(getString(R.string.creditCardList_popupMenu_cancel), null));
                // The popup is titled with the card's number.
                delegator.showPopupMenu(card.number, popupMenuItems);
                // Returning true consumes the long press, so the item click handler does not also
                // fire.
                return true;
            }
        });
    }

    @Override
    @SuppressWarnings({"deprecation"})
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Card dialogs are built here. Any other id, the confirm one too, goes to the delegator.
        Dialog dialog;
        switch (id) {
            // enter security code dialog
            case C.dialogs.ENTER_CREDIT_CARD_CODE:
                LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.enter_security_code, null);
                final EditText securityNumberEdit = (EditText) layout.findViewById(R.id.creditCardList_enterSecurityCodeEdit);
                final TaxidroidAlertDialog.TaxidroidBuilder builder = new TaxidroidAlertDialog.TaxidroidBuilder(this);
                builder.setTitle(R.string.creditCardList_enterCode_header)
                        .setView(layout)
                        .setNegativeButton(R.string.creditCardList_enterCode_cancel, null)
                        .setPositiveButton(R.string.creditCardList_enterCode_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String code = securityNumberEdit.getText().toString();
                                // A non-numeric or empty code only shows a toast and closes the
                                // dialog. The card is not put on the job, so the user must tap the
                                // card again.
                                if (!code.matches("\\d+")) {
                                    Toast.makeText(CreditCardListActivity.this,
                                            R.string.creditCardList_enterCode_incorrentSecurityCodeMsg,
                                            Toast.LENGTH_LONG).show();
                                    dialogInterface.dismiss();
                                } else {
                                    // The code is written onto the selected card before that card
                                    // becomes the job's card.
                                    creditCard.securityNumber = code;
                                    clientContext.currentJob.creditCard = creditCard;
                                    dialogInterface.dismiss();
                                    showDialog(C.dialogs.CONFIRM_JOB_CONFIRM);
                                }
                            }
                        });
                final AlertDialog alertDialog = builder.create();
                dialog = alertDialog;
                // The keyboard is forced open once the code field gains focus. The window belongs
                // to the dialog created just above.
                securityNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            alertDialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            );
                        }
                    }
                });
                break;
            // delete confirmation dialog
            case C.dialogs.DELETE_CREDIT_CARD_CONFIRM:
                final TaxidroidAlertDialog.TaxidroidBuilder deleteBuilder = new TaxidroidAlertDialog.TaxidroidBuilder(this);
                // Managed dialogs are created once and then reused; onPrepareDialog sets the
                // message for the card at hand before each showing.
                deleteBuilder.setTitle(R.string.creditCardList_deleteConfirm_header)
                        .setMessage(getString(R.string.creditCardList_deleteConfirm_msg, creditCard.number))
                        .setNegativeButton(R.string.creditCardList_deleteConfirm_cancel, null)
                        .setPositiveButton(R.string.creditCardList_deleteConfirm_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // The field is read when OK is clicked, so it deletes the card
                                // chosen for this showing.
                                deleteCreditCard(creditCard);
                            }
                        });
                dialog = deleteBuilder.create();
                break;
            // delete progress dialog
            case C.dialogs.DELETE_CREDIT_CARD_PROGRESS:
                // The progress dialog is indeterminate and not cancelable, so the user cannot
                // dismiss it while the delete runs.
                dialog = ProgressDialog.show(this, getString(R.string.creditCardList_deleteProgress_header),
                        getString(R.string.creditCardList_deleteProgress_msg), true, false);
                break;
            default:
                // The ids not handled above, including the confirm dialog, are built by the
                // delegator.
                dialog = confirmBookingDelegator.onCreateDialog(id, args);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        switch (id) {
            case C.dialogs.ENTER_CREDIT_CARD_CODE:
                // This dialog is reused, so the previous code is cleared before each showing.
                EditText editText = (EditText) dialog.findViewById(R.id.creditCardList_enterSecurityCodeEdit);
                // Clearing the field makes each showing start with an empty code.
                editText.setText("");
                break;
            case C.dialogs.DELETE_CREDIT_CARD_CONFIRM:
                // The builder's message view is the only view in the dialog's custom panel.
                ((TextView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0))
                        .setText(getString(R.string.creditCardList_deleteConfirm_msg, creditCard.number));
                break;
        }
    }

    /**
     * The card is passed into execute rather than read from the field, so a later change of the
     * field does not affect the running delete.
     */
    private void deleteCreditCard(final CreditCard creditCard) {
        // The progress dialog must be shown before the task starts, because onPostExecute
        // dismisses it unconditionally.
        showDialog(C.dialogs.DELETE_CREDIT_CARD_PROGRESS);
        new AsyncTask<CreditCard, Void, WsResult<BaseResponse>>() {
            @Override
            protected WsResult<BaseResponse> doInBackground(CreditCard... params) {
                // The delete action runs on the background thread and WsResult wraps it for
                // onPostExecute.
                SendDeleteCreditCardAction action = new SendDeleteCreditCardAction(params[0].id);
                executeAction(action);
                return new WsResult<BaseResponse>(action);
            }

            @Override
            protected void onPostExecute(WsResult<BaseResponse> result) {
                // onPostExecute runs on the UI thread. The list is reloaded so the deleted card
                // disappears, and then the progress dialog is closed.
                refreshAdapter();
                dismissDialog(C.dialogs.DELETE_CREDIT_CARD_PROGRESS);
            }
        }.execute(creditCard);
    }

    @Override
    protected int getContentView() {
        // The superclass inflates this layout as the screen's content.
        return R.layout.credit_card_list;
    }

    @Override
    public View getItemView(CreditCard entity, View convertView, ViewGroup viewGroup) {
        // A recycled row is reused without inflating. Both texts are set every time because a
        // recycled row still shows the previous card.
        if (convertView == null)
            convertView = View.inflate(this, R.layout.credit_card_list_item, null);

        ((TextView) convertView.findViewById(R.id.credirCardListItem_number)).setText(entity.number);
        ((TextView) convertView.findViewById(R.id.credirCardListItem_type)).setText(entity.type);

        return convertView;
    }

    @Override
    public void onBackPressed() {
        // Leaving the list drops any card put on the job, e.g. one chosen before the confirm
        // dialog was dismissed.
        clientContext.currentJob.creditCard = null;
        super.onBackPressed();
    }
}
