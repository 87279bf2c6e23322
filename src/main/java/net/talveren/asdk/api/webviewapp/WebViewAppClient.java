/*
 * Web view client for the game's page. It first tries the inherited auto-login on each page start
 * and each URL load, and sends page, error and login results to an optional PageEventListener. It
 * also drops repeated key events and can show a one-time error dialog when resources load. When
 * autoLogin takes over a URL, the back-to URL is saved so that onAuthorized can pass it on and
 * then clear it.
 */
package net.talveren.asdk.api.webviewapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ProgressBar;

import net.talveren.asdk.api.auth.Authorization;
import net.talveren.asdk.api.dialog.ErrorDialogHelper;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.asdk.core.ui.web.CoreWebViewClient;

public class WebViewAppClient extends CoreWebViewClient {

	/**
	 * コンストラクタ<br>
	 * 
	 * @param context
	 *        起動元Activityのコンテキスト
	 * @param progressBar
	 *        ProgressBar。リクエストの状態を表示する
	 */
	public WebViewAppClient(Context context, ProgressBar progressBar) {
		super(context, progressBar);
	}

	public interface PageEventListener {
		/** 認証完了 */
		void onAuthorized(String backToUrl);

		/** ページ読み込み完了 */
		void onPageFinished(WebView view, String url);

		/** ページ読み込み開始 */
		void onPageStarted(WebView view, String url, Bitmap favicon);

		/** 読み込みエラー */
		void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

		/** 認証キャンセル */
		void onAuthCancel();

		/** 認証失敗 */
		void onAuthError();
	};

	/**
	 * May stay null; each callback checks it first, so events are simply dropped until setListener
	 * is called.
	 */
	protected PageEventListener listener = null;
	/**
	 * Becomes true only when shouldOverrideUrlLoading's autoLogin call handles a URL; until then
	 * every onPageStarted also calls autoLogin.
	 */
	private boolean autoLoginDone = false;
	/**
	 * One-shot flag: onLoadResource clears it after the next resource, whether or not a dialog was
	 * shown.
	 */
	private boolean modelessAlertEnabled = false;
	/**
	 * Set from getBacktoUrl when autoLogin takes a URL, then reset to "" after onAuthorized passes
	 * it on.
	 */
	private String backToUrl = ""; // リダイレクトするURL

	public void setListener(PageEventListener listener) {
		this.listener = listener;
	}

	public void setModelessAlertEnabled(boolean value) {
		this.modelessAlertEnabled = value;
	}

	/**
	 * Subclass hook for URLs that autoLogin did not take; false lets the WebView load the URL
	 * itself.
	 */
	protected boolean handleUrlLoading(WebView view, String url) {
		return false;
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		// The dialog needs all three checks to pass. Because the config default is "true", a
		// missing key counts as enabled, while any value other than "true" (in any case) disables
		// it.
		if (modelessAlertEnabled && ErrorDialogHelper.shouldShowError(view.getContext())) {
			if (Boolean.valueOf(ConfigStore.get("enableModelessAlert", "true"))) {
				view.stopLoading();
				new ErrorDialogHelper(view.getContext()).show();
			}
		}
		// Cleared after every resource, so at most the first resource loaded after enabling can
		// bring up the dialog.
		setModelessAlertEnabled(false);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (this.listener != null)
			this.listener.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Here the result of autoLogin is ignored and autoLoginDone is not set, so later page
		// starts keep trying.
		if (!autoLoginDone) {
			autoLogin(view, url, authCallback);
		}
		if (this.listener != null)
			this.listener.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		if (this.listener != null)
			this.listener.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		/* キーリピートは無視する */
		if (event.getRepeatCount() > 0) {
			// Returning true keeps the WebView from handling the held-down repeats; only the first
			// press goes through to the parent.
			return true;
		} else {
			return super.shouldOverrideKeyEvent(view, event);
		}
	}

	/** 認証リスナ、認証成功(ログイン完了)とキャンセルを通知 */
	private Authorization.AuthorizationListener authCallback = new Authorization.AuthorizationListener() {
		@Override
		public void onAuthorized() {
			if (listener != null)
				listener.onAuthorized(backToUrl);
			// Cleared so that a later login without a saved URL does not reuse the old one.
			backToUrl = "";
		}

		@Override
		public void onCancel() {
			if (listener != null)
				listener.onAuthCancel();
		}

		@Override
		public void onDenied() {
			// A denial is reported to the listener the same way as a cancel.
			if (listener != null)
				listener.onAuthCancel();
		}

		@Override
		public void onError() {
			if (listener != null)
				listener.onAuthError();
		}
	};

	/** 自動ログインで処理した場合にtrue */
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Auto-login runs before the subclass hook, and the method is final, so subclasses only
		// ever see URLs that autoLogin did not handle.
		if (autoLogin(view, url, authCallback)) {
			autoLoginDone = true;
			backToUrl = getBacktoUrl(view, url);
			return true;
		}
		return handleUrlLoading(view, url);
	}
}
