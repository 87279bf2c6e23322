/*
 * Forwards each connectivity-change broadcast to the NetworkService held by DependencyInjector by
 * calling its onConnectivityChanged; when the injector returns no service, the broadcast is
 * ignored.
 */
package net.talveren.asdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.NetworkService;

/**
 * BroadcastReceiver for connection changes
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkService network = DependencyInjector.get(NetworkService.class);
        if (network != null) {
            network.onConnectivityChanged();
        }
    }
}
