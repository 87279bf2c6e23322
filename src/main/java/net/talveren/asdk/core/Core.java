package net.talveren.asdk.core;

import android.content.Context;

import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ApiEndpoints;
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

    /**
     * Kept as text, but ApiStrings.getSdkVersion parses it as an int, so it must stay digits only.
     */
    private static final String SDK_VERSION = "38";

    /**
     * The local setting that keeps the signed-in user, as the people API's JSON, across restarts.
     */
    private static final String LOCAL_USER_KEY = "localUser";

    /**
     * Volatile so the instance set by initialize is seen on every thread. Calling initialize again
     * replaces it.
     */
    private static volatile Core instance;

    private final Context context;

    /**
     * Cache of the stored user JSON; getLocalUser fills it on first use.
     */
    private volatile GreeUser localUser;

    /**
     * The people API's answer: field names are its JSON keys.
     */
    private static class UserResponse {
        int totalResults;
        GreeUser[] entry;
    }

    private Core(Context context) {
        this.context = context;
    }

    public static void initialize(Context context) {
        // Holds the application context, so no activity is kept alive by Core.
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
        // Only "true", in any letter case, turns debugging on; unset or any other text is false.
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
        // apply writes in the background; reads in this process see the new value at once. A null
        // value removes the key.
        context.getSharedPreferences(LOCAL_SETTINGS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getAppId() {
        return ConfigStore.get("applicationId");
    }

    public static boolean isGreeApp() {
        // False when "applicationId" is unset. Needs Core initialised, or getInstance() is null.
        return getAppId() != null && getAppId().equals(getInstance().getGreeAppId());
    }

    /**
     * Fetches the signed-in user from the platform (3-legged GET of people/@me/@self) and keeps
     * it. An answer without a user is reported as a failure. The listener runs on the main thread.
     */
    public void updateLocalUser(final GreeUser.GreeUserListener listener) {
        new JsonRequests().postJsonWithHeaders(ApiEndpoints.getApiUrl("people/@me/@self"), "get", null, false,
                new ResponseCallback<String>() {
                    public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                        UserResponse users = null;
                        try {
                            // Malformed JSON makes Gson throw; it is logged and handled as an
                            // answer without a user.
                            users = DependencyInjector.get(Gson.class).fromJson(response, UserResponse.class);
                        } catch (RuntimeException e) {
                            Logger.printStackTrace("Core", e);
                        }
                        if (users == null || users.entry == null || users.entry.length == 0) {
                            // The failure carries the success call's status code and the body as
                            // received.
                            onFailure(statusCode, headers, response);
                            return;
                        }
                        // Only the first entry is kept, though the listener gets every entry.
                        localUser = users.entry[0];
                        // Stored before the listener runs, so getLocalUser in onSuccess, or after
                        // a restart, sees this user.
                        storeLocalSetting(LOCAL_USER_KEY, DependencyInjector.get(Gson.class).toJson(localUser));
                        if (listener != null) {
                            listener.onSuccess(statusCode, users.totalResults, users.entry);
                        }
                    }

                    public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                        if (listener != null) {
                            listener.onFailure(statusCode, headers, response);
                        }
                    }
                });
    }

    /**
     * @return the signed-in user last fetched, on this start or an earlier one, or null
     */
    public GreeUser getLocalUser() {
        if (localUser == null) {
            // After removeLocalUser the stored setting is gone, so this stays null.
            String stored = ConfigStore.getLocalSetting(LOCAL_USER_KEY);
            if (stored != null) {
                localUser = DependencyInjector.get(Gson.class).fromJson(stored, GreeUser.class);
            }
        }
        return localUser;
    }

    public void removeLocalUser() {
        localUser = null;
        // Storing null removes the key from the settings file.
        storeLocalSetting(LOCAL_USER_KEY, null);
    }
}
