/*
 * Runs client actions end to end against BookingServer over HTTP: logins, address and price
 * lookups, confirming, following and cancelling a job, and registration. Two failure paths are
 * covered as well. Each action is built with new and run through the rule's executor, so injection
 * and WsAction's error handling behave as on a screen. Server-side helpers such as dispatch,
 * expireSessions and lastActivationCode put the server into states the client must handle, such as
 * a lost session that forces the stored login to be replayed. Session data lives in the injected
 * ClientContext and carries from one action to the next within a test.
 */
package com.telsaria.taxidroid.client.actions;

import static com.telsaria.taxidroid.BookingServerRule.auth;
import static com.telsaria.taxidroid.BookingServerRule.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.telsaria.taxidroid.BookingServerRule;
import com.telsaria.taxidroid.app.ClassExtendersProvider;
import com.telsaria.taxidroid.client.actions.address.ReceiveAddressListAction;
import com.telsaria.taxidroid.client.actions.job.CheckInstructionsAction;
import com.telsaria.taxidroid.client.actions.job.ReceiveDriverPositionAction;
import com.telsaria.taxidroid.client.actions.job.ReceiveJobAction;
import com.telsaria.taxidroid.client.actions.job.ReceiveJobPriceAction;
import com.telsaria.taxidroid.client.actions.job.ReceiveJobVersionAction;
import com.telsaria.taxidroid.client.actions.job.ReceiveMyJobListAction;
import com.telsaria.taxidroid.client.actions.job.ReceiveReferenceOptionsAction;
import com.telsaria.taxidroid.client.actions.job.SendCancelJobAction;
import com.telsaria.taxidroid.client.actions.job.SendConfirmJobAction;
import com.telsaria.taxidroid.client.actions.login.CustomerAccountLoginAction;
import com.telsaria.taxidroid.client.actions.login.RegisteredCashUserLoginAction;
import com.telsaria.taxidroid.client.actions.login.SimpleCardUserLoginAction;
import com.telsaria.taxidroid.client.actions.registration.ReceiveCheckUserExistAction;
import com.telsaria.taxidroid.client.actions.registration.ReceiveConfirmPasswordAction;
import com.telsaria.taxidroid.client.actions.registration.SendNewRegistrationAction;
import com.telsaria.taxidroid.client.app.C;
import com.telsaria.taxidroid.client.app.ClientContext;
import com.telsaria.taxidroid.client.pojo.Contact;
import com.telsaria.taxidroid.client.pojo.CreditCard;
import com.telsaria.taxidroid.client.pojo.DeviceInfo;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.ShortAddress;
import com.telsaria.taxidroid.client.pojo.SpecialInstruction;
import com.telsaria.taxidroid.client.pojo.Stop;
import com.telsaria.taxidroid.client.pojo.enums.AddressSearchType;
import com.telsaria.taxidroid.client.pojo.enums.JobStatus;
import com.telsaria.taxidroid.client.pojo.enums.PaymentType;
import com.telsaria.taxidroid.client.ws.DateTransformer;
import com.telsaria.taxidroid.client.ws.pojo.AuthFieldValue;
import com.telsaria.taxidroid.client.ws.pojo.BaseResponse;
import com.telsaria.taxidroid.client.ws.pojo.ConfirmJobResponse;
import com.telsaria.taxidroid.client.ws.pojo.LoginResponse;
import com.telsaria.taxidroid.client.ws.pojo.PriceResponse;
import com.telsaria.taxidroid.client.ws.pojo.enums.LoginFieldType;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import flexjson.JSONSerializer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's actions against the stand-in booking server: a whole booking, the account login and
 * the registration, each through the ActionExecutor as the screens run them.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingCallsTest {
    /**
     * A fresh server and fresh preference entries for each test.
     */
    @Rule
    public BookingServerRule rule = new BookingServerRule();

    /**
     * One empty DeviceInfo sent with every login and registration call.
     */
    private final DeviceInfo device = new DeviceInfo();

    /**
     * A card user books a job step by step, then loses the session and keeps working once the
     * login is replayed.
     */
    @Test
    public void cardUserBooksAndFollowsTheJobAfterALostSession() {
        // larger requests go gzipped as json/gzip
        PreferenceManager.getDefaultSharedPreferences(rule.app()).edit().putBoolean("json_compress", true).commit();
        // The login returns just its status; the services and instruction types used below come
        // from ClientContext.
        assertEquals(ResponseStatus.OK, rule.execute(new SimpleCardUserLoginAction(device, "+447700900555", "Bob Hope", "bob@example.com")));
        ClientContext context = rule.get(ClientContext.class);
        ReceiveAddressListAction addressList = new ReceiveAddressListAction();
        addressList.addressType = AddressSearchType.P;
        // Copied into a list so the stops can take the first two addresses by index, which needs
        // at least two.
        List<ShortAddress> addresses = new ArrayList<ShortAddress>(rule.execute(addressList));

        Job job = new Job();
        job.service = context.availableServices[0];
        job.asap = false;
        // Rounds now down to a whole minute and adds 120. For example 1,000,030,000 ms gives
        // 16,667 + 120 = 16,787 minutes, which is 1,007,220,000 ms. Later checks compare dates to
        // this exact value.
        job.date = new Date((System.currentTimeMillis() / 60000 + 120) * 60000);
        job.stops = Arrays.asList(stop(addresses.get(0)), stop(addresses.get(1)));
        job.contact = new Contact();
        job.paymentType = PaymentType.CREDIT_CARD;
        job.instructions = Arrays.asList(new SpecialInstruction());
        // availableInstructions is keyed by service id; the first instruction type of the chosen
        // service is used.
        job.instructions.get(0).typeId = context.availableInstructions.get(job.service.id)[0].id;
        job.instructions.get(0).value = "two";
        // The same instruction is first refused with a worded value, then accepted with digits.
        assertEquals(ResponseStatus.INSTRUCTION_VALIDATION_FAILED, rule.execute(new CheckInstructionsAction(job)).status);
        job.instructions.get(0).value = "2";
        assertEquals(ResponseStatus.OK, rule.execute(new CheckInstructionsAction(job)).status);

        // Made through ClassExtendersProvider rather than new, so whichever class it supplies is
        // the one run; the job is set afterwards.
        ReceiveJobPriceAction priceAction = rule.get(ClassExtendersProvider.class).getInstance(ReceiveJobPriceAction.class);
        priceAction.job = job;
        PriceResponse price = rule.execute(priceAction);
        // formattedGross must be gross with two decimals after the currency code; for example,
        // 12.5 gives GBP 12.50.
        assertEquals(String.format("GBP %.2f", price.price.gross), price.price.formattedGross);
        job.price = price.price;
        job.creditCard = card("4111111111111112");
        // One card number is declined and the other accepted, so the same job is confirmed only on
        // the second try.
        assertEquals(ResponseStatus.CREDIT_CARD_PAYMENT_FAILED, rule.execute(new SendConfirmJobAction(job)).status);
        job.creditCard = card("4111111111111111");
        ConfirmJobResponse confirmed = rule.execute(new SendConfirmJobAction(job));
        assertEquals(ResponseStatus.OK, confirmed.status);
        // Confirmation must keep the requested date exactly.
        assertEquals(job.date, confirmed.date);
        // The new job's number must head the user's job list.
        assertEquals(confirmed.number, rule.execute(new ReceiveMyJobListAction()).iterator().next().number);

        // The job moves to DRIVER_ON_WAY and every session is dropped, so the next call meets a
        // lost session.
        rule.server.dispatch(confirmed.jobId, JobStatus.DRIVER_ON_WAY, null);
        rule.server.expireSessions();
        // 401, then the card login is replayed and the call made again
        assertEquals(2, (int) rule.execute(new ReceiveJobVersionAction(confirmed.jobId)));
        Job loaded = rule.execute(new ReceiveJobAction(confirmed.jobId));
        assertEquals(JobStatus.DRIVER_ON_WAY, loaded.status);
        assertEquals(job.date, loaded.date);
        // Loaded instructions carry their type's field, named by the server.
        assertEquals("Child seats", loaded.instructions.get(0).field.name);
        BaseResponse cancelled = rule.execute(new SendCancelJobAction(loaded));
        assertEquals(ResponseStatus.OK, cancelled.status);
        // The cancel is accepted but reports a late cancellation in errorMessage.
        assertTrue(cancelled.errorMessage.startsWith("Late cancellation"));
        // A second cancel of the same job is refused with its own status.
        assertEquals(ResponseStatus.JOB_ALREADY_CANCELLED, rule.execute(new SendCancelJobAction(loaded)).status);
    }

    /**
     * For an account that needs a PIN, a missing PIN leaves the field valid and a wrong one marks
     * it invalid. A second account logs in and gets its payment types and references.
     */
    @Test
    public void accountLoginAsksForThePinAndFillsReferenceOptions() {
        LoginResponse noPin = rule.execute(new CustomerAccountLoginAction(device, auth("2002", "Peter Brown")));
        // Index 2 is the PIN field, after account and caller.
        assertEquals(LoginFieldType.PIN, noPin.loginFields[2].key);
        assertTrue(noPin.loginFields[2].valid);
        List<AuthFieldValue> wrongPin = auth("2002", "Peter Brown");
        wrongPin.add(field(LoginFieldType.PIN, "1111"));
        assertFalse(rule.execute(new CustomerAccountLoginAction(device, wrongPin)).loginFields[2].valid);

        LoginResponse account = rule.execute(new CustomerAccountLoginAction(device, auth("1001", "mary jones")));
        assertEquals(ResponseStatus.OK, account.status);
        // This account may pay by invoice or card but not cash.
        assertArrayEquals(new PaymentType[]{PaymentType.INVOICE, PaymentType.CREDIT_CARD}, account.paymentTypes);
        assertArrayEquals(new String[]{"SALES", "IT", "HR"}, account.references[0].options);
        // The second reference's options depend on the value picked for the first, here IT.
        assertArrayEquals(new String[]{"IT-7", "IT-8", "IT-9"}, rule.execute(new ReceiveReferenceOptionsAction("IT", account.references[1].id)));
    }

    /**
     * When the replayed login is refused, the call returns null and ClientContext loses its
     * sessionId.
     */
    @Test
    public void aRefusedReplayOfTheLoginEndsTheSession() {
        List<AuthFieldValue> pin = auth("2002", "Peter Brown");
        pin.add(field(LoginFieldType.PIN, "4321"));
        // This successful login is the one replayed after the sessions expire.
        assertEquals(ResponseStatus.OK, rule.execute(new CustomerAccountLoginAction(device, pin)).status);
        List<AuthFieldValue> wrongPin = auth("2002", "Peter Brown");
        wrongPin.add(field(LoginFieldType.PIN, "1111"));
        // Three wrong PIN attempts on the same account; their results are ignored.
        for (int i = 0; i < 3; i++)
            rule.execute(new CustomerAccountLoginAction(device, wrongPin));
        rule.server.expireSessions();
        // the replayed login gets PIN_ON_HOLD
        assertNull(rule.execute(new ReceiveDriverPositionAction(UUID.randomUUID())));
        ClientContext context = rule.get(ClientContext.class);
        // The refused replay left no session id behind.
        assertNull(context.sessionId);

        // a server that answers the replayed login with 401 as well
        assertEquals(ResponseStatus.OK, rule.execute(new CustomerAccountLoginAction(device, auth("1001", "John Smith"))).status);
        rule.server.expireSessions();
        // SERVER_URI gets /gateway appended, so the next call and its replayed login both go
        // there.
        PreferenceManager.getDefaultSharedPreferences(rule.app()).edit().putString("SERVER_URI", rule.server.getUri() + "/gateway").commit();
        assertNull(rule.execute(new ReceiveDriverPositionAction(UUID.randomUUID())));
        // Again no result and no session id.
        assertNull(context.sessionId);
    }

    /**
     * Serializes 4,000 dates on four threads, once with the shared DateTransformer and once with a
     * new one each time. Any state the shared instance kept between calls would show up as a
     * mismatch.
     */
    @Test
    public void datesSentFromSeveralThreadsAtOnceKeepTheirValues() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> same = new ArrayList<Future<Boolean>>();
        for (int i = 0; i < 4000; i++) {
            // i times 86,460,000 ms is a day and a minute per step, so both the day and the time
            // of day differ from date to date.
            final Date date = new Date(i * 86460000L);
            same.add(threads.submit(() -> new JSONSerializer().transform(DateTransformer.getInstance(), Date.class).serialize(date)
                    .equals(new JSONSerializer().transform(new DateTransformer(), Date.class).serialize(date))));
        }
        // get() waits for each task and rethrows anything it threw.
        for (Future<Boolean> result : same)
            assertTrue(result.get());
        threads.shutdown();
    }

    /**
     * An e-mail user goes from unknown, to registered but inactive, to active, and then only the
     * chosen password logs in.
     */
    @Test
    public void registrationCodeSetsThePasswordForTheEmailLogin() {
        String email = "eve@example.com";
        assertEquals(ResponseStatus.USER_INFO_NOT_FOUND, rule.execute(new ReceiveCheckUserExistAction(email, device)));
        assertEquals(ResponseStatus.OK, rule.execute(new SendNewRegistrationAction("Eve Adams", "+447700900999", email, device)));
        assertEquals(ResponseStatus.USER_NOT_ACTIVE, rule.execute(new ReceiveCheckUserExistAction(email, device)));
        // A wrong activation code is refused before the real one is used.
        assertEquals(ResponseStatus.WRONG_ACTIVATION_CODE, rule.execute(new ReceiveConfirmPasswordAction(email, "0", "password1", "password1", device)).status);
        // The code the server generated for this address, read straight from the server.
        String code = rule.server.lastActivationCode(email);
        // The right code with matching passwords returns a session.
        assertNotNull(rule.execute(new ReceiveConfirmPasswordAction(email, code, "password1", "password1", device)).sessionId);
        assertEquals(ResponseStatus.WRONG_PASSWORD, rule.execute(new RegisteredCashUserLoginAction(device, email, "password2")));
        assertEquals(ResponseStatus.OK, rule.execute(new RegisteredCashUserLoginAction(device, email, "password1")));
    }

    @Test
    public void serverErrorWithAnEmptyBodyIsAServerError() throws Exception {
        // A bare JDK HttpServer on a free port answers every request with 500 and no body; its
        // port is read back for the preference.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 tells HttpServer there is no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(rule.app()).edit().putString(C.context.SERVER_URI, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        ReceiveJobAction job = new ReceiveJobAction(UUID.randomUUID());
        // The return value is ignored; the outcome is read from the action's flags.
        rule.execute(job);
        // Stopped with no delay before the assertion, so a failing check leaves no server running.
        server.stop(0);
        assertTrue(job.serverError);
    }

    /**
     * Wraps an address as a job stop with nothing else set.
     */
    private static Stop stop(ShortAddress address) {
        Stop stop = new Stop();
        stop.address = address;
        return stop;
    }

    /**
     * Holder, expiry and security code are fixed; only the number changes between calls.
     */
    private static CreditCard card(String number) {
        CreditCard card = new CreditCard();
        card.number = number;
        card.holderName = "BOB HOPE";
        card.expiryMonth = "12";
        card.expiryYear = "39";
        card.securityNumber = "123";
        return card;
    }
}
