/*
 * Lets the user pick an airport and then, if it has any, one of its terminals. Tapping an airport
 * fetches its terminals on a background task while a progress dialog shows. With terminals, a
 * single-choice dialog returns the checked terminal, or the airport itself on skip. With none the
 * airport is returned directly. A null response or INVALID_REQUEST shows a toast and keeps the
 * screen open, and any other status does nothing. finish(ShortAddress) turns the choice into the
 * activity result.
 */
package com.telsaria.taxidroid.client.activity.address;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsaria.taxidroid.activity.list.CollectionListActivity;
import com.telsaria.taxidroid.app.TaxidroidAlertDialog;
import com.telsaria.taxidroid.app.utils.ArrayUtils;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.address.ReceiveAirportListAction;
import com.telsaria.taxidroid.client.actions.address.ReceiveTerminalListAction;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.pojo.ShortAddress;
import com.telsaria.taxidroid.client.pojo.enums.AddressSearchType;
import com.telsaria.taxidroid.client.ws.pojo.AddressSearchResponse;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;

import roboguice.inject.InjectView;

public class AirportListActivity extends CollectionListActivity<ShortAddress> {

    @InjectView(tag = "activity_header_view")
    private TextView activityHeaderView;

    public AirportListActivity() {
        super(new ReceiveAirportListAction(), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    /**
     * Sets only the header; the search type for terminals is worked out later from the pickup
     * extra.
     */
    protected void initViews() {
        if (getIntent().hasExtra(C.extras.ADDRESS_SEARCH_PICKUP_TYPE)) {
            activityHeaderView.setText(R.string.addressList_pickupHeader);
        } else if (getIntent().hasExtra(C.extras.ADDRESS_SEARCH_ENROUTE_TYPE)) {
            activityHeaderView.setText(R.string.addressList_enrouteHeader);
        } else {
            activityHeaderView.setText(R.string.addressList_dropoffHeader);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.airport_list;
    }

    @Override
    protected void refreshList() {
        super.refreshList();

        // Bound on every refresh because listView can be null before the list exists.
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1, int i, long arg3) {
                    // Both the id and the whole entity are passed, so the airport itself can be
                    // returned on skip or when it has no terminals.
                    loadTerminals(adapter.getEntity(i).id, adapter.getEntity(i));
                }
            });
        }
    }

    public View getItemView(ShortAddress entity, View view, ViewGroup viewGroup) {
        View itemView = View.inflate(this, R.layout.address_list_item, null);
        TextView textView = (TextView) itemView.findViewById(R.id.addressListItem_addressNameView);

        textView.setText(entity.formattedAddress);

        return itemView;
    }

    /**
     * The progress dialog stays up while terminals are fetched off the UI thread. It is dismissed
     * before any result is handled.
     */
    private void loadTerminals(final String airportId, final ShortAddress airport) {
        // onCreateDialog builds this as an indeterminate ProgressDialog that cannot be cancelled,
        // so the user waits for the task.
        showDialog(C.dialogs.TERMINALS_LOAD_PROGRESS);

        new AsyncTask<Void, Void, AddressSearchResponse>() {
            @Override
            protected AddressSearchResponse doInBackground(Void... params) {
                // Runs off the UI thread; a null response is later treated as a network problem.
                // The pickup extra gives P, anything else D, as in the address search.
                return executeAction(new ReceiveTerminalListAction(airportId, airport.formattedAddress,
                        getIntent().hasExtra(C.extras.ADDRESS_SEARCH_PICKUP_TYPE) ? AddressSearchType.P : AddressSearchType.D));
            }

            @Override
            protected void onPostExecute(final AddressSearchResponse result) {
                dismissDialog(C.dialogs.TERMINALS_LOAD_PROGRESS);

                // Only null, INVALID_REQUEST and OK are handled; other statuses close the progress
                // dialog and leave the list as it was.
                if (result == null) {
                    Toast.makeText(AirportListActivity.this, R.string.airportList_getTerminalsNetworkProblemsMsg, Toast.LENGTH_LONG).show();
                } else if (result.status == ResponseStatus.INVALID_REQUEST) {
                    Toast.makeText(AirportListActivity.this, R.string.airportList_getTerminalsInvalidRequest, Toast.LENGTH_LONG).show();
                } else if (result.status == ResponseStatus.OK) {
                    // run() is called directly, so this body executes at once on the UI thread
                    // that onPostExecute runs on.
                    new Runnable() {
                        public void run() {
                            if (ArrayUtils.isNotEmpty(result.addresses)) {
                                final ShortAddress[] addresses = result.addresses;
                                // Names are filled in the same order as addresses, so a checked
                                // list position indexes straight back into the array.
                                String[] addressNames = new String[addresses.length];
                                for (int i = 0; i < addressNames.length; i++) {
                                    addressNames[i] = addresses[i].getAddress();
                                }

                                TaxidroidAlertDialog.TaxidroidBuilder builder = new TaxidroidAlertDialog.TaxidroidBuilder(AirportListActivity.this);
                                // Item 0 starts checked and the item listener is null, so taps
                                // just move the check mark. With three terminals and the second
                                // checked, OK reads position 1 and returns addresses[1].
                                builder.setTitle(R.string.airportList_getTerminals_selectFromListTitle)
                                        .setSingleChoiceItems(addressNames, 0, null)
                                        .setNegativeButton(R.string.airportList_getTerminals_skipButton, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                removeDialog(C.dialogs.SELECT_ADDRESS_FROM_LIST);
                                                // Skip returns the airport without a terminal.
                                                finish(airport);
                                            }
                                        })
                                        .setPositiveButton(R.string.airportList_getTerminals_selectFromListOk, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                removeDialog(C.dialogs.SELECT_ADDRESS_FROM_LIST);
                                                finish(addresses[((AlertDialog) dialog).getListView().getCheckedItemPosition()]);
                                            }
                                        });

                                builder.create().show();
                            } else {
                                // An airport with no terminals is returned as it is.
                                finish(airport);
                            }
                        }
                    }.run();
                }
            }
        }.execute(null, null);
    }

    protected void finish(ShortAddress address) {
        // A null address yields RESULT_CANCELED with no SELECTED_ADDRESS extra.
        if (address != null) {
            getIntent().putExtra(C.extras.SELECTED_ADDRESS, address);
            setResult(RESULT_OK, getIntent());
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch (id) {
            // Only the terminal progress dialog is built here; every other id goes to the
            // superclass.
            case C.dialogs.TERMINALS_LOAD_PROGRESS:
                dialog = ProgressDialog.show(this, getString(R.string.airportList_getTerminals_progressHeader),
                        getString(R.string.airportList_getTerminals_progressMsg), true, false);
                break;
            default:
                dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

}
