/*
 * Lists the user's jobs and opens ViewMyJobActivity for a chosen row. On creation, and again
 * whenever the switcher changes, it runs a LogoutAction and then logs in, either with the account
 * method or as a public user. loggedInRunnable, which every one of these logins shares, installs
 * ReceiveMyJobListAction once and refreshes the list and switcher on the UI thread. Each row shows
 * the job number, status, date, pickup and drop-off, with the last three struck through for
 * cancelled jobs.
 */
package com.telsaria.taxidroid.client.activity.jobs;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.telsaria.taxidroid.activity.list.CollectionListActivity;
import com.telsaria.taxidroid.app.utils.BooleanUtils;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.job.ReceiveMyJobListAction;
import com.telsaria.taxidroid.client.actions.login.LogoutAction;
import com.telsaria.taxidroid.client.activity.LoginDelegator;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.ws.pojo.JobItem;
import com.telsaria.taxidroid.widget.TaxidroidSwitcherView;

import java.text.SimpleDateFormat;

import roboguice.inject.InjectView;

public class MyJobsActivity extends CollectionListActivity<JobItem> {

    @Inject
    protected ClientContext context;

    @Inject
    protected LoginDelegator loginDeligator;

    @Inject
    protected SharedPreferences prefs;

    @InjectView(tag = "activity_header_view")
    private TextView activityHeaderView;
    @InjectView(tag = "myBookings_switcher")
    protected TaxidroidSwitcherView switcherView;

    /**
     * Assigned after initListeners runs; the switcher callbacks read this field only when a button
     * is clicked, by which time it is set.
     */
    protected Runnable loggedInRunnable;

    public MyJobsActivity() {
        super(null, ViewMyJobActivity.class);

        emptyListMessageString = R.string.myBookings_noJobs;
    }

    @Override
    protected int getContentView() {
        return R.layout.my_bookings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityHeaderView.setText(R.string.myBookings_header);
        initListeners();
        updateViews();
        loggedInRunnable = new Runnable() {
            public void run() {
                // The list action is created on the first completed login and reused after later
                // ones.
                if (getAction() == null) {
                    setAction(new ReceiveMyJobListAction());
                }

                // Adapter and switcher updates are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshAdapter();
                        updateViews();
                    }
                });
            }
        };

        // Any earlier session is ended first; the selected login method then chooses between the
        // account login and the public login.
        executeAction(new LogoutAction());
        if (loginDeligator.isAccountLoginMethodSelected()) {
            loginAsAccount(loggedInRunnable);
        } else {
            loginAsPublicUser(loggedInRunnable);
        }
    }

    protected void initListeners() {
        switcherView.setOnSwitchedListener(new TaxidroidSwitcherView.OnSwitchedListener() {
            public void onSwitchedLeftButton() {
                // Left side: log out, then try the account login with a fallback.
                executeAction(new LogoutAction());
                // fall back to the public user login if the account login fails
                Runnable loginFailedCallback = new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                loginAsPublicUser(loggedInRunnable);
                            }
                        });
                    }
                };
                // loggedInRunnable is passed both to the login method and to loginAndRun.
                LoginDelegator.AccountLoginMethod accountLoginMethod =
                        loginDeligator.new AccountLoginMethod(loggedInRunnable, loginFailedCallback);
                loginDeligator.loginAndRun(accountLoginMethod, loggedInRunnable);
            }

            public void onSwitchedRightButton() {
                // Right side: log out, then try the public login with a fallback.
                executeAction(new LogoutAction());
                // fall back to the account login if the public user login fails
                Runnable loginFailedCallback = new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                loginAsAccount(loggedInRunnable);
                            }
                        });
                    }
                };
                LoginDelegator.BasePublicLoginMethod publicLoginMethod;
                // The cash-booking preference, false when unset, chooses the cash login over the
                // credit card login.
                if (prefs.getBoolean(C.prefs.MY_DETAILS_CASH_BOOKING, false)) {
                    publicLoginMethod =
                            loginDeligator.new CashLoginMethod(loggedInRunnable, loginFailedCallback);
                } else {
                    publicLoginMethod =
                            loginDeligator.new CreditCardLoginMethod(loggedInRunnable, loginFailedCallback);
                }
                publicLoginMethod.setShowNotRegistredNotification(false);
                loginDeligator.loginAndRun(publicLoginMethod, loggedInRunnable);
            }
        });
    }

    protected void updateViews() {
        // The switcher is shown only when both user and account logins are offered. Each side is
        // disabled while the context holds a login request key for it; the right side checks both
        // the user and the email request keys.
        if (loginDeligator.isUserAndAccountLoginMethodSelected()) {
            boolean enableLeftButton = !context.containsKey(C.context.ACCOUNT_LOGIN_REQUEST);
            boolean enableRightButton = !context.containsKey(C.context.USER_LOGIN_REQUEST) &&
                    !context.containsKey(C.context.EMAIL_LOGIN_REQUEST);
            switcherView.setEnableLeftButton(enableLeftButton);
            switcherView.setEnableRightButton(enableRightButton);
            switcherView.setVisibleSwitcher(View.VISIBLE);
        } else {
            switcherView.setVisibleSwitcher(View.GONE);
        }
    }

    @Override
    public View getItemView(JobItem jobItem, View view, ViewGroup viewGroup) {
        View itemView = view;
        // A recycled row view is reused, and a new one is inflated only when none is passed in.
        if (itemView == null) {
            itemView = View.inflate(this, R.layout.my_bookings_item, null);
        }
        String header = String.format(getString(R.string.myBookings_item_jobHeader), jobItem.number);
        TextView headerView = (TextView)itemView.findViewById(R.id.myBookingsItem_headerView);
        headerView.setText(header);
        TextView statusView = (TextView)itemView.findViewById(R.id.myBookingsItem_statusView);
        // The status reads done only when BooleanUtils.isFalse reports active as false; a
        // cancelled job overwrites it below.
        statusView.setText(BooleanUtils.isFalse(jobItem.active) ? R.string.myBookings_item_done : R.string.myBookings_item_active);
        TextView dateView = (TextView)itemView.findViewById(R.id.myBookingsItem_dateView);
        // A new formatter is built for each row from the pattern stored in resources.
        dateView.setText(new SimpleDateFormat(getString(R.string.myBookings_item_jobTimeFormat)).format(jobItem.jobDate));
        TextView pickup = (TextView)itemView.findViewById(R.id.myBookingsItem_pickupView);
        pickup.setText(jobItem.pickup);
        TextView dropoff = (TextView)itemView.findViewById(R.id.myBookingsItem_dropoffView);
        dropoff.setText(jobItem.drop);
        // The flag is cleared as well as set because a recycled view may still carry
        // strike-through from a cancelled row; the header is never struck through.
        if (BooleanUtils.isFalse(jobItem.cancelled)) {
            dateView.setPaintFlags(dateView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            pickup.setPaintFlags(pickup.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            dropoff.setPaintFlags(dropoff.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            dateView.setPaintFlags(dateView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            statusView.setText(R.string.myBookings_item_cancelled);
            pickup.setPaintFlags(pickup.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            dropoff.setPaintFlags(dropoff.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        return itemView;
    }

    /**
     * Unlike the switcher's version, this passes no failure callback, so a fallback login that
     * fails does not fall back again and the two switcher fallbacks cannot loop.
     */
    protected void loginAsPublicUser(Runnable loggedInRunnable) {
        LoginDelegator.BasePublicLoginMethod publicLoginMethod;
        if (prefs.getBoolean(C.prefs.MY_DETAILS_CASH_BOOKING, false)) {
            publicLoginMethod =
                    loginDeligator.new CashLoginMethod(loggedInRunnable);
        } else {
            publicLoginMethod =
                    loginDeligator.new CreditCardLoginMethod(loggedInRunnable);
        }
        publicLoginMethod.setShowNotRegistredNotification(false);
        loginDeligator.loginAndRun(publicLoginMethod, loggedInRunnable);
    }

    /**
     * This also passes no failure callback, so it ends the fallback chain started by the right
     * switcher button.
     */
    protected void loginAsAccount(Runnable loggedInRunnable) {
        LoginDelegator.AccountLoginMethod accountLoginMethod =
                    loginDeligator.new AccountLoginMethod(loggedInRunnable);
        loginDeligator.loginAndRun(accountLoginMethod, loggedInRunnable);
    }
}
