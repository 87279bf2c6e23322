/*
 * Screen controller whose view is the inflated start layout, built in onCreateView.
 */
package net.talveren.android.pf.greeapp1a;

import android.webkit.WebView;

public class StartScreen extends ViewController {

	private WebView webView;
	public StartScreen(LauncherActivity act) {
		super(act);
	}

	@Override
	public void onCreateView() {
		view = activity
				.getLayoutInflater()
				.inflate(R.layout.start, null);
	}

}
