/*
 * WebView subclass that adds no behavior; its three constructors forward to the matching WebView
 * constructors, so it can be built in code or inflated from XML layouts.
 */
package net.talveren.android.pf.greeapp1a;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class DraWebView extends WebView {

    public DraWebView(final Context context) {
        super(context);
    }

    public DraWebView(final Context context, final AttributeSet attrs) {
        super(context,attrs);
    }

    public DraWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

}
