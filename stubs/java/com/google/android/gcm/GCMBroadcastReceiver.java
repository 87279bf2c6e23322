// Stands in for the GCM client's receiver (gcm.jar, com.google.android.gcm.GCMBroadcastReceiver),
// which is not published on Maven Central. Declared in the manifest for the GCM actions, it hands
// each intent to the application's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        GCMRegistrar.startService(context, new Intent(intent));
    }
}
