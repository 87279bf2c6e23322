/*
 * Follows the device's connection, keeping the last seen connected flag and network type so that
 * each connectivity broadcast can be compared with them. start() registers the broadcast receiver
 * once. onConnectivityChanged() reads the system state, works out the change and copies the
 * listeners and waiting tasks under the lock, then calls the listeners and runs the tasks outside
 * it.
 */
package net.talveren.asdk.core;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.api.ConnectionChangeReceiver;
import net.talveren.asdk.core.session.ConnectivityChecker.ConnectivityListener;

/**
 * Follows the device's connection: tells its listeners when the connection comes, goes or
 * changes its type, and runs what waits for a connection once there is one.
 */
public class NetworkService {

    private final Context context;
    private final List<ConnectivityListener> listeners = new ArrayList<ConnectivityListener>();
    private final List<Runnable> waiting = new ArrayList<Runnable>();
    private boolean started;
    private boolean connected;
    /**
     * -1 stands for no active network.
     */
    private int type = -1;

    public NetworkService(Context context) {
        this.context = context;
        NetworkInfo info = getActiveNetwork();
        // Seeding from the current state means the first broadcast reports only a real change.
        connected = info != null && info.isConnected();
        type = info != null ? info.getType() : -1;
    }

    private NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager gives null, which every caller treats as disconnected.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * Asks the system each time instead of reading the cached field, so it may differ from what
     * listeners were last told.
     */
    public boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /**
     * Registers for the system's connectivity broadcast, which reaches ConnectionChangeReceiver;
     * the system delivers it only to receivers registered at run time.
     */
    public synchronized void start() {
        // Registering only once keeps repeated start() calls from adding more receivers, each of
        // which would deliver every broadcast again.
        if (!started) {
            started = true;
            context.registerReceiver(new ConnectionChangeReceiver(),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public synchronized void addListener(ConnectivityListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs the task now when connected, else once the connection comes.
     */
    public void runWhenConnected(Runnable task) {
        synchronized (this) {
            if (!isConnected()) {
                waiting.add(task);
                return;
            }
        }
        // The task runs outside the lock, so it may call back into this service.
        task.run();
    }

    /**
     * Called on each connectivity broadcast.
     */
    public void onConnectivityChanged() {
        NetworkInfo info = getActiveNetwork();
        boolean nowConnected = info != null && info.isConnected();
        int nowType = info != null ? info.getType() : -1;
        List<ConnectivityListener> notified;
        List<Runnable> ready = new ArrayList<Runnable>();
        boolean came;
        boolean lost;
        boolean switched;
        synchronized (this) {
            // The three flags exclude one another; for example, still connected while the type
            // goes from TYPE_WIFI (1) to TYPE_MOBILE (0) sets only switched.
            came = nowConnected && !connected;
            lost = !nowConnected && connected;
            switched = nowConnected && connected && nowType != type;
            connected = nowConnected;
            type = nowType;
            // Listeners are copied so they may add or remove themselves during the callbacks
            // below.
            notified = new ArrayList<ConnectivityListener>(listeners);
            // While disconnected, queued tasks stay queued for a later broadcast.
            if (nowConnected) {
                ready.addAll(waiting);
                waiting.clear();
            }
        }
        for (ConnectivityListener listener : notified) {
            if (came) {
                listener.onAvailable();
            } else if (lost) {
                listener.onLost();
            } else if (switched) {
                listener.onSwitched();
            }
        }
        for (Runnable task : ready) {
            task.run();
        }
    }
}
