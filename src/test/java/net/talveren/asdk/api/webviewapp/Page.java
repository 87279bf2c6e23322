package net.talveren.asdk.api.webviewapp;

import static org.robolectric.Shadows.shadowOf;

import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.stub.Wait;

import org.robolectric.util.ReflectionHelpers;

/**
 * The game's page, played by a test as the WebView would run it: it sends commands through the
 * bridge object and is handed the answers as script.
 */
final class Page {

    private final WebViewAppActivity activity;

    private Page(WebViewAppActivity activity) {
        this.activity = activity;
    }

    /**
     * Waits until the screen has loaded its first page and its sound threads are up.
     */
    static Page of(WebViewAppActivity activity) {
        // The sound handler fields are read by reflection. Both must be set before a sound command
        // is sent.
        Wait.until(() -> shadowOf(activity.webView).getLastLoadedUrl() != null
                && ReflectionHelpers.getField(activity, "backgroundHandler") != null
                && ReflectionHelpers.getField(activity, "seHandler") != null);
        return new Page(activity);
    }

    void send(String command, String params) {
        // The bridge object is called directly, as the page's script would call it under
        // JS_OBJECT_NAME.
        CommandInterface.JavascriptBridge bridge = (CommandInterface.JavascriptBridge) shadowOf(activity.webView)
                .getJavascriptInterface(CommandInterface.JS_OBJECT_NAME);
        bridge.send(command, params);
    }

    /**
     * @return whether the last script run in the page is this one
     */
    boolean answered(String script) {
        // Only the last evaluated script counts. If a later script has overwritten an answer, that
        // answer reads as not given.
        return script.equals(shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    /**
     * Sends the command and waits for the answer.
     */
    void expect(String command, String params, String answer) {
        send(command, params);
        Wait.until(() -> answered(answer));
    }
}
