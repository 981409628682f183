package com.telsaria.taxidroid.client.activity.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaria.taxidroid.BookingServerRule;
import com.telsaria.taxidroid.app.ClassExtendersProvider;
import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.client.actions.address.ReceiveAddressListAction;
import com.telsaria.taxidroid.client.actions.job.ReceiveJobPriceAction;
import com.telsaria.taxidroid.client.actions.job.SendConfirmJobAction;
import com.telsaria.taxidroid.client.actions.login.CustomerAccountLoginAction;
import com.telsaria.taxidroid.client.actions.login.RegisteredCardUserLoginAction;
import com.telsaria.taxidroid.client.activity.MainActivity;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.Contact;
import com.telsaria.taxidroid.client.pojo.CreditCard;
import com.telsaria.taxidroid.client.pojo.DeviceInfo;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.ShortAddress;
import com.telsaria.taxidroid.client.pojo.SpecialInstruction;
import com.telsaria.taxidroid.client.pojo.Stop;
import com.telsaria.taxidroid.client.pojo.enums.AddressSearchType;
import com.telsaria.taxidroid.client.pojo.enums.PaymentType;
import com.telsaria.taxidroid.client.ws.pojo.AuthFieldValue;
import com.telsaria.taxidroid.client.ws.pojo.ConfirmJobResponse;
import com.telsaria.taxidroid.client.ws.pojo.enums.LoginFieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * My bookings and the monitor screen, run from the main screen against the stand-in server; the
 * jobs are booked in the setup through the app's own actions.
 */
@RunWith(RobolectricTestRunner.class)
public class MyBookingsTest {
    @Rule
    public BookingServerRule rule = new BookingServerRule();

    @Test
    public void listsTheBookingsOfEachLoginAndOpensOne() throws Exception {
        details("1001", "john@example.com", "");
        ConfirmJobResponse job = book(rule, true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getWindow().getDecorView().findViewWithTag("main_my_bookings").performClick();
        ActivityController<MyJobsActivity> controller = Robolectric.buildActivity(MyJobsActivity.class, shadowOf(main).getNextStartedActivity());
        Activity list = controller.create().get();
        assertEquals(list.getString(R.string.collection_list_loading_message), shown(list));
        controller.start().resume().visible();
        await(() -> shown(list).equals("1 Booking " + job.number));
        ListView listView = (ListView) list.findViewById(R.id.collection_list);
        View item = listView.getAdapter().getView(0, null, listView);
        assertEquals("Active", text(item, R.id.myBookingsItem_statusView));
        assertEquals("221 Baker Street, London NW1 6XE", text(item, R.id.myBookingsItem_pickupView));
        assertTrue(!list.findViewById(R.id.switcher_leftButton).isEnabled() && list.findViewById(R.id.switcher_rightButton).isEnabled());

        listView.performItemClick(item, 0, 0);
        Activity view = Robolectric.buildActivity(ViewMyJobActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        Intent monitor = shadowOf(view).getNextStartedActivity();
        assertEquals(MonitorJobActivity.class.getName(), monitor.getComponent().getClassName());
        assertEquals(job.jobId, monitor.getSerializableExtra("MONITOR_JOB_ID"));

        // John's card login has no bookings
        list.findViewById(R.id.switcher_rightButton).performClick();
        await(() -> shown(list).equals("You have no bookings."));
    }

    @Test
    public void eachSwitcherLoginFallsBackToTheOtherWhenItFails() throws Exception {
        details("3003", "anna@example.com", "secret123");
        book(rule, true);
        ConfirmJobResponse cardJob = book(rule, false);
        Activity list = myBookings();
        await(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        // the account is on hold: Anna's card login takes over
        list.findViewById(R.id.switcher_leftButton).performClick();
        await(() -> shown(list).equals("1 Booking " + cardJob.number));

        // a wrong password: the account login takes over
        details("1001", "anna@example.com", "wrong-password");
        list.findViewById(R.id.switcher_rightButton).performClick();
        await(() -> shown(list).equals("1 Booking 000001"));
        assertEquals(list.getString(R.string.main_cashUserLogin_wrongPasswordMsg), ShadowToast.getTextOfLatestToast());
    }

    private Activity myBookings() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getWindow().getDecorView().findViewWithTag("main_my_bookings").performClick();
        return Robolectric.buildActivity(MyJobsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void details(String account, String email, String password) {
        PreferenceManager.getDefaultSharedPreferences(rule.app()).edit()
                .putString("MY_DETAILS_NAME", "John Smith").putString("MY_DETAILS_PHONE", "+447700900555")
                .putString("MY_DETAILS_EMAIL", email).putString("MY_DETAILS_USER_PASSWORD", password)
                .putBoolean("MY_DETAILS_CARD_BOOKING", true).putBoolean("MY_DETAILS_ACCOUNT_BOOKING", true)
                .putString("MY_DETAILS_ACCOUNT_NUMBER", account).commit();
    }

    /** The count and first header of a shown list, else the message shown instead. */
    private static String shown(Activity list) {
        ListView listView = (ListView) list.findViewById(R.id.collection_list);
        if (list.findViewById(R.id.collection_list_box).getVisibility() == View.VISIBLE && listView.getAdapter().getCount() > 0)
            return listView.getAdapter().getCount() + " " + text(listView.getAdapter().getView(0, null, listView), R.id.myBookingsItem_headerView);
        return text(list, R.id.collection_list_empty_text);
    }

    static String text(Activity activity, String tag) {
        return ((TextView) activity.getWindow().getDecorView().findViewWithTag(tag)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Books a job two hours ahead from the first two seed addresses, by account 1001 or by Anna's card. */
    static ConfirmJobResponse book(BookingServerRule rule, boolean account) {
        DeviceInfo device = new DeviceInfo();
        if (account) {
            AuthFieldValue number = new AuthFieldValue(), caller = new AuthFieldValue();
            number.key = LoginFieldType.ACCOUNT;
            number.value = "1001";
            caller.key = LoginFieldType.CALLER;
            caller.value = "John Smith";
            rule.execute(new CustomerAccountLoginAction(device, new ArrayList<AuthFieldValue>(Arrays.asList(number, caller))));
        } else {
            rule.execute(new RegisteredCardUserLoginAction(device, "anna@example.com", "secret123"));
        }
        ClientContext context = rule.get(ClientContext.class);
        ReceiveAddressListAction addresses = new ReceiveAddressListAction();
        addresses.addressType = AddressSearchType.P;
        List<ShortAddress> seed = new ArrayList<ShortAddress>(rule.execute(addresses));
        Job job = new Job();
        job.service = context.availableServices[0];
        job.asap = false;
        job.date = new Date((System.currentTimeMillis() / 60000 + 120) * 60000);
        job.stops = new ArrayList<Stop>();
        for (ShortAddress address : seed.subList(0, 3)) {
            Stop stop = new Stop();
            stop.address = address;
            job.stops.add(stop);
        }
        job.contact = new Contact();
        job.contact.name = "John Smith";
        job.contact.phone = "+447700900555";
        job.paymentType = account ? PaymentType.INVOICE : PaymentType.CREDIT_CARD;
        job.notes = "Ring the bell";
        job.instructions = Arrays.asList(new SpecialInstruction());
        job.instructions.get(0).typeId = context.availableInstructions.get(job.service.id)[1].id;
        if (account) {
            job.references = Arrays.asList(context.availableReferences[0]);
            job.references.get(0).value = "IT";
        } else {
            job.creditCard = new CreditCard();
            job.creditCard.number = "4111111111111111";
            job.creditCard.holderName = "ANNA LEE";
            job.creditCard.expiryMonth = "12";
            job.creditCard.expiryYear = "39";
            job.creditCard.securityNumber = "123";
        }
        ReceiveJobPriceAction price = rule.get(ClassExtendersProvider.class).getInstance(ReceiveJobPriceAction.class);
        price.job = job;
        job.price = rule.execute(price).price;
        return rule.execute(new SendConfirmJobAction(job));
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
