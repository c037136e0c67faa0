/*
 * Holds app-wide constants and process-wide static state: activity result codes, preference key
 * names, request timeouts and a lock-guarded user-activity flag. It also keeps the
 * SharedPreferences that initialize must supply before settings() is read.
 */
package zallenix.android.base;

import android.content.SharedPreferences;

public class AppSettings {
    public interface Defaults {
        String ZALLENIX_SERVER = "http://mobileservices.example/App.REST.Services";
        /**
         * 12000 ms is 12 seconds; the normal timeout below is half that, 6 seconds.
         */
        long TIMEOUT_AUTHORIZE = 12000L; // ms
        long TIMEOUT_NORMAL = 6000; // ms
    }

    // Intent exit codes
    public static final int DONE = -998;
    /**
     * This result code makes the base activities finish one after another back down the stack. All
     * these codes are negative and differ from the platform's RESULT_OK (-1) and RESULT_CANCELED
     * (0).
     */
    public static final int TIMEOUT = -999;
    public static final int NO_MESSAGES_AT_ALL = -114;
    public static final int NO_MESSAGES = -115;
    public static final int NO_PAYMENT_REQUESTS = -116;
    public static final int NO_INVITES = -117;
    public static final int OK_REFRESH_INBOX_LIST = -118;
    public static final int RESET_PIN_OK = -119;

    /* Intent exit codes, used internally */
    public static final int CAMPAIGN_VOLUNTEER = -996;
    public static final int CAMPAIGN_FAVORITE = -997;

    public static final int NO_DATA = -994;
    public static final int OK_SUMMARY_NEXT = -995;

    /**
     * Both accessors of mUserActivity synchronize on this one lock, so a write becomes visible to
     * any thread that reads the flag afterwards.
     */
    private static Object mSyncKey = new Object();
    private static boolean mUserActivity = false;

    public static final String SHOW_TABS = "zallenix.android.ui.show.tabs";
    public static final String REFRESH_INBOX_TAB_COUNT = "zallenix.android.ui.update.tab.bitmap";

    // Key names for the persistent settings (shared preferences)
    public static final String REQUESTED_CALL_PHONE_PERMISSION_BEFORE =
            "has_requested_call_phone_permission_before";
    public static final String REQUESTED_READ_EXTERNAL_STORAGE_PERMISSION_BEFORE =
            "has_requested_read_external_storage_permission_before";
    public static final String LOCATION_PERMISSION_ASK = "location_permission_ask";
    public static final String LOCATION_PERMISSION_REQUEST_FIRST_TIME =
            "location_permission_request_first_time";

    public static void setUserActivity(boolean aStatus) {
        synchronized (mSyncKey) {
            mUserActivity = aStatus;
        }
    }

    public static boolean getUserActivity() {
        synchronized (mSyncKey) {
            return mUserActivity;
        }
    }

    /**
     * Null until initialize is called. settings() throws rather than returning null, so initialize
     * must run before any preference is read.
     */
    private static SharedPreferences mSettings = null;
    /**
     * Starts at 0 and is not set anywhere in this class.
     */
    public static int screenDensity = 0;

    public static void initialize(SharedPreferences aSettings) {
        mSettings = aSettings;
    }

    public static boolean isInitialized() {
        return mSettings != null;
    }

    public static SharedPreferences settings() {
        if (mSettings == null) {
            throw new RuntimeException("AppSettings has not been initialized with a Context");
        }
        return mSettings;
    }

}
