package net.talveren.asdk.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

/**
 * The SDK's web view for its own screens and popups: a CommandInterfaceWebView that a screen sets
 * up once with setUp and gives its command listeners with addNewListener.
 */
public class GreeWebView extends CommandInterfaceWebView {

    public GreeWebView(Context context) {
        super(context);
    }

    public GreeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GreeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Turns on what the platform's pages need: DOM storage and cookies.
     */
    public void setUp() {
        WebSettings settings = getSettings();
        // DOM storage is a setting of this web view only.
        settings.setDomStorageEnabled(true);
        // CookieManager is shared by the whole process, so this turns on cookies for every web
        // view of the app.
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * The listener gets every command the page sends from now on.
     */
    public void addNewListener(CommandInterface.OnCommandListenerAdapter listener) {
        // Listeners are added, never replaced. Adding the same one twice makes it get each command
        // twice.
        getCommandInterface().addOnCommandListener(listener);
    }
}
