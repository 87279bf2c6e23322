package net.talveren.asdk.core.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A web view whose page can send commands to the SDK through a CommandInterface, with
 * JavaScript on and the bridge added from the start.
 */
public class CommandInterfaceWebView extends WebView {

    private CommandInterface commandInterface;
    private LocalStorage localStorage;

    public CommandInterfaceWebView(Context context) {
        super(context);
        init();
    }

    public CommandInterfaceWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CommandInterfaceWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Made first, since the bridge is an inner object of the interface.
        commandInterface = new CommandInterface(this);
        // Each view has its own LocalStorage, but all of them read one preferences file.
        localStorage = new LocalStorage(getContext());
        getSettings().setJavaScriptEnabled(true);
        // Done in the constructor, so the bridge is in place before any page is loaded.
        addJavascriptInterface(commandInterface.createBridge(), CommandInterface.JS_OBJECT_NAME);
    }

    public CommandInterface getCommandInterface() {
        return commandInterface;
    }

    /**
     * @return the values the page keeps through the set_value and get_value commands
     */
    public LocalStorage getLocalStorage() {
        return localStorage;
    }

    /**
     * Text values by name, kept in the application's SharedPreferences, so they outlive the page
     * and the process. All web views share them.
     */
    public static class LocalStorage {
        private static final String NAME = "CommandInterfaceLocalStorage";

        private final SharedPreferences prefs;

        LocalStorage(Context context) {
            // MODE_PRIVATE keeps the file to this application.
            prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }

        /**
         * @return the value, or null when none is kept under key
         */
        public String getItem(String key) {
            return prefs.getString(key, null);
        }

        public void setItem(String key, String value) {
            // apply writes to disk in the background; getItem sees the value at once. A null value
            // removes the key.
            prefs.edit().putString(key, value).apply();
        }
    }
}
