package net.talveren.asdk.api;

import android.text.TextUtils;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.asdk.core.storage.Preferences;

public class ApiSettings {
    /**
     * Key of consumer key.
     */
    public final static String consumerKeyName = "consumerKey";
    /**
     * Key of consumer secret.
     */
    public final static String consumerSecretName = "consumerSecret";
    /**
     * Key of encrypted consumer key.
     */
    public final static String encryptedConsumerKeyName = "encryptedConsumerKey";
    /**
     * Key of encrypted consumer secret.
     */
    public final static String encryptedConsumerSecretName = "encryptedConsumerSecret";

    /**
     * Key of the server application id.
     */
    public final static String applicationIdKey = "applicationId";
    /**
     * Key of the development mode flag.
     */
    public final static String developmentModeKey = "developmentMode";

    /**
     * Key of the grade 0 flag.
     */
    public final static String grade0EnabledKey = "enableGrade0";
    /**
     * Key of the flag that allows the user to opt out.
     */
    public final static String optOutAllowedKey = "allowUserOptOutOfGREE";
    /**
     * Key of the push notification usage flag.
     */
    public final static String pushNotificationUsedKey = "usePushNotification";
    /**
     * Key of the push notification sender id.
     */
    public final static String pushSenderIdKey = "pushNotificationSenderId";
    /**
     * Key of the notification on/off value.
     * eg. ApiSettings.setNotificationEnabled(false);
     */
    public final static String notificationEnabledKey = "notificationEnabled";
    /**
     * Key of this application's notification location.
     * eg. ApiSettings.setNotificationsAtScreenBottom(true);
     */
    public final static String screenBottomNotificationsKey = "notificationsAtScreenBottom";
    /**
     * Key of this application's use of local notifications.
     * eg. ApiSettings.setLocalNotificationDisabled(true);
     */
    public final static String localNotificationDisabledKey = "disableLocalNotification";

    // Logging Options / string based
    /**
     * Key of the logging flag.
     */
    public final static String loggingEnabledKey = "enableLogging";
    /**
     * enable writing debug logs to file
     */
    public final static String writeToFileKey = "writeToFile";
    public final static String logLevelKey = "logLevel";

    // audio
    public final static String soundEffectsMaxNumberKey = "soundEffectsMaxNumber";
    public final static String assetsSoundsPathKey = "assetsSoundsPath";
    public final static String soundFileExtensionKey = "soundFileExtension";

    private ApiSettings() {

    }

    /**
     * Sets the log level for logging.
     *
     * @param level
     *            The log level
     */
    public final static void setLogLevel(int level) {
        // Written to both the in-memory config and the persisted preferences so the level applies
        // now and survives a restart; readers here consult only ConfigStore.
        ConfigStore.put(ApiSettings.logLevelKey, String.valueOf(level));
        getSettingsStore().put(ApiSettings.logLevelKey,
                String.valueOf(level));
    }

    /**
     * Sets if logs should be written to file for logging.
     *
     * @param value
     *            True if logs should be written to file, false otherwise.
     */
    public final static void setWriteToFile(String value) {
        // The value is stored verbatim, so any string is accepted; nothing here checks it is
        // "true" or "false".
        ConfigStore.put(ApiSettings.writeToFileKey, value);
        getSettingsStore().put(ApiSettings.writeToFileKey, value);
    }

    /**
     * Sets whether notifications are enabled.
     * This property is default true.
     *
     * @param b Used to set notification on/off
     */
    public final static void setNotificationEnabled(boolean b) {
        // Booleans are stored as the strings "true" or "false" because both stores hold strings.
        String enabled = "false";
        if (b)
            enabled = "true";

        ConfigStore.put(ApiSettings.notificationEnabledKey, enabled);
        getSettingsStore().put(ApiSettings.notificationEnabledKey, enabled);
    }

    /**
     * Check notification is enabled/disabled. This property is default true.
     *
     * @return true if notification is enabled
     */
    public final static boolean isNotificationEnabled() {
        String enabled = ConfigStore.get(ApiSettings.notificationEnabledKey);
        // A missing or empty value counts as enabled, so notifications stay on until explicitly
        // turned off.
        if (TextUtils.isEmpty(enabled)) {
            return true;
        }
        // Any stored value other than exactly "true" (case-sensitive) reads as disabled.
        return enabled.equals("true");
    }

    /**
     * Set value which indicates whether local notifications are disabled
     *
     * @param disabled true for disable local notification
     */
    public final static void setLocalNotificationDisabled(boolean disabled) {
        // The stored string is the inverse of the argument: disabling stores "false", enabling
        // stores "true", even though the key is named for the disabled state.
        String enabled = "true";
        if (disabled)
            enabled = "false";

        ConfigStore.put(ApiSettings.localNotificationDisabledKey, enabled);
        getSettingsStore().put(ApiSettings.localNotificationDisabledKey, enabled);
    }

    /**
     * Check local notification is disabled/enabled. This property is default true.
     *
     * @return true if local notification is disabled
     */
    public final static boolean isLocalNotificationDisabled() {
        String enabled = ConfigStore.get(ApiSettings.localNotificationDisabledKey);
        // With no stored value this reports disabled, whereas a stored "true" (set by passing
        // false) reports enabled.
        if (TextUtils.isEmpty(enabled)) {
            return true;
        }
        // Negated to match the inverted storage in setLocalNotificationDisabled; any value other
        // than exactly "true" reads as disabled.
        return !enabled.equals("true");
    }

    /**
     * specifies the notifications location.
     * <p/>
     * This property is default false.
     *
     * @param b {@code true} set the notifications location to screen bottom.
     */
    public final static void setNotificationsAtScreenBottom(boolean b) {
        String enabled = "false";
        if (b)
            enabled = "true";

        ConfigStore.put(ApiSettings.screenBottomNotificationsKey, enabled);
        getSettingsStore().put(ApiSettings.screenBottomNotificationsKey, enabled);
    }

    /**
     * indicates whether location of the notification is set to the screen bottom.
     * <p/>
     * This property is default false.
     *
     * @return {@code true} if notification is set to be displayed at screen bottom.
     */
    public final static boolean isNotificationsAtScreenBottom() {
        String enabled = ConfigStore.get(ApiSettings.screenBottomNotificationsKey);
        // Unlike notificationEnabled, an unset value here defaults to false, so notifications stay
        // at the top.
        if (TextUtils.isEmpty(enabled)) {
            return false;
        }
        return enabled.equals("true");
    }

    /**
     * Looked up on each call rather than cached, so a replaced Preferences binding takes effect
     * immediately.
     */
    private static Preferences getSettingsStore() {
        return DependencyInjector.get(Preferences.class);
    }

    /**
     * Enables logging
     *
     * @param b true to enable logging
     */
    public final static void setLoggingEnabled(boolean b) {
        String enabled = "false";
        if (b)
            enabled = "true";

        // Same dual write as the other setters; nothing in this class reads the logging flag back.
        ConfigStore.put(ApiSettings.loggingEnabledKey, enabled);
        getSettingsStore().put(ApiSettings.loggingEnabledKey, enabled);
    }

}
