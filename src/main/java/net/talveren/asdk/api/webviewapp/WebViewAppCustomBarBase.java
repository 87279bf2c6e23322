/*
 * Base layout that a game extends for its own toolbar, backed by a WebViewAppWebView given through
 * setWebView. Back, forward, reload, scroll and load calls go to that web view and do nothing
 * while none is set. The login and screen-opening actions also need ViewUtils.canLoadPage to
 * agree. Subclasses supply the error, caption and title handlers, and may override the empty
 * page-start and page-finish hooks.
 */
package net.talveren.asdk.api.webviewapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import net.talveren.asdk.api.ApiStrings;
import net.talveren.asdk.api.ui.LoginLauncher;
import net.talveren.asdk.api.ui.ScreenLauncher;
import net.talveren.asdk.core.ui.ProgressDialog;
import net.talveren.asdk.core.webviewapp.ViewUtils;
import net.talveren.asdk.core.webviewapp.WebViewAppUtils;
import net.talveren.asdk.core.webviewapp.WebViewAppWebView;

/**
 * WebViewAppを利用するゲームでカスタムバーを作成する為の基底クラスです。
 * 
 */

public abstract class WebViewAppCustomBarBase extends RelativeLayout {
	/**
	 * Null until setWebView; every navigation and screen action checks it, and hasWebView and
	 * isActive depend on it.
	 */
	private WebViewAppWebView webView;

	/**
	 * コンストラクタ
	 */
	public WebViewAppCustomBarBase(Context context) {
		super(context);
	}

	/**
	 * コンストラクタ(XMLレイアウト用)
	 */
	public WebViewAppCustomBarBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * コンストラクタ(XMLレイアウト用)
	 */
	public WebViewAppCustomBarBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setWebView(WebViewAppWebView webView) {
		// Passing null detaches the bar again: hasWebView turns false and the actions become
		// no-ops.
		this.webView = webView;
	}

	/* 読み込みエラーの通知 */
	public abstract void onReceivedError(int errorCode, String description, String failingUrl);

	public abstract void setCaption(String title);

	public boolean hasWebView() {
		return this.webView != null;
	}

	/**
	 * True while the bar has a web view and is visible; only an active bar is told of page
	 * events.
	 */
	public boolean isActive() {
		return hasWebView() && getVisibility() == View.VISIBLE;
	}

	/* ページ読み込み開始の通知 */
	public void onPageStarted(String url) {
	}

	/* ページ読み込み完了の通知 */
	public void onPageFinished(String url) {
	}

	public void loadUrl(String url) {
		// With no web view attached, the URL is dropped without any notice.
		if (this.webView != null)
			webView.loadUrl(url);
	}

	/* useCustomBar用 戻るボタン */
	public boolean canGoBack() {
		// Gives false before a web view is attached, so a back button can be enabled or disabled
		// safely at any time.
		return webView == null ? false : webView.canGoBack();
	}

	/* useCustomBar用 戻るボタン */
	public void goBack() {
		if (this.webView != null)
			webView.goBack();
	}

	/* useCustomBar用 進むボタン */
	public boolean canGoForward() {
		return webView == null ? false : webView.canGoForward();
	}

	/* useCustomBar用 進むボタン */
	public void goForward() {
		if (this.webView != null)
			webView.goForward();
	}

	/* useCustomBar用 reloadボタン */
	public void reload() {
		// If nothing has loaded yet (getUrl is null), the base URL is loaded instead, because
		// there is no page to reload.
		if (webView != null && ViewUtils.canLoadPage(getContext(), true)) {
			if (webView.getUrl() == null)
				webView.loadUrl(WebViewAppUtils.getBaseUrl());
			else
				webView.reloadPage();
		}
	}

	/* useCustomBar用 scrollToTopボタン */
	public void scrollToTop() {
		if (this.webView != null)
			webView.scrollTo(0, 0);
	}

	/* useCustomBar用 利用しているsdkのversionを返す */
	public int getSdkVersion() {
		// Comes from ApiStrings and does not need a web view.
		return ApiStrings.getSdkVersion();
	}

	/* useCustomBar用 ログインボタン */
	public void openLogin() {
		// Uses the same check as the screen actions below: a web view must be attached and
		// canLoadPage(context, true) must pass.
		if (this.webView != null && ViewUtils.canLoadPage(getContext(), true))
			LoginLauncher.start(getContext());
	}

	public abstract void setTitle(String title);

	/**
	 * オーバーレイを表示します。
	 */
	public void showOverlay() {
		// Unlike the other actions, this does not check for a web view, so it works before
		// setWebView.
		ProgressDialog.show(getContext());
	}

	/**
	 * オーバーレイを非表示にします。
	 */
	public void hideOverlay() {
		ProgressDialog.hide(getContext());
	}

	/**
	 * ランキングを開きます。
	 */
	public void openRanking() {
		// Each open method below checks the same condition and passes null as the third argument
		// to ScreenLauncher.open; only the screen constant differs.
		if (this.webView != null && ViewUtils.canLoadPage(getContext(), true))
			ScreenLauncher.open(getContext(), ScreenLauncher.SCREEN_RANKING, null);
	}

	/**
	 * フレンドリストを開きます。
	 */
	public void openFriendList() {
		if (this.webView != null && ViewUtils.canLoadPage(getContext(), true))
			ScreenLauncher.open(getContext(), ScreenLauncher.SCREEN_FRIEND_LIST, null);
	}

	/**
	 * 招待ダイアログを開きます。
	 */
	public void openInviteDialog() {
		if (this.webView != null && ViewUtils.canLoadPage(getContext(), true))
			ScreenLauncher.open(getContext(), ScreenLauncher.SCREEN_INVITE, null);
	}

	/**
	 * 支払い履歴を開きます。
	 */
	public void openPaymentHistory() {
		if (this.webView != null && ViewUtils.canLoadPage(getContext(), true))
			ScreenLauncher.open(getContext(), ScreenLauncher.SCREEN_PAYMENT_HISTORY, null);
	}

	/**
	 * 受信したお知らせを開きます。
	 */
	public void openNotifications() {
		if (this.webView != null && ViewUtils.canLoadPage(getContext(), true))
			ScreenLauncher.open(getContext(), ScreenLauncher.SCREEN_NOTIFICATIONS, null);
	}

	/**
	 * ゲーム内設定の画面を開きます。
	 */
	public void openGameSettings() {
		if (this.webView != null && ViewUtils.canLoadPage(getContext(), true))
			ScreenLauncher.open(getContext(), ScreenLauncher.SCREEN_GAME_SETTINGS, null);
	}

	/**
	 * サポート画面を開きます。
	 */
	public void openSupport() {
		if (this.webView != null && ViewUtils.canLoadPage(getContext(), true))
			ScreenLauncher.open(getContext(), ScreenLauncher.SCREEN_SUPPORT, null);
	}

}
