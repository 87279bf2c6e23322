package net.talveren.asdk.api.webviewapp;

import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import net.talveren.asdk.core.ui.web.CoreWebChromeClient;

public class WebViewAppChromeClient extends CoreWebChromeClient {
	private WebViewAppActivity activity = null;

	public WebViewAppChromeClient(WebViewAppActivity activity, ProgressBar progressBar) {
		super(progressBar);
		this.activity = activity;
	}

	/**
	 * WebKitがtarget=_blank等を踏んだ時の処理
	 * 
	 * WebViewを作り、transportにセットする事でpopupが開く
	 */
	@Override
	public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		// The popup's WebView is built on the activity, not on the web view that asked for it. It
		// allows JavaScript to open further windows and multiple windows, so nested popups keep
		// working.
		WebView newWebView = new WebView(activity);
		newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		newWebView.getSettings().setSupportMultipleWindows(true);
		// The popup follows its links itself, has the SDK's own chrome client for further popups
		// and for closing, and covers the screen until it closes.
		newWebView.setWebViewClient(new WebViewClient());
		newWebView.setWebChromeClient(new WebViewAppChromeClient(activity, null));
		activity.addContentView(newWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// WebKit loads the popup once the transport holds the new view and the message has been
		// sent back. Returning true tells it a window was created.
		WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
		transport.setWebView(newWebView);
		resultMsg.sendToTarget();
		return true;
	}

	/**
	 * A popup that closes itself (window.close()) leaves the screen; the game's own page stays.
	 */
	@Override
	public void onCloseWindow(WebView window) {
		if (window != activity.webView && window.getParent() != null) {
			((ViewGroup) window.getParent()).removeView(window);
			window.destroy();
		}
	}
}
