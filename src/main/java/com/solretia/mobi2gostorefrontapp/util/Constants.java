/*
 * Holds app-wide values: a debug flag, server and loyalty endpoints, a preference key, and the
 * negative error codes that ConnectionStateManager attaches to each ConnectionError.
 */
package com.solretia.mobi2gostorefrontapp.util;

public class Constants {

    public static boolean DEBUG_MODE = true;

    public static String LIVE_SERVER = "https://www.storefront.example";
    public static String TEST_SERVER = "http://liveprod.storefront.example";

    /**
     * The loyalty back ends: OneTap's REST API and the ClicRewards SOAP service.
     */
    public static String ONE_TAP_HOST = "203.0.113.10";
    public static String ONE_TAP_PORT = "5561";
    public static String CLIC_REWARDS_SERVICE = "https://clicrewards.com.au/EZDiner_WebService179Up/EZDiner.asmx";

    /**
     * Key under which SettingsManager stores the app view count.
     */
    public static String SHARED_PREF_LOGIN_COUNT = "splc";

    // Error codes
    public static final int CONNECTION_ERROR = -1;
    public static final int AUTHENTICATION_ERROR = -2;
    public static final int TIMEOUT_ERROR = -3;
    public static final int SERVER_ERROR = -4;
    public static final int NETWORK_ERROR = -5;
    public static final int SOLRETIA_ERROR = -6;
    /**
     * Set apart from the -1 to -6 run; used for parse errors and as the fallback for any unmatched
     * error.
     */
    public static final int UNKNOWN_ERROR = -99;
}
