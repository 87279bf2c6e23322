/*
 * Wraps a CommandInterfaceWebView in the pull-to-refresh base view. It tells the base when the
 * page is scrolled to its top or bottom edge, and it ends the refresh once the page finishes
 * loading. The view registers itself as its own refresh listener and forwards each pull to a
 * RefreshCallback set by the owner.
 */
package net.talveren.asdk.core.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.ui.CommandInterfaceWebView;

class PullToRefreshWebView extends PullToRefreshBase implements PullToRefreshBase.OnRefreshListener {
    private static final String LAST_UPDATE_RES_NAME = "gree_pull_to_refresh_last_update";
    /**
     * Shared by all instances and not thread-safe, hence the lock in updateLastUpdated. The
     * pattern gives an unpadded month, a two-digit day and year, and 12-hour time with AM or PM.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("M/dd/yy h:mm a", Locale.US);
    
    public interface RefreshCallback {
        public void onRefresh();
    }
    
    private CommandInterfaceWebView webView;
    private RefreshCallback refreshCallback;
    
    public PullToRefreshWebView(Context context) {
        super(context);
    }
    
    @Override
    protected View createRefreshableView(Context con, AttributeSet attrs) {
        // The base class gets its refreshable content from here; this call also creates the
        // webView field that the scroll checks use.
        return createRefreshView(con, attrs);
    }
    
    protected void setRefreshCallback(RefreshCallback callback) {
        refreshCallback = callback;
    }
    
    @Override
    protected boolean isReadyForPullDown() {
        // Pull-down is allowed only while scrollY is 0 or 1, at or near the top.
        return webView.getScrollY() < 2;
    }

    protected FrameLayout createRefreshView(Context con, AttributeSet attrs) {
        FrameLayout container = new FrameLayout(con);
        
        webView = new CommandInterfaceWebView(con);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Calls onRefreshComplete() once the page reports full progress.
                if (newProgress == 100) {
                    PullToRefreshWebView.this.onRefreshComplete();
                }
            }
        });
        container.addView(webView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Registering here routes each pull to onRefresh below.
        super.setOnRefreshListener(this);
        return container;
    }

    /**
     * Treats the view as at the bottom when it is within 1 pixel of the last scrollable position.
     * The content height is in CSS pixels, so it is scaled to the view's pixels first.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected boolean isReadyForPullUp() {
        // Example: content of 1000 CSS pixels at scale 1.5 is 1500 view pixels; with an 800-pixel
        // view, pull-up is ready once scrollY reaches 699.
        int contentHeight = (int) Math.floor(webView.getContentHeight() * webView.getScale());
        return webView.getScrollY() >= contentHeight - webView.getHeight() - 1;
    }

    @Override
    public void onRefresh() {
        // setRefreshCallback must be called before the first pull, or this throws
        // NullPointerException.
        refreshCallback.onRefresh();
    }

    public CommandInterfaceWebView getWebView() {
        return webView;
    }

    public void updateLastUpdated() {
        // Finds both the label view and its text by resource name through ResourceIds, then
        // appends the current time.
        TextView textView = (TextView) findViewById(ResourceIds.getIdResId(LAST_UPDATE_RES_NAME));
        synchronized (DATE_FORMAT) {
            textView.setText(getContext().getResources().getString(ResourceIds.getStringId(LAST_UPDATE_RES_NAME)) + " " + DATE_FORMAT.format(new Date()));
        }
    }
}
