/*
 * Answers the app's web-service calls on 127.0.0.1. handle turns away with 401 any request whose
 * UserSessionId header names no session, except on the login, registration, route and dispatcher
 * paths. answer then picks a handler by path, and the reply goes back as flexjson JSON with dates
 * in the seed's zone. Users and places come from booking-server-seed.json, while sessions, jobs,
 * cards and wrong-PIN counts are built up in the instance's maps as calls arrive. Because handle
 * is synchronized, one request runs at a time.
 */
package com.telsaria.taxidroid.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telsaria.taxidroid.client.pojo.CreditCard;
import com.telsaria.taxidroid.client.pojo.Driver;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.JobService;
import com.telsaria.taxidroid.client.pojo.Price;
import com.telsaria.taxidroid.client.pojo.Reference;
import com.telsaria.taxidroid.client.pojo.ShortAddress;
import com.telsaria.taxidroid.client.pojo.SpecialInstruction;
import com.telsaria.taxidroid.client.pojo.SpecialInstructionField;
import com.telsaria.taxidroid.client.pojo.Stop;
import com.telsaria.taxidroid.client.pojo.enums.AddressSearchType;
import com.telsaria.taxidroid.client.pojo.enums.JobStatus;
import com.telsaria.taxidroid.client.pojo.enums.PaymentType;
import com.telsaria.taxidroid.client.ozo.ws.pojo.OzoPriceRequest;
import com.telsaria.taxidroid.client.ws.DateTransformer;
import com.telsaria.taxidroid.client.ws.pojo.*;
import com.telsaria.taxidroid.client.ws.pojo.enums.LoginFieldType;
import com.telsaria.taxidroid.client.ws.pojo.enums.ResponseStatus;
import com.telsaria.taxidroid.entity.enums.IdEnum;
import com.telsaria.taxidroid.ws.IdEnumFactory;
import com.telsaria.taxidroid.ws.IdEnumTransformer;
import com.telsaria.taxidroid.ws.UUIDFactory;
import com.telsaria.taxidroid.ws.UUIDTransformer;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;
import flexjson.ObjectBinder;
import flexjson.ObjectFactory;
import flexjson.transformer.AbstractTransformer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the booking and dispatch server, written from the client's calls (ClientWsManager,
 * the actions in client/actions and GetMapRouteAction). It answers on 127.0.0.1 with the app's own
 * pojo classes and flexjson transformers, from the seed file booking-server-seed.json and what
 * earlier calls stored; nothing is kept on disk. Dates travel as "dd/MM/yyyy HH:mm" in the zone
 * that settings.timeZoneID names. POST /dispatcher/job {jobId, status, driver} (or
 * {@link #dispatch}) plays the dispatcher, which the app never calls.
 */
public class BookingServer {
    private static final Logger LOG = Logger.getLogger(BookingServer.class.getName());
    private static final String JSON_CONTENT_TYPE = "application/json;charset=UTF-8";
    private static final String GZIP_CONTENT_TYPE = "json/gzip";
    private static final String SESSION_HEADER = "UserSessionId";
    private static final long MINUTE = 60 * 1000L;

    /**
     * The seed file as flexjson reads it; lists hold the app's pojo classes where they fit.
     */
    public static class Seed {
        public SystemSettings settings;
        /** Offered to public and e-mail users; each account has its own. */
        public List<PaymentType> paymentTypes;
        public String currency;
        public double taxRate;
        /** Speed of the drivers, for delays and driver positions. */
        public double speedKmh;
        public int prebookMinMinutes;
        public int prebookMaxDays;
        /** Pre-booked jobs that fit in one half-hour slot; 0 for no limit. */
        public int prebookSlotJobs;
        public List<Service> services;
        public List<Place> addresses;
        public List<Account> accounts;
        public List<User> users;
        public List<Driver> drivers;
    }

    public static class Service {
        public JobService service;
        public double baseFare;
        public double perKm;
        public List<SpecialInstructionField> instructions;
    }

    /**
     * An address with the search types (P, D) it serves; an airport lists its terminals.
     */
    public static class Place {
        public ShortAddress address;
        public String types;
        public List<Place> terminals;
    }

    /**
     * References carry their options: options for an independent one, optionsBuff by master value
     * for a dependent one. Both stay out of the login reply, the app asks /reference/option.
     */
    public static class Account {
        public String number;
        public String pin;
        public boolean onHold;
        public List<PaymentType> paymentTypes;
        public List<String> callers;
        public List<Reference> references;
    }

    public static class User {
        public String name;
        public String email;
        public String phone;
        public String password;
        public boolean active;
        public String code;
        public boolean recovering;
    }

    /**
     * Body of POST /dispatcher/job: status is a JobStatus id; driver may be left out.
     */
    public static class DispatchRequest {
        public UUID jobId;
        public JobStatus status;
        public Driver driver;
    }

    private static class Session {
        /** E-mail of a user, or "account:" and the number. Jobs and cards belong to it. */
        String owner;
        Account account;
        PaymentType[] paymentTypes;
    }

    private final Seed seed;
    private final TimeZone zone;
    private final int port;
    private HttpServer server;
    private final Map<String, Place> places = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<UUID, Job> jobs = new LinkedHashMap<>();
    private final Map<UUID, String> jobOwners = new HashMap<>();
    private final Map<String, List<CreditCard>> cards = new HashMap<>();
    private final Map<String, Integer> wrongPins = new HashMap<>();
    private final Random random = new Random();
    private int lastNumber;
    private int nextDriver;

    /**
     * @param port the port on 127.0.0.1, 0 for any free one
     */
    public BookingServer(int port) throws IOException {
        this.port = port;
        InputStream in = BookingServer.class.getResourceAsStream("/booking-server-seed.json");
        seed = read(new String(readAll(in != null ? in : new FileInputStream("stubs/server/data/booking-server-seed.json")), "UTF-8"), Seed.class);
        zone = TimeZone.getTimeZone(seed.settings.timeZoneID);
        for (Place place : seed.addresses) {
            places.put(place.address.id, place);
            if (place.terminals != null)
                for (Place terminal : place.terminals)
                    places.put(terminal.address.id, terminal);
        }
        for (User user : seed.users)
            users.put(key(user.email), user);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        LOG.info("Booking server stand-in at " + getUri());
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The base the app's SERVER_URI takes, e.g. "http://127.0.0.1:8089".
     */
    public String getUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The code last "e-mailed" to the address by a registration or recovery, null when none waits.
     */
    public synchronized String lastActivationCode(String email) {
        User user = users.get(key(email));
        return user == null ? null : user.code;
    }

    /**
     * Ends every session, as an idle timeout does: the next call of each client gets 401.
     */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /**
     * Moves a job to the status; assigns the given driver, or the next seed driver when the job has
     * none and the status needs one. Each change raises the job's version.
     */
    public synchronized JobVersionResponse dispatch(UUID jobId, JobStatus status, Driver driver) {
        JobVersionResponse response = new JobVersionResponse();
        Job job = jobs.get(jobId);
        if (job == null || status == null)
            return fail(response, ResponseStatus.INVALID_REQUEST, "No such job or status");
        if (driver != null)
            job.driver = driver;
        else if (job.driver == null && status.getId() > JobStatus.BOOKED.getId() && status != JobStatus.CANCELLED)
            job.driver = read(json(seed.drivers.get(nextDriver++ % seed.drivers.size())), Driver.class);
        if (status == JobStatus.DRIVER_AT_PICKUP && job.driver != null) {
            ShortAddress pickup = places.get(job.stops.get(0).address.id).address;
            job.driver.latitude = pickup.latitude;
            job.driver.longitude = pickup.longitude;
        }
        job.status = status;
        // the app refuses to cancel ASAP jobs, so they are never offered for cancelling
        job.cancellable = !Boolean.TRUE.equals(job.asap) && status.getId() < JobStatus.PASSENGER_ON_BOARD.getId();
        response.version = ++job.version;
        return ok(response);
    }

    public static void main(String[] args) throws IOException {
        new BookingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089).start();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            InputStream in = exchange.getRequestBody();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith(GZIP_CONTENT_TYPE))
                in = new GZIPInputStream(in);
            String body = new String(readAll(in), "UTF-8");
            Session session = sessions.get(exchange.getRequestHeaders().getFirst(SESSION_HEADER));
            if (session == null && !path.startsWith("/login/") && !path.startsWith("/registration/")
                    && !path.equals("/route") && !path.startsWith("/dispatcher/")) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            Object reply = answer(path, body, session);
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String[] excludes = reply instanceof LoginResponse ? new String[]{"references.options", "references.optionsBuff"} : new String[0];
            send(exchange, 200, JSON_CONTENT_TYPE, json(reply, excludes));
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, path, e);
            send(exchange, 500, "text/plain;charset=UTF-8", String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private Object answer(String path, String body, Session session) {
        switch (path) {
            case "/login/public": return loginPublic(read(body, LoginPublicRequest.class));
            case "/login/email": return loginEmail(read(body, LoginEmailRequest.class));
            case "/login/account": return loginAccount(read(body, LoginAccountRequest.class));
            case "/registration/check": return checkUser(read(body, RecoveryPasswordRequest.class));
            case "/registration/new": return register(read(body, NewRegistrationRequest.class));
            case "/registration/password": return setPassword(read(body, SetPasswordRequest.class));
            case "/registration/recovery": return recover(read(body, RecoveryPasswordRequest.class));
            case "/addresses/available": {
                AddressBookRequest request = read(body, AddressBookRequest.class);
                return find(request.type, null, request.limit, false);
            }
            case "/addresses/all": {
                AddressSearchByNameRequest request = read(body, AddressSearchByNameRequest.class);
                return find(request.type, request.searchString, request.limit, false);
            }
            case "/addresses/airports": return find(null, null, null, true);
            case "/addresses/position": return nearest(read(body, AddressSearchByPositionRequest.class));
            case "/addresses/terminals": return terminals(read(body, TerminalsRequest.class));
            case "/reference/option": return referenceOptions(read(body, ReferenceOptionRequest.class), session);
            case "/instructions/check": return checkInstructions(read(body, CheckSpecialInstructionRequest.class));
            case "/job/airportPickupDelay": return airportDelay(read(body, AirportPickupDelayRequest.class));
            case "/job/checkLimit": return checkLimit(read(body, PrebookLimitRequest.class));
            case "/job/delay": return delay(read(body, DelayRequest.class));
            case "/job/price": return price(read(body, OzoPriceRequest.class));
            case "/job/confirm": return confirm(read(body, ConfirmJobRequest.class), session);
            case "/job/loadList": return jobList(session);
            case "/job/jobHistory": {
                JobHistoryResponse response = new JobHistoryResponse();
                response.jobHistoryItem = job(read(body, JobHistoryRequest.class).jobId, session);
                return response.jobHistoryItem == null ? fail(response, ResponseStatus.INVALID_REQUEST, "No such job") : ok(response);
            }
            case "/job/version": {
                JobVersionResponse response = new JobVersionResponse();
                Job job = job(read(body, JobVersionRequest.class).jobId, session);
                if (job == null)
                    return fail(response, ResponseStatus.INVALID_REQUEST, "No such job");
                response.version = job.version;
                return ok(response);
            }
            case "/job/driverPosition": return driverPosition(job(read(body, DriverPositionRequest.class).jobId, session));
            case "/job/cancel": return cancel(job(read(body, CancelJobRequest.class).jobId, session));
            case "/creditCard/load": {
                LoadCreditCardResponse response = new LoadCreditCardResponse();
                response.creditCards = cards(session.owner).toArray(new CreditCard[0]);
                return ok(response);
            }
            case "/creditCard/delete": {
                UUID id = read(body, DeleteCreditCardRequest.class).creditCardId;
                for (CreditCard card : cards(session.owner))
                    if (card.id.equals(id)) {
                        cards(session.owner).remove(card);
                        return ok(new BaseResponse());
                    }
                return fail(new BaseResponse(), ResponseStatus.INVALID_REQUEST, "No such card");
            }
            case "/route": return route(read(body, Map.class));
            case "/dispatcher/job": {
                DispatchRequest request = read(body, DispatchRequest.class);
                return dispatch(request.jobId, request.status, request.driver);
            }
            default: return null;
        }
    }

    private LoginResponse loginPublic(LoginPublicRequest request) {
        if (isBlank(request.callerName) || isBlank(request.phoneNumber) || !isEmail(request.email))
            return fail(new LoginResponse(), ResponseStatus.FIELDS_VALIDATION_FAILED, "Name, phone and a valid e-mail are needed");
        return open(new LoginResponse(), key(request.email), null);
    }

    private LoginResponse loginEmail(LoginEmailRequest request) {
        User user = users.get(key(request.email));
        if (user == null)
            return fail(new LoginResponse(), ResponseStatus.USER_INFO_NOT_FOUND, "No user with this e-mail");
        if (!user.active)
            return fail(new LoginResponse(), ResponseStatus.USER_NOT_ACTIVE, "The user is not activated yet");
        if (!user.password.equals(request.password))
            return fail(new LoginResponse(), ResponseStatus.WRONG_PASSWORD, "Wrong password");
        return open(new LoginResponse(), key(user.email), null);
    }

    /**
     * Fields are answered in the order account, caller, PIN. A PIN the account needs but the
     * request lacks is listed as valid, so that the app asks for it, and leaves the count of wrong
     * PINs as it is; three wrong PINs hold it.
     */
    private LoginResponse loginAccount(LoginAccountRequest request) {
        LoginResponse response = new LoginResponse();
        Map<LoginFieldType, String> sent = new HashMap<>();
        for (AuthFieldValue auth : request.authentication)
            sent.put(auth.key, auth.value == null ? null : auth.value.trim());
        Account account = null;
        for (Account candidate : seed.accounts)
            if (candidate.number.equals(sent.get(LoginFieldType.ACCOUNT)))
                account = candidate;
        List<LoginField> fields = new ArrayList<>();
        boolean valid = account != null;
        fields.add(field(LoginFieldType.ACCOUNT, "Account number", sent.get(LoginFieldType.ACCOUNT), valid));
        if (account != null) {
            if (account.onHold)
                return fail(response, ResponseStatus.ACCOUNT_ON_HOLD, "Account " + account.number + " is on hold, please call the office");
            String caller = sent.get(LoginFieldType.CALLER);
            boolean callerValid = account.callers.isEmpty();
            for (String name : account.callers)
                callerValid |= name.equalsIgnoreCase(caller);
            fields.add(field(LoginFieldType.CALLER, "Caller", caller, callerValid));
            valid &= callerValid;
            if (account.pin != null) {
                String pin = sent.get(LoginFieldType.PIN);
                int wrong = wrongPins.containsKey(account.number) ? wrongPins.get(account.number) : 0;
                if (wrong >= 3)
                    return fail(response, ResponseStatus.PIN_ON_HOLD, "The PIN is on hold after three wrong tries");
                boolean pinValid = pin == null || pin.equals(account.pin);
                if (pin != null)
                    wrongPins.put(account.number, pinValid ? 0 : wrong + 1);
                fields.add(field(LoginFieldType.PIN, "PIN", null, pinValid));
                valid &= pin != null && pinValid;
            }
        }
        response.loginFields = fields.toArray(new LoginField[0]);
        if (!valid)
            return fail(response, ResponseStatus.FIELDS_VALIDATION_FAILED, "Check the account details");
        return open(response, "account:" + account.number, account);
    }

    private static LoginField field(LoginFieldType key, String label, String value, boolean valid) {
        LoginField field = new LoginField();
        field.key = key;
        field.label = label;
        field.currentValue = value;
        field.valid = valid;
        return field;
    }

    /**
     * Starts a session and fills in what the app keeps for it.
     */
    private LoginResponse open(LoginResponse response, String owner, Account account) {
        Session session = new Session();
        session.owner = owner;
        session.account = account;
        session.paymentTypes = (account != null ? account.paymentTypes : seed.paymentTypes).toArray(new PaymentType[0]);
        response.sessionId = UUID.randomUUID();
        sessions.put(response.sessionId.toString(), session);
        response.paymentTypes = session.paymentTypes;
        response.references = account != null ? account.references.toArray(new Reference[0]) : null;
        response.settings = seed.settings;
        response.services = new JobService[seed.services.size()];
        response.instructions = new HashMap<>();
        for (int i = 0; i < response.services.length; i++) {
            Service service = seed.services.get(i);
            response.services[i] = service.service;
            response.instructions.put(service.service.id, service.instructions.toArray(new SpecialInstructionField[0]));
        }
        return ok(response);
    }

    private BaseResponse checkUser(RecoveryPasswordRequest request) {
        if (!isEmail(request.email))
            return fail(new BaseResponse(), ResponseStatus.FIELDS_VALIDATION_FAILED, "A valid e-mail is needed");
        User user = users.get(key(request.email));
        BaseResponse response = new BaseResponse();
        response.status = user == null ? ResponseStatus.USER_INFO_NOT_FOUND : !user.active ? ResponseStatus.USER_NOT_ACTIVE
                : user.recovering ? ResponseStatus.RECOVERING_IN_PROGRESS : ResponseStatus.USER_ALREADY_EXISTS;
        return response;
    }

    /**
     * Stores the user inactive, or updates an inactive one, and "e-mails" a new code.
     */
    private BaseResponse register(NewRegistrationRequest request) {
        if (isBlank(request.name) || isBlank(request.phone) || !isEmail(request.email))
            return fail(new BaseResponse(), ResponseStatus.FIELDS_VALIDATION_FAILED, "Name, phone and a valid e-mail are needed");
        User user = users.get(key(request.email));
        if (user != null && user.active)
            return fail(new BaseResponse(), ResponseStatus.REGISTRATION_FAILED, "This e-mail is registered already");
        if (user == null) {
            user = new User();
            users.put(key(request.email), user);
        }
        user.name = request.name;
        user.email = request.email.trim();
        user.phone = request.phone;
        sendCode(user);
        return ok(new BaseResponse());
    }

    private LoginResponse setPassword(SetPasswordRequest request) {
        User user = users.get(key(request.email));
        if (user == null)
            return fail(new LoginResponse(), ResponseStatus.USER_INFO_NOT_FOUND, "No user with this e-mail");
        if (user.code == null || !user.code.equals(request.code.trim()))
            return fail(new LoginResponse(), ResponseStatus.WRONG_ACTIVATION_CODE, "Wrong activation code");
        if (request.password.length() < 8 || !request.password.equals(request.confirmation))
            return fail(new LoginResponse(), ResponseStatus.FIELDS_VALIDATION_FAILED, "The password needs 8 characters and the same confirmation");
        user.password = request.password;
        user.active = true;
        user.recovering = false;
        user.code = null;
        return open(new LoginResponse(), key(user.email), null);
    }

    private BaseResponse recover(RecoveryPasswordRequest request) {
        User user = users.get(key(request.email));
        if (user == null)
            return fail(new BaseResponse(), ResponseStatus.USER_INFO_NOT_FOUND, "No user with this e-mail");
        user.recovering = user.active;
        sendCode(user);
        return ok(new BaseResponse());
    }

    /**
     * No e-mail is sent: the six-digit code goes only to the log and into user.code, where
     * lastActivationCode reads it. A real registration would reach the user by mail.
     */
    private void sendCode(User user) {
        user.code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        LOG.info("E-mail to " + user.email + ": your activation code is " + user.code);
    }

    /**
     * Seed addresses (terminals aside) of the type whose name or address holds the text, by name.
     */
    private AddressSearchResponse find(AddressSearchType type, String text, Integer limit, boolean airports) {
        List<ShortAddress> found = new ArrayList<>();
        for (Place place : seed.addresses) {
            ShortAddress address = place.address;
            if ((type == null || place.types.contains(type.name())) && (!airports || Boolean.TRUE.equals(address.airport))
                    && (text == null || contains(address.name, text) || contains(address.formattedAddress, text)))
                found.add(address);
        }
        Collections.sort(found, new Comparator<ShortAddress>() {
            public int compare(ShortAddress a, ShortAddress b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        return addresses(found, limit);
    }

    private AddressSearchResponse nearest(final AddressSearchByPositionRequest request) {
        List<ShortAddress> found = new ArrayList<>();
        for (Place place : seed.addresses)
            found.add(place.address);
        Collections.sort(found, new Comparator<ShortAddress>() {
            public int compare(ShortAddress a, ShortAddress b) {
                return Double.compare(km(request.latitude, request.longitude, a.latitude, a.longitude),
                        km(request.latitude, request.longitude, b.latitude, b.longitude));
            }
        });
        return addresses(found, request.limit);
    }

    private AddressSearchResponse terminals(TerminalsRequest request) {
        Place airport = places.get(request.airportId);
        if (airport == null || !Boolean.TRUE.equals(airport.address.airport))
            return fail(new AddressSearchResponse(), ResponseStatus.INVALID_REQUEST, "No such airport");
        List<ShortAddress> found = new ArrayList<>();
        if (airport.terminals != null)
            for (Place terminal : airport.terminals)
                if (request.type == null || terminal.types.contains(request.type.name()))
                    found.add(terminal.address);
        return addresses(found, null);
    }

    private static AddressSearchResponse addresses(List<ShortAddress> found, Integer limit) {
        AddressSearchResponse response = new AddressSearchResponse();
        response.addresses = found.subList(0, limit == null ? found.size() : Math.min(limit, found.size())).toArray(new ShortAddress[0]);
        return ok(response);
    }

    private ReferenceOptionResponse referenceOptions(ReferenceOptionRequest request, Session session) {
        ReferenceOptionResponse response = new ReferenceOptionResponse();
        if (session.account != null)
            for (Reference reference : session.account.references)
                if (reference.id.equals(request.entityId)) {
                    response.values = options(reference, request.masterValue);
                    return ok(response);
                }
        return fail(response, ResponseStatus.INVALID_REQUEST, "No such reference");
    }

    private static String[] options(Reference reference, String masterValue) {
        String[] options = reference.dependOn == null ? reference.options
                : reference.optionsBuff != null ? reference.optionsBuff.get(masterValue) : null;
        return options != null ? options : new String[0];
    }

    private BaseResponse checkInstructions(CheckSpecialInstructionRequest request) {
        for (SpecialInstruction instruction : request.instructions) {
            SpecialInstructionField field = instructionField(instruction.typeId);
            String value = instruction.value == null ? "" : instruction.value.trim();
            String error = field == null ? "Unknown instruction " + instruction.name
                    : field.parameterExists && field.parameterMandatory && value.isEmpty() ? field.name + " needs a value"
                    : field.parameterExists && !value.isEmpty() && !fits(field, value) ? field.name + ": '" + value + "' is not " + field.parameterType.name().toLowerCase()
                    : null;
            if (error != null)
                return fail(new BaseResponse(), ResponseStatus.INSTRUCTION_VALIDATION_FAILED, error);
        }
        return ok(new BaseResponse());
    }

    private SpecialInstructionField instructionField(UUID id) {
        for (Service service : seed.services)
            for (SpecialInstructionField field : service.instructions)
                if (field.id.equals(id))
                    return field;
        return null;
    }

    private static boolean fits(SpecialInstructionField field, String value) {
        try {
            switch (field.parameterType) {
                case INTEGER: Long.parseLong(value); return true;
                case FLOAT: Double.parseDouble(value); return true;
                case BOOLEAN: return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
                case DATE: DateFormat.getDateTimeInstance().parse(value); return true;
                case ENUM: return field.values != null && Arrays.asList(field.values).contains(value);
                default: return true;
            }
        } catch (NumberFormatException | ParseException e) {
            return false;
        }
    }

    /**
     * The pickup is due the given minutes (or the settings' airport delay) after landing, but no
     * sooner than the nearest driver can be there; then it is an ASAP job.
     */
    private AirportPickupDelayResponse airportDelay(AirportPickupDelayRequest request) {
        AirportPickupDelayResponse response = new AirportPickupDelayResponse();
        Place pickup = places.get(request.pickupStop.address.id);
        if (pickup == null)
            return fail(response, ResponseStatus.ADDRESS_SEARCH_FAILED, "Unknown pickup");
        long now = System.currentTimeMillis();
        int wait = request.pickupTimeDelay > 0 ? request.pickupTimeDelay : seed.settings.airportPickupTimeDelay;
        long due = request.pickupStop.arrivalTime == null ? 0 : request.pickupStop.arrivalTime.getTime() + wait * MINUTE;
        long soonest = now + minutesAway(pickup.address) * MINUTE;
        response.asap = due <= soonest;
        response.jobDate = new Date(Math.max(due, soonest));
        response.delay = (int) ((response.jobDate.getTime() - now + MINUTE - 1) / MINUTE);
        return ok(response);
    }

    private PrebookLimitResponse checkLimit(PrebookLimitRequest request) {
        PrebookLimitResponse response = new PrebookLimitResponse();
        if (!places.containsKey(request.pickupAddressId))
            return fail(response, ResponseStatus.ADDRESS_SEARCH_FAILED, "Unknown pickup");
        response.status = window(request.jobDate, response);
        return response;
    }

    /**
     * Fills the prebook window in (earliest and latest time) and tells where the date falls; a
     * slot that holds prebookSlotJobs jobs already is fully booked.
     */
    private ResponseStatus window(Date date, PrebookLimitResponse limits) {
        long now = System.currentTimeMillis();
        limits.nearestEarlier = new Date(now + seed.prebookMinMinutes * MINUTE);
        limits.nearestLater = new Date(now + seed.prebookMaxDays * 24 * 60 * MINUTE);
        if (date.before(limits.nearestEarlier))
            return ResponseStatus.TOO_LATE_FOR_PREBOOK;
        if (date.after(limits.nearestLater))
            return ResponseStatus.TOO_EARLY_FOR_PREBOOK;
        int booked = 0;
        for (Job job : jobs.values())
            if (!job.asap && job.status != JobStatus.CANCELLED && Math.abs(job.date.getTime() - date.getTime()) < 15 * MINUTE)
                booked++;
        if (seed.prebookSlotJobs == 0 || booked < seed.prebookSlotJobs)
            return ResponseStatus.OK;
        // the slots either side of the full one
        limits.nearestEarlier = new Date(Math.max(limits.nearestEarlier.getTime(), date.getTime() - 30 * MINUTE));
        limits.nearestLater = new Date(date.getTime() + 30 * MINUTE);
        return ResponseStatus.FULLY_BOOKED;
    }

    private DelayResponse delay(DelayRequest request) {
        DelayResponse response = new DelayResponse();
        Place pickup = places.get(request.pickupAddressId);
        if (pickup == null)
            return fail(response, ResponseStatus.ADDRESS_SEARCH_FAILED, "Unknown pickup");
        if (service(request.service) == null)
            return fail(response, ResponseStatus.SERVICE_RESTRICTION_FAILED, "The service is not offered");
        response.delay = minutesAway(pickup.address);
        return ok(response);
    }

    /**
     * Minutes the nearest seed driver needs to the address, at least three.
     */
    private int minutesAway(ShortAddress address) {
        double best = Double.MAX_VALUE;
        for (Driver driver : seed.drivers)
            best = Math.min(best, km(driver.latitude, driver.longitude, address.latitude, address.longitude));
        // Delays come from the seed drivers' own positions, which the shown code never moves,
        // because dispatch assigns copies. There is no live fleet behind this. For example, 4.5 km
        // at 30 km/h gives ceil(9.0) = 9 minutes, while 0.5 km gives 1, which the minimum raises
        // to 3.
        return Math.max(3, (int) Math.ceil(best / seed.speedKmh * 60));
    }

    private PriceResponse price(PriceRequest request) {
        PriceResponse response = new PriceResponse();
        Service service = service(request.service);
        if (service == null)
            return fail(response, ResponseStatus.SERVICE_RESTRICTION_FAILED, "The service is not offered");
        Double km = km(request.stops);
        if (km == null)
            return fail(response, ResponseStatus.ADDRESS_SEARCH_FAILED, "Unknown address");
        response.price = price(service, km);
        return ok(response);
    }

    private Service service(JobService jobService) {
        for (Service service : seed.services)
            if (jobService != null && service.service.id.equals(jobService.id))
                return service;
        return null;
    }

    /**
     * Straight-line kilometres from stop to stop, by the ids of their seed addresses.
     */
    private Double km(List<Stop> stops) {
        double km = 0;
        ShortAddress last = null;
        for (Stop stop : stops) {
            Place place = places.get(stop.address.id);
            if (place == null)
                return null;
            if (last != null)
                km += km(last.latitude, last.longitude, place.address.latitude, place.address.longitude);
            last = place.address;
        }
        return km;
    }

    private Price price(Service service, double km) {
        Price price = new Price();
        price.net = round(service.baseFare + service.perKm * km);
        price.taxTotal = round(price.net * seed.taxRate);
        price.gross = round(price.net + price.taxTotal);
        price.formattedNet = money(price.net);
        price.formattedTaxTotal = money(price.taxTotal);
        price.formattedGross = money(price.gross);
        return price;
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private String money(double amount) {
        return seed.currency + String.format(Locale.US, "%.2f", amount);
    }

    /**
     * Checks the job as the price step did, then the prebook window, references, price and card,
     * and stores it BOOKED under the next number.
     */
    private ConfirmJobResponse confirm(ConfirmJobRequest request, Session session) {
        ConfirmJobResponse response = new ConfirmJobResponse();
        Service service = service(request.service);
        if (service == null)
            return fail(response, ResponseStatus.SERVICE_RESTRICTION_FAILED, "The service is not offered");
        Double km = km(request.stops);
        if (km == null)
            return fail(response, ResponseStatus.ADDRESS_SEARCH_FAILED, "Unknown address");
        if (!Arrays.asList(session.paymentTypes).contains(request.paymentType))
            return fail(response, ResponseStatus.PAYMENT_TYPE_NOT_SUPPORTED, "Payment type not offered");
        boolean asap = Boolean.TRUE.equals(request.asap);
        int away = minutesAway(places.get(request.stops.get(0).address.id).address);
        if (!asap) {
            ResponseStatus status = window(request.date, new PrebookLimitResponse());
            if (status != ResponseStatus.OK)
                return fail(response, status, "The time is out of the prebook window");
        }
        String error = referenceError(session.account, request.references);
        if (error != null)
            return fail(response, ResponseStatus.REFERENCE_VALIDATION_FAILED, error);
        Price price = price(service, km);
        if (request.price == null || request.price.gross == null || Math.abs(request.price.gross - price.gross) > 0.005)
            return fail(response, ResponseStatus.PRICE_HAS_CHANGED, "The price is now " + price.formattedGross);
        CreditCard card = null;
        if (request.paymentType == PaymentType.CREDIT_CARD && (card = charge(session.owner, request.creditCard)) == null)
            return fail(response, ResponseStatus.CREDIT_CARD_PAYMENT_FAILED, "The card was declined");

        Job job = new Job();
        job.id = request.jobId != null && !jobs.containsKey(request.jobId) ? request.jobId : UUID.randomUUID();
        job.number = String.format(Locale.US, "%06d", ++lastNumber);
        job.version = 1;
        job.status = JobStatus.BOOKED;
        job.asap = asap;
        job.delay = asap ? away : null;
        job.date = asap ? new Date(System.currentTimeMillis() + away * MINUTE) : request.date;
        job.cancellable = !asap;
        job.service = service.service;
        job.stops = request.stops;
        job.references = request.references;
        job.instructions = request.instructions;
        if (job.instructions != null)
            for (SpecialInstruction instruction : job.instructions)
                if (instructionField(instruction.typeId) != null)
                    instruction.name = instructionField(instruction.typeId).name;
        job.contact = request.contact;
        job.notes = request.notes;
        job.paymentType = request.paymentType;
        job.price = price;
        job.creditCard = card;
        jobs.put(job.id, job);
        jobOwners.put(job.id, session.owner);
        LOG.info("Job " + job.number + " booked for " + session.owner);

        response.jobId = job.id;
        response.number = job.number;
        response.date = job.date;
        response.delay = job.delay;
        response.price = price;
        return ok(response);
    }

    private static String referenceError(Account account, List<Reference> sent) {
        if (account == null)
            return null;
        Map<UUID, String> values = new HashMap<>();
        if (sent != null)
            for (Reference reference : sent)
                values.put(reference.id, isBlank(reference.value) ? null : reference.value.trim());
        for (Reference reference : account.references) {
            String value = values.get(reference.id);
            if (Boolean.TRUE.equals(reference.mandatory) && reference.dependOn == null && value == null)
                return reference.name + " is needed";
            if (value != null && reference.pattern != null && !value.matches(reference.pattern))
                return reference.name + " does not fit " + reference.pattern;
            if (value != null && Boolean.TRUE.equals(reference.mustBeInList)
                    && !Arrays.asList(options(reference, values.get(reference.dependOn))).contains(value))
                return reference.name + " is not in the list";
        }
        return null;
    }

    /**
     * A card of the owner by id, or a new one that passes the Luhn check, is not expired and has
     * the security code the settings ask for; a new card is kept, masked. Null when declined.
     */
    private CreditCard charge(String owner, CreditCard card) {
        if (card == null)
            return null;
        if (card.id != null) {
            for (CreditCard kept : cards(owner))
                if (kept.id.equals(card.id))
                    return Boolean.TRUE.equals(seed.settings.cvcRequiredForExistingCreditCard) && !digits(card.securityNumber) ? null : kept;
            return null;
        }
        // No payment is taken and no card network is asked. A card is accepted or declined on
        // these local checks alone: digits, Luhn, expiry and security code. The card number itself
        // is never stored, only its last four digits.
        if (!digits(card.number) || !luhn(card.number) || !digits(card.expiryMonth) || !digits(card.expiryYear)
                || Boolean.TRUE.equals(seed.settings.cvcRequiredForNewCreditCard) && !digits(card.securityNumber))
            return null;
        Calendar today = Calendar.getInstance(zone);
        int month = Integer.parseInt(card.expiryMonth);
        int expiry = (2000 + Integer.parseInt(card.expiryYear) % 100) * 12 + month;
        if (month < 1 || month > 12 || expiry < today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH) + 1)
            return null;
        CreditCard kept = new CreditCard();
        kept.id = UUID.randomUUID();
        kept.holderName = card.holderName;
        kept.number = "**** " + card.number.substring(Math.max(0, card.number.length() - 4));
        kept.type = card.number.startsWith("4") ? "VISA" : card.number.startsWith("5") ? "MASTERCARD"
                : card.number.startsWith("34") || card.number.startsWith("37") ? "AMEX" : "CARD";
        kept.expiryMonth = card.expiryMonth;
        kept.expiryYear = card.expiryYear;
        cards(owner).add(kept);
        return kept;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        return number.length() >= 12 && sum % 10 == 0;
    }

    private List<CreditCard> cards(String owner) {
        if (!cards.containsKey(owner))
            cards.put(owner, new ArrayList<CreditCard>());
        return cards.get(owner);
    }

    private MyJobListResponse jobList(Session session) {
        List<JobItem> items = new ArrayList<>();
        for (Job job : jobs.values())
            if (session.owner.equals(jobOwners.get(job.id))) {
                JobItem item = new JobItem();
                item.jobId = job.id;
                item.jobDate = job.date;
                item.number = job.number;
                item.pickup = job.stops.get(0).address.formattedAddress;
                item.drop = job.stops.get(job.stops.size() - 1).address.formattedAddress;
                item.cancelled = job.status == JobStatus.CANCELLED;
                item.active = job.status != JobStatus.CANCELLED && job.status != JobStatus.DONE;
                items.add(item);
            }
        Collections.sort(items, new Comparator<JobItem>() {
            public int compare(JobItem a, JobItem b) {
                return b.jobDate.compareTo(a.jobDate);
            }
        });
        MyJobListResponse response = new MyJobListResponse();
        response.jobs = items.toArray(new JobItem[0]);
        return ok(response);
    }

    /**
     * The session's own job, null for another's or an unknown id.
     */
    private Job job(UUID id, Session session) {
        return session.owner.equals(jobOwners.get(id)) ? jobs.get(id) : null;
    }

    /**
     * Until the passenger is on board, the driver moves towards the pickup by what it drives
     * between two polls.
     */
    private DriverPositionResponse driverPosition(Job job) {
        DriverPositionResponse response = new DriverPositionResponse();
        if (job == null)
            return fail(response, ResponseStatus.INVALID_REQUEST, "No such job");
        Driver driver = job.driver;
        if (driver != null && driver.latitude != null && driver.longitude != null
                && job.status.getId() < JobStatus.PASSENGER_ON_BOARD.getId()) {
            ShortAddress pickup = places.get(job.stops.get(0).address.id).address;
            double left = km(driver.latitude, driver.longitude, pickup.latitude, pickup.longitude);
            // The driver only moves when the app polls, by one poll's distance and straight at the
            // pickup, however much time has passed. A real driver's position would come from the
            // vehicle instead. For example, at 36 km/h with a driverPositionServiceDelay of 10
            // seconds, each poll moves 36 × 10 / 3600 = 0.1 km.
            double step = seed.speedKmh * seed.settings.driverPositionServiceDelay / 3600;
            double part = left <= step ? 1 : step / left;
            driver.latitude += (pickup.latitude - driver.latitude) * part;
            driver.longitude += (pickup.longitude - driver.longitude) * part;
        }
        response.latitude = driver == null ? null : driver.latitude;
        response.longitude = driver == null ? null : driver.longitude;
        return ok(response);
    }

    /**
     * Once a driver is assigned, an OK carries a late cancellation notice in errorMessage.
     */
    private BaseResponse cancel(Job job) {
        BaseResponse response = new BaseResponse();
        if (job == null)
            return fail(response, ResponseStatus.INVALID_REQUEST, "No such job");
        if (job.status == JobStatus.CANCELLED)
            return fail(response, ResponseStatus.JOB_ALREADY_CANCELLED, "The job is cancelled already");
        if (job.status.getId() >= JobStatus.PASSENGER_ON_BOARD.getId())
            return fail(response, ResponseStatus.JOB_NOT_CANCELLABLE, "The passenger is on board");
        if (job.driver != null)
            response.errorMessage = "Late cancellation: driver " + job.driver.name + " was on the way, a fee may be charged";
        job.status = JobStatus.CANCELLED;
        job.cancellable = false;
        job.version++;
        return ok(response);
    }

    /**
     * Path points evenly spaced along the straight line, about one each half kilometre.
     */
    private static List<Map<String, Double>> route(Map<String, Number> request) {
        double beginLatitude = request.get("beginLatitude").doubleValue(), beginLongitude = request.get("beginLongitude").doubleValue();
        double endLatitude = request.get("endLatitude").doubleValue(), endLongitude = request.get("endLongitude").doubleValue();
        int count = (int) Math.min(50, Math.max(2, Math.ceil(km(beginLatitude, beginLongitude, endLatitude, endLongitude) * 2) + 1));
        List<Map<String, Double>> points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Map<String, Double> point = new LinkedHashMap<>();
            point.put("latitude", beginLatitude + (endLatitude - beginLatitude) * i / (count - 1));
            point.put("longitude", beginLongitude + (endLongitude - beginLongitude) * i / (count - 1));
            points.add(point);
        }
        return points;
    }

    private static double km(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLat = Math.toRadians(latitude2 - latitude1), dLon = Math.toRadians(longitude2 - longitude1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * JSON the way WsManager writes it, with dates in the server's zone.
     */
    private String json(Object value, String... excludes) {
        JSONSerializer serializer = new JSONSerializer().exclude("class").exclude("*.class").exclude(excludes);
        serializer.transform(IdEnumTransformer.getInstance(), IdEnum.class);
        serializer.transform(UUIDTransformer.getInstance(), UUID.class);
        serializer.transform(new AbstractTransformer() {
            public void transform(Object object) {
                getContext().writeQuoted(dateFormat().format((Date) object));
            }
        }, Date.class);
        return serializer.deepSerialize(value);
    }

    @SuppressWarnings("unchecked")
    private <T> T read(String json, Class<T> type) {
        if (json.trim().isEmpty())
            return null;
        return (T) new JSONDeserializer<T>().use(UUID.class, UUIDFactory.getInstance()).use(IdEnum.class, IdEnumFactory.getInstance())
                .use(Date.class, new ObjectFactory() {
                    public Object instantiate(ObjectBinder context, Object value, Type targetType, @SuppressWarnings("rawtypes") Class targetClass) {
                        try {
                            return dateFormat().parse((String) value);
                        } catch (ParseException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }).deserialize(json, type);
    }

    /**
     * The app's pattern (DateTransformer), in the settings' zone rather than the JVM's default.
     */
    private SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new DateTransformer().format;
        format.setTimeZone(zone);
        return format;
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer))
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static <T extends BaseResponse> T ok(T response) {
        response.status = ResponseStatus.OK;
        return response;
    }

    private static <T extends BaseResponse> T fail(T response, ResponseStatus status, String message) {
        response.status = status;
        response.errorMessage = message;
        return response;
    }

    private static String key(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.US);
    }

    private static boolean isEmail(String email) {
        return email != null && email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static boolean digits(String value) {
        return value != null && value.matches("\\d+");
    }

    private static boolean contains(String value, String text) {
        return value != null && value.toLowerCase(Locale.US).contains(text.trim().toLowerCase(Locale.US));
    }
}
