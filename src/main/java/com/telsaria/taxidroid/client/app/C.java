/*
 * Constants for the client app: request codes, dialog ids, intent extra keys, preference keys and
 * context keys. The nested groups extend the shared base constants so that inherited keys such as
 * prefs.HTTP_TIMEOUT can be reached through this class. AppExceptionHandler and ClientApp read
 * keys from prefs and context.
 */
package com.telsaria.taxidroid.client.app;

public class C extends com.telsaria.taxidroid.app.C {

    /**
     * Two integer codes that stand apart from the dialog ids.
     */
    public static class requests {
        public static final int ADDRESS_SEARCH = 10;
        public static final int PASSENGER_FROM_CONTACTS = 11;
    }

    /**
     * Ids below are set in two ranges, 11 to 18 and 20 to 38, with SELECT_SERVER_URI alone at 1. A
     * new id should take an unused number, and it must also stay clear of any ids declared in the
     * inherited base class.
     */
    public static class dialogs extends com.telsaria.taxidroid.app.C.dialogs {

        public static final int SELECT_SERVER_URI = 1;

        public static final int SET_ARRIVAL_TIME = 11;
        public static final int CREATE_JOB_PROGRESS = 12;
        public static final int JOB_DISCARD_CONFIRM = 13;
        public static final int CONFIRM_JOB_PROGRESS = 14;
        public static final int CONFIRM_JOB_CONFIRM = 15;
        public static final int CANCEL_JOB_CONFIRM = 16;
        public static final int CANCEL_JOB_PROGRESS = 17;
        public static final int RECEIVE_JOB_PROGRESS = 18;

        public static final int SELECT_PAYMENT_TYPE = 20;
        public static final int ENTER_CREDIT_CARD_CODE = 21;
        public static final int DELETE_CREDIT_CARD_CONFIRM = 22;
        public static final int DELETE_CREDIT_CARD_PROGRESS = 23;
        public static final int REGISTRATION_PROGRESS = 24;
        public static final int CONFIRM_PASSWORD_PROGRESS = 25;
        public static final int SENT_ACTIVATION_CODE = 26;
        public static final int TERMINALS_LOAD_PROGRESS = 27;
        public static final int CHECK_REGISTARTION_PROGRESS = 28;
        public static final int FORGOT_PASSWORD = 29;
        public static final int REGISTRATION_SUCCESS = 30;
        public static final int RECOVERY_PASSWORD_PROGRESS = 31;
        public static final int ENTER_ACTIVATION_CODE = 32;
        public static final int NOT_FILLED_ACCOUNT_NUMBER = 33;
        public static final int SELECT_SERVICE = 34;
        public static final int SET_TIME = 35;
        public static final int LATE_CANCELLATION = 36;
        public static final int SET_DATE = 37;
        public static final int STOPS_LIMIT_REACHED = 38;
    }

    /**
     * Every key's value is the same as its name, so renaming a constant without changing its
     * string keeps stored and passed values compatible.
     */
    public static class extras extends com.telsaria.taxidroid.app.C.extras {
        public static final String MONITOR_JOB_ID = "MONITOR_JOB_ID";
        public static final String MONITOR_SERVICE_JOB_ID = "MONITOR_SERVICE_JOB_ID";
        public static final String MONITOR_SERVICE_JOB_VERSION = "MONITOR_SERVICE_JOB_VERSION";
        public static final String LATE_CANCELLATION = "LATE_CANCELLATION";
        public static final String CREDIT_CARD = "CREDIT_CARD";
        public static final String ADDRESS_SEARCH_PICKUP_TYPE = "ADDRESS_SEARCH_PICKUP_TYPE";
        public static final String ADDRESS_SEARCH_ENROUTE_TYPE = "ADDRESS_SEARCH_ENROUTE_TYPE";
        public static final String ADDRESS_SEARCH_STOP_INDEX = "ADDRESS_SEARCH_STOP_INDEX";
        public static final String ADDRESS_SEARCH_BUTTON_NAME = "ADDRESS_SEARCH_BUTTON_NAME";
        public static final String REGISTRATION_RESET_PASSWORD_MODE = "REGISTRATION_RESET_PASSWORD_MODE";
        public static final String REGISTRATION_SEND_CODE = "REGISTRATION_SEND_CODE";
    }


    /**
     * Keys for SharedPreferences, including the crash flag and the user's stored details.
     */
    public static class prefs extends com.telsaria.taxidroid.app.C.prefs {
        public static final String DEVICE_UUID = "DEVICE_UUID";
        /**
         * AppExceptionHandler tests only whether this key exists. After it is written, later
         * crashes fall through to the default handler and no longer restart the app.
         */
        public static final String FATAL_ERROR_FORCE_CLOSE_CAUSE = "FATAL_ERROR_FORCE_CLOSE_CAUSE";

        public static final String MY_DETAILS_NAME = "MY_DETAILS_NAME";
        public static final String MY_DETAILS_PHONE = "MY_DETAILS_PHONE";
        public static final String MY_DETAILS_EMAIL = "MY_DETAILS_EMAIL";
        public static final String MY_DETAILS_ACCOUNT_NUMBER = "MY_DETAILS_ACCOUNT_NUMBER";
        public static final String MY_DETAILS_ACCOUNT_PIN = "MY_DETAILS_ACCOUNT_PIN";
        public static final String MY_DETAILS_ACCOUNT_BOOKING = "MY_DETAILS_ACCOUNT_BOOKING";
        public static final String MY_DETAILS_CASH_BOOKING = "MY_DETAILS_CASH_BOOKING";
        public static final String MY_DETAILS_CARD_BOOKING = "MY_DETAILS_CARD_BOOKING";
        public static final String MY_DETAILS_USER_PASSWORD = "MY_DETAILS_USER_PASSWORD";
        /**
         * Shares its string with dialogs.REGISTRATION_SUCCESS, but the two constants are kept in
         * separate groups.
         */
        public static final String REGISTRATION_SUCCESS = "REGISTRATION_SUCCESS";
    }

    /**
     * These are plain string keys. ClientApp uses SERVER_URI as a SharedPreferences key even
     * though it sits in this group.
     */
    public static class context {
        public static final String USER_LOGIN_REQUEST = "USER_LOGIN_REQUEST";
        public static final String EMAIL_LOGIN_REQUEST = "EMAIL_LOGIN_REQUEST";
        public static final String ACCOUNT_LOGIN_REQUEST = "ACCOUNT_LOGIN_REQUEST";

        public static final String SERVER_URI = "SERVER_URI";
    }

    /**
     * A delay value whose unit is set by the code that reads it.
     */
    public static final int EVENT_MOVE_END_MAP_DELAY = 1000;

    /**
     * Both prefixes end in an underscore so that a suffix can be appended to form a full key.
     */
    public static final String BASE_JOB_PAYMENT_TYPE_PREFIX = "baseJob_infoPrice_paymentType_";
    public static final String BASE_JOB_STATUS_PREFIX = "baseJob_infoStatus_";
}
