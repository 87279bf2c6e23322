// Stands in for the GCM client helper (gcm.jar, com.google.android.gcm.GCMRegistrar), which is not
// published on Maven Central and whose push service has been shut down. The stand-in issues a
// registration id itself, keeps it, and hands it to the application's GCMIntentService as the
// push service would; no message ever arrives from outside.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

    /**
     * Action of the intents that tell the service about (un)registration.
     */
    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";

    /**
     * Action of the intents that carry a push message.
     */
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

    static final String EXTRA_REGISTRATION_ID = "registration_id";

    static final String EXTRA_UNREGISTERED = "unregistered";

    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";

    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Every device is supported by the stand-in.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * @throws IllegalStateException when the application declares no "&lt;package&gt;.GCMIntentService",
     *             the service the registration id is handed to
     */
    public static void checkManifest(Context context) {
        try {
            context.getPackageManager().getServiceInfo(getServiceComponent(context), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("No service " + getServiceComponent(context).getClassName()
                    + " in the manifest");
        }
    }

    /**
     * @return the registration id kept from an earlier registration, "" when there is none
     */
    public static String getRegistrationId(Context context) {
        // Kept across app updates here; the library returns "" once the app's version code
        // changes, so the app registers again.
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Issues a new registration id for these senders and hands it to the application's service,
     * which keeps it and calls onRegistered.
     */
    public static void register(Context context, String... senderIds) {
        // The id is random and ignores the sender ids.
        String registrationId = UUID.randomUUID().toString().replace("-", "");
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        startService(context, intent);
    }

    /**
     * Drops the registration; the application's service forgets the id and calls onUnregistered.
     */
    public static void unregister(Context context) {
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        startService(context, intent);
    }

    static void setRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    static void startService(Context context, Intent intent) {
        intent.setComponent(getServiceComponent(context));
        context.startService(intent);
    }

    private static ComponentName getServiceComponent(Context context) {
        return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
