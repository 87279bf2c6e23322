/*
 * Drives a menu WebView for a MenuPanel host. Page starts and finishes switch the host's touch
 * blocking, finishes and errors clear its menuLoaded flag, and every navigation the base client
 * does not claim goes to host.handleUrl instead of being loaded.
 */
package net.talveren.android.pf.greeapp1a;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * メニュー読み込み用のViewクライアント
 */
class PageLoadViewClient extends WebViewClient {
	private MenuPanel host;

	// 初回ロードかどうか
	private boolean firstLoad = true;

	// Clientコンストラクタ
	public PageLoadViewClient(MenuPanel host, WebView view) {
		super();
		this.host = host;
	}

	// sdkレベルの確認(sdkレベルが14以上の場合はTrue)
	protected boolean isSdk14OrLater() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}

	/**
	 * ページロード終了時に走るメソッド
	 */
	@Override
	public void onPageFinished(WebView view, String url) {

		super.onPageFinished(view, url);
		view.refreshDrawableState();

		host.menuLoaded = false;

		if (firstLoad) {
			firstLoad = false;
		}

		// タッチイベントのブロック状態を更新
		host.setTouchBlocked(true);
	}

	/**
	 * ページロード開始時に走るメソッド
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// タッチイベントのブロック状態を更新
		host.setTouchBlocked(false);
	}

	/**
	 * ページエラー発生時に走るメソッド
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		host.menuLoaded = false;
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	/**
	 * httpリクエストした際に動作するメソッド(Urlロードの判断などを行う)
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// 親クラスの処理を優先する
		if (super.shouldOverrideUrlLoading(view, url)) {
			return true;
		}
		AppUtils.log("shoudOverrideUrlLoading:" + url);

		// Urlのハンドルを行う
		host.handleUrl(url);

		return true;
	}
}
