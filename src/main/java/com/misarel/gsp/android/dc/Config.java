package com.misarel.gsp.android.dc;

/**
 * Settings of the data collection agent: the URL events go to and the app's unique key. The DC
 * server is not part of this project; both URLs name this machine until a deployment sets them.
 */
public class Config {
    public static final String RELEASE_URL = "http://localhost:8900/gsp/dc";

    public static boolean debug_mode = false;
    public static String testUrl = "http://localhost:8900/gsp/dc_test";

    private static volatile String url = RELEASE_URL;
    private static volatile String uniqueKey;

    /**
     * Keeps testUrl as the test URL; events go to it in debug mode, else to RELEASE_URL.
     */
    public static void setURL(String testUrl) {
        Config.testUrl = testUrl;
        url = debug_mode ? testUrl : RELEASE_URL;
    }

    public static String getURL() {
        return url;
    }

    public static String getUniqueKey() {
        return uniqueKey;
    }

    public static void setUniqueKey(String uniqueKey) {
        Config.uniqueKey = uniqueKey;
    }
}
