/*
 * Shows a searchable list of addresses and returns the tapped one to the calling screen. onCreate
 * sets the action's search type from the intent extras, wires the search button and sets the
 * header. A search stores the trimmed text on the shared action, disables the button and refreshes
 * the adapter. refreshList then reports network problems for that search, re-enables the button
 * and binds the row click. The row click puts the chosen ShortAddress under SELECTED_ADDRESS and
 * finishes with RESULT_OK.
 */
package com.telsaria.taxidroid.client.activity.address;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telsaria.taxidroid.activity.list.CollectionListActivity;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.address.ReceiveAddressListAction;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.pojo.ShortAddress;
import com.telsaria.taxidroid.client.pojo.enums.AddressSearchType;

import roboguice.inject.InjectView;

public class AddressListActivity extends CollectionListActivity<ShortAddress> {

    @InjectView(tag = "searchAddressBar_searchButton")
    private Button searchButton;

    @InjectView(tag = "searchAddressBar_searchEdit")
    private EditText searchEdit;

    @InjectView(tag = "activity_header_view")
    private TextView activityHeaderView;

    public AddressListActivity() {
        super(new ReceiveAddressListAction(), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // After the superclass setup, the action's search type is P when the pickup extra is
        // present and D otherwise, so an en-route search also searches as D.
        super.onCreate(savedInstanceState);

        ((ReceiveAddressListAction) action).addressType = getIntent().hasExtra(C.extras.ADDRESS_SEARCH_PICKUP_TYPE) ? AddressSearchType.P : AddressSearchType.D;

        initListeners();
        initViews();
    }

    private void initListeners() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                ReceiveAddressListAction addressAction = (ReceiveAddressListAction) action;

                String addressName = searchEdit.getText().toString().trim();
                // Input such as "   " trims to an empty string and clears addressName to null
                // instead of sending an empty name.
                if (addressName.length() > 0) {
                    addressAction.addressName = addressName;
                } else {
                    addressAction.addressName = null;
                }

                // A disabled button marks the coming refresh as one started by a search, which
                // refreshList checks before it shows the network toast; it also blocks repeat taps
                // until the list returns.
                searchButton.setEnabled(false);

                refreshAdapter();

                delegator.hideKeyboard(searchEdit);
            }
        });

    }


    private void initViews() {
        // The en-route extra changes only the header text here, not the search type.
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
        return R.layout.address_list;
    }

    @Override
    protected void refreshList() {
        super.refreshList();
        // A search ends here (its button still disabled), so its network problems are known now.
        if (!searchButton.isEnabled() && ((ReceiveAddressListAction) action).networkProblems) {
            Toast.makeText(AddressListActivity.this, R.string.networkProbleams, Toast.LENGTH_LONG).show();
        }
        // Re-enabled after every refresh, so a later refresh not started by a tap never shows the
        // network toast.
        searchButton.setEnabled(true);

        if (listView != null) {
            // Bound on every refresh because listView can still be null earlier; position i
            // indexes the adapter's current entities.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1, int i, long arg3) {
                    // The launching intent itself is reused as the result intent.
                    getIntent().putExtra(C.extras.SELECTED_ADDRESS, adapter.getEntity(i));
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            });
        }
    }

    public View getItemView(ShortAddress entity, View view, ViewGroup viewGroup) {
        // Each row is inflated anew and shows only the address's formattedAddress.
        View itemView = View.inflate(this, R.layout.address_list_item, null);
        TextView textView = (TextView) itemView.findViewById(R.id.addressListItem_addressNameView);

        textView.setText(entity.formattedAddress);

        return itemView;
    }
}
