package net.talveren.asdk.core.storage;

import android.content.Context;

/**
 * The application's cache, bound in the injector for the SDK's services.
 */
public class AppCache {

    /**
     * The context is not kept.
     */
    public AppCache(Context context) {
    }
}
