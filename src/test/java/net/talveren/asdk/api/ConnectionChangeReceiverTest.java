/*
 * Checks that connectivity broadcasts reach ConnectivityChecker's listeners once NetworkService
 * has started. networkBecomes sets the active network on Robolectric's ConnectivityManager, sends
 * CONNECTIVITY_ACTION and idles the main looper. The listener and the runWhenConnected tasks add
 * to heard, and the test checks the whole order at the end.
 */
package net.talveren.asdk.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.NetworkService;
import net.talveren.asdk.core.session.ConnectivityChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The system's connectivity broadcasts, through ConnectionChangeReceiver and NetworkService, to
 * the listeners the web layer registers.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionChangeReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Events in arrival order.
     */
    private final List<String> heard = new ArrayList<String>();

    private void networkBecomes(NetworkInfo info) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast and the listener calls before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A connected, available network of the given type, with subtype 0.
     */
    private static NetworkInfo connected(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void changesReachTheListeners() {
        // Started after a sign-in (AuthController), as the app does.
        DependencyInjector.get(NetworkService.class).start();
        ConnectivityChecker.addListener(new ConnectivityChecker.ConnectivityListener() {
            @Override
            public void onAvailable() {
                heard.add("available");
            }

            @Override
            public void onLost() {
                heard.add("lost");
            }

            @Override
            public void onSwitched() {
                heard.add("switched");
            }
        });
        // While connected, the task runs at once.
        ConnectivityChecker.runWhenConnected(() -> heard.add("ran now"));

        networkBecomes(null);
        // With no network the task waits, and runs after the "available" event.
        ConnectivityChecker.runWhenConnected(() -> heard.add("ran when back"));
        networkBecomes(connected(ConnectivityManager.TYPE_WIFI));
        // Wi-Fi to mobile, connected throughout, is heard as one switch, not a loss then a return.
        networkBecomes(connected(ConnectivityManager.TYPE_MOBILE));

        assertEquals(List.of("ran now", "lost", "available", "ran when back", "switched"), heard);
    }
}
