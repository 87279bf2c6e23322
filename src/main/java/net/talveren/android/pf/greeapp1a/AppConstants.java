package net.talveren.android.pf.greeapp1a;

/**
 * Application-wide configuration constants
 */
class AppConstants {

    public static final boolean debugEnabled = false;

    /**
     * Count of seconds.
     */
    public static final int timeoutSeconds = 10;

    /**
     * Count of attempts.
     */
    public static final int maxAttempts = 10;

    // Application name identifier
    public static final String appName = "dracolleapp";

    // Display title in Japanese
    public static final String titleJa = "ドラゴンコレクション";

    public static final String greeIconName = "GREEコイン";
    public static final int iconVersion = 1;

    // Item list URI
    public static final String itemListPath = "dracolleapp//:item.list";

    public static final int schemaVersion = 1;

    // PF (Platform) base URL
    public static final String pfBaseUrl = "https://pf.talveren.net/";

    // Game server base URL
    public static final String dcBaseUrl = "https://game-server.example/";

    // Web base URL
    public static final String webBaseUrl = "https://game-server.example/agk/web/";

    // Host URL
    public static final String dcHostUrl = dcBaseUrl;

    // Web root URL
    public static final String webRootUrl = webBaseUrl;

    // GCM (Google Cloud Messaging) configuration
    public static final boolean pushEnabled = true;
    /**
     * These URLs are built from webRootUrl at class load, so changing webBaseUrl moves all of
     * them.
     */
    public static final String registIdUrl = webRootUrl + "devicetoken/registid.php";
    public static final String gcmCallbackUrl = webRootUrl + "devicetoken/from_gcm.php";
    /**
     * Literal placeholder text, not a real sender id.
     */
    public static final String senderId = "YOUR_GCM_SENDER_ID";

    // Local notification configuration
    public static final boolean localNotificationEnabled = false;
    public static final String localNotificationTag = "local_notification";

    // Web API endpoints
    public static final String assetsListUrl = webRootUrl + "app_assets/android_app_assets_list.xml";
    public static final String whiteListUrl = webRootUrl + "app_assets/white_list.json";
    public static final String foxStartUrl = webRootUrl + "native/fox_start.php";

}
