/*
 * Holds shared constants in nested classes: the log tag prefix, a map zoom level,
 * SharedPreferences keys, a dialog id, Intent extra keys and activity result codes, so callers
 * write C.prefs.DEVICE_ID and the like.
 */
package com.telsaria.taxidroid.app;

public class C {
    /**
     * Logger prepends this to every tag to form the log4j logger name, so tag "Net" becomes
     * "Taxidroid:Net".
     */
    public static final String LOG_TAG_PREFIX = "Taxidroid:";
     
    public static final int CURRENT_LOCATION_ZOOM = 17;

    /**
     * Keys for the default SharedPreferences; TaxidroidApplication writes the device, version,
     * build and logger entries on startup and reads the logger ones back to configure log4j.
     */
    public static class prefs {
        public static final String DEVICE_ID = "device_id";

        public static final String DB_NAME = "db_name";

        /**
         * Flag committed once the device ID has been generated, so first-run setup repeats only
         * while it is false or absent.
         */
        public static final String INITED = "$inited";
        
        public static final String APP_VERSION_CODE = "app_version_code";

        public static final String APP_VERSION_NAME = "app_version_name";

        public static final String APP_BUILD_NUMBER = "app_build_number";

        /**
         * Logger entries are rewritten from app resources on every start, so changing them
         * elsewhere lasts only until the next launch.
         */
        public static final String LOGGER_DIR = "logger_dir";
        public static final String LOGGER_PATTERN = "logger_pattern";
        public static final String LOGGER_MAX_LOG_LENGHT = "logger_max_log_lenght";
        public static final String LOGGER_FILE_NAME = "app_file_name";
        public static final String LOGGER_MAX_FILE_SIZE= "logger_file_size";
        public static final String LOGGER_MAX_BACKUP_FILES = "logger_max_backup_files";

        public static final String JSON_COMPRESS = "json_compress";
        public static final String HTTP_TIMEOUT = "http_timeout";

        public static final String GPS_MIN_TIME = "gps_min_time";
        public static final String GPS_MIN_DISTANCE = "gps_min_distance";
    }

    public static class dialogs {
        public static final int SELECT_ADDRESS_FROM_LIST = 3;
    }

    /**
     * Keys for values passed between activities in Intent extras.
     */
    public static class extras {
        public static final String SELECT_ADDRESS_LIST = "SELECT_ADDRESS";
        public static final String SELECTED_ADDRESS = "SELECTED_ADDRESS";
        public static final String VIEW_COLLECTION_ITEM = "VIEW_COLLECTION_ACTIVITY_ITEM";

        public static final String SHOW_LOCATION_LATITUDE = "SHOW_LOCATION_LATITUDE";
        public static final String SHOW_LOCATION_LONGITUDE = "SHOW_LOCATION_LONGITUDE";
        public static final String SHOW_POINT_DRAWABLE = "SHOW_POINT_DRAWABLE";

        public static final String SHOW_POINT_LATITUDE = "SHOW_POINT_LATITUDE";
        public static final String SHOW_POINT_LONGITUDE = "SHOW_POINT_LONGITUDE";


        public static final String SET_START_LOCATION_TO = "SET_START_LOCATION_TO";
        public static final String CENTERING_MARKER = "CENTERING_MARKER";
        public static final String LOCATION_MARKER_DRAWABLE_RES_ID = "LOCATION_MARKER_DRAWABLE_RES_ID";
        public static final String SELECTED_AIRPORT = "SELECTED_AIRPORT";
    }

    public static class results {
        public static final int SHOW_LOCATION = 1;
        public static final int CLOSE_COLLECTION_LIST = 2;
    }
}
