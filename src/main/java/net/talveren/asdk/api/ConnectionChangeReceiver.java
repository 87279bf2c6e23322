package net.talveren.asdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.talveren.asdk.core.c_2;
import net.talveren.asdk.core.h_2;

/**
 * BroadcastReceiver for connection changes
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
    /**
     * On a connection change the network component is told, if one is registered; the intent's
     * contents are not read.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        c_2 network = h_2.a(c_2.class);
        if (network != null) {
            network.a();
        }
    }
}
