package net.talveren.asdk.core;

import android.content.Context;

import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.asdk.core.webviewapp.WebViewAppUtils;

/**
 * The SDK's process-wide state: the application context and what is known of this application.
 * It is made once, by the SDK's initialisation, before anything else of the SDK runs.
 */
public final class Core {

    /**
     * The SharedPreferences file of the settings kept by storeLocalSetting.
     */
    public static final String LOCAL_SETTINGS = "GreeLocalSettings";

    private static final String SDK_VERSION = "38";

    private static volatile Core instance;

    private final Context context;

    private Core(Context context) {
        this.context = context;
    }

    public static void initialize(Context context) {
        instance = new Core(context.getApplicationContext());
    }

    /**
     * @return null before the SDK is initialised
     */
    public static Core getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public boolean debugging() {
        return Boolean.parseBoolean(ConfigStore.get("debug", "false"));
    }

    /**
     * @return the application id of the platform's own application ("greeAppId" setting), or
     *         null when it is not set
     */
    public String getGreeAppId() {
        return ConfigStore.get("greeAppId");
    }

    public String getUserAgent() {
        return WebViewAppUtils.getUserAgent(context);
    }

    /**
     * Keeps a setting of this installation across restarts; ConfigStore.getLocalSetting reads it.
     */
    public void storeLocalSetting(String key, String value) {
        context.getSharedPreferences(LOCAL_SETTINGS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getAppId() {
        return ConfigStore.get("applicationId");
    }

    public static boolean isGreeApp() {
        return getAppId() != null && getAppId().equals(getInstance().getGreeAppId());
    }
}
