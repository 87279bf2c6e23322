package net.talveren.asdk.core.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.talveren.asdk.core.ui.CommandInterface;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The dashboard as the app opens it, seen from its page: the URL its web view loads, the commands
 * the page sends through the bridge, the callbacks run in the page, and the screens the dashboard
 * starts, with their results.
 */
final class DashboardPage {

    final ActivityController<DashboardActivity> controller;

    final DashboardActivity activity;

    private Intent started;

    DashboardPage(Intent intent) {
        controller = Robolectric.buildActivity(DashboardActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Opens the dashboard at the URL from another screen.
     */
    static DashboardPage open(String url) {
        // The dashboard is launched from a plain host activity, so its intent is the one launch
        // builds for another screen; the page is then created from that started intent.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DashboardActivity.launch(host, url, false, null, null);
        return new DashboardPage(shadowOf(host).getNextStartedActivity());
    }

    /**
     * The content fragment has to be the first fragment the dashboard holds; any other order fails
     * the cast.
     */
    WebView webView() {
        return ((DashboardContentFragment) activity.getSupportFragmentManager().getFragments().get(0))
                .getCommandInterface().getWebView();
    }

    /**
     * The page sends a command, as its script does with CommandInterface.send(name, json).
     */
    void send(String command, String params) {
        ((CommandInterface.JavascriptBridge) shadowOf(webView()).getJavascriptInterface(
                CommandInterface.JS_OBJECT_NAME)).send(command, params);
        // Commands are handled through the main looper, so it is run idle before the test looks at
        // what they did.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String url() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /**
     * @return the script last run in the page, once what waits to run has run: a callback and
     *         its arguments
     */
    String script() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    void back() {
        // A back press is a down and an up event; both are sent, then the queued work runs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * @return the intent the dashboard started an activity with last
     */
    Intent started() {
        // Each call takes the next started intent off the queue, so a second call moves on and
        // returns null once none is left. The intent is kept for result().
        started = shadowOf(activity).getNextStartedActivity();
        return started;
    }

    /**
     * @return the screen the dashboard started last, created as the system would
     */
    <T extends Activity> T screen(Class<T> type) {
        // This consumes the started intent itself; calling started() first would make it check the
        // one after.
        assertEquals(type.getName(), started().getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * Hands the result of the activity started last to the dashboard.
     */
    void result(int resultCode, Intent data) {
        // The result answers the intent kept by the last started() or screen(); with neither
        // called before, it is null.
        shadowOf(activity).receiveResult(started, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void result(Activity screen) {
        result(shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * @return the web view that a screen's layout holds
     */
    static WebView webViewOf(Activity screen) {
        View view = screen.findViewById(android.R.id.content);
        // Walks down through first children only, so the web view has to lie on that path; any
        // other leaf view ends in a ClassCastException.
        while (!(view instanceof WebView)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return (WebView) view;
    }
}
