package net.talveren.asdk.api.webviewapp;

import android.os.Message;
import android.webkit.WebView;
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
		// WebKit only shows the popup once the transport holds the new view and the message has
		// been sent back. Returning true tells it a window was created.
		WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
		transport.setWebView(newWebView);
		resultMsg.sendToTarget();
		return true;
	}
}
