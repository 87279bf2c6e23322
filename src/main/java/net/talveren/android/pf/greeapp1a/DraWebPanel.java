/*
 * Builds a panel with a cancel button stacked above a JavaScript-enabled web view, loads URLs into
 * that view on request, and sends the activity to page 0 when cancel or Back is pressed.
 * onCreateView has to run first, since loadUrl, onShow and onHide all use the webView it creates.
 */
package net.talveren.android.pf.greeapp1a;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

class DraWebPanel extends ViewController {
	private Button cancelButton;
	private WebView webView;
	
	public DraWebPanel(LauncherActivity activity) {
		super(activity);
	}

	// 子クラスの持つViewのレイアウト設定を行う.
	@SuppressWarnings("deprecation")
	@Override
	public void onCreateView() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		cancelButton = new Button(activity);
		cancelButton.setText("cancel");
		cancelButton.setOnClickListener(this);
		
		webView = new DraWebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollbarOverlay(true);
		
		layout.addView(cancelButton, createLayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout.addView(webView, createLayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Stored in the inherited view field; the button and web view are shown only through this
		// layout.
		view = layout;
	}
	
	public void loadUrl(String url) {
		webView.loadUrl(url);
	}
	
	// ビューの表示イベントHook.
	@Override
	public void onShow() {
		webView.setVisibility(View.VISIBLE);
	}
	
	// ビューの非表示イベントHook.
	@Override
	public void onHide() {
		webView.setVisibility(View.GONE);
	}
	
	// Backキーが押された時の処理.
	@Override
	public boolean onBackPressed() {
		activity.showPage(0);
		// Returning true marks Back as handled after switching to page 0, the same result as the
		// cancel button.
		return true;
	}
	
	// ボタンが押された時イベント.
	@Override
	public void onClick(View v) {
		if (v == cancelButton) {
			activity.showPage(0);
		}
	}	
}
