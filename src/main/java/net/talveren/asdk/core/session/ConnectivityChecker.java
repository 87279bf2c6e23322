package net.talveren.asdk.core.session;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.TimeZone;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.NetworkService;
import net.talveren.asdk.core.executor.TaskExecutor;

/**
 * Helpers around the connection, threads and launching: the connection state comes from the
 * injector's NetworkService.
 */
public final class ConnectivityChecker {

    /**
     * Told when the connection comes, goes, or changes its type while connected.
     */
    public interface ConnectivityListener {
        void onAvailable();

        void onLost();

        void onSwitched();
    }

    /**
     * The handler is bound to the main looper when the class loads, so posted tasks run on the
     * main thread whatever thread posts them.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private ConnectivityChecker() {
    }

    private static NetworkService getNetworkService() {
        return DependencyInjector.get(NetworkService.class);
    }

    public static boolean isConnected() {
        NetworkService network = getNetworkService();
        // With no NetworkService bound, the device counts as not connected. The methods below call
        // the service without this check.
        return network != null && network.isConnected();
    }

    public static void addListener(ConnectivityListener listener) {
        getNetworkService().addListener(listener);
    }

    public static void removeListener(ConnectivityListener listener) {
        getNetworkService().removeListener(listener);
    }

    public static void runWhenConnected(Runnable task) {
        getNetworkService().runWhenConnected(task);
    }

    /**
     * Posts the task to the main thread.
     */
    public static void runOnUiThread(Runnable task) {
        uiHandler.post(task);
    }

    /**
     * Runs the task on the SDK's thread pool.
     */
    public static void execute(Runnable task) {
        TaskExecutor.create(TaskExecutor.THREAD_POOL).execute(task);
    }

    /**
     * @return false when no application can open the URL
     */
    public static boolean openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * @return an intent that starts the application anew from its launcher activity
     */
    public static Intent getRestartIntent(Context context) {
        // getLaunchIntentForPackage returns null when the package has no launcher activity, so one
        // must exist.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TASK with NEW_TASK drops the task's current activities, so the launcher activity
        // starts on an empty task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * @return the device time zone's offset from UTC now, in seconds
     */
    public static int getTimeZoneOffset() {
        // The offset includes daylight saving in force right now. For example, UTC+9 gives 32400
        // and UTC-3 gives -10800.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }
}
