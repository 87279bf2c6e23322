/*
 * Base for page controllers: every hook is a no-op, and back presses are not consumed unless a
 * subclass overrides. The constructor calls onCreateView, so a subclass builds view before its own
 * constructor body runs. MATCH_PARENT and WRAP_CONTENT equal Android's LayoutParams values.
 */
package net.talveren.android.pf.greeapp1a;

import android.view.View;
import android.widget.LinearLayout;

public class ViewController implements View.OnClickListener {

	public static final int MATCH_PARENT = -1;
	public static final int WRAP_CONTENT = -2;
	protected View view;
	protected LauncherActivity activity;
	
	public ViewController(LauncherActivity activity) {
		this.activity = activity;
		onCreateView();
	}
	
	public static LinearLayout.LayoutParams createLayoutParams(int width, int height) {
		return new LinearLayout.LayoutParams(width, height);
	}

	public void onCreateView() {
		// do nothing.
	}
	
	public void onShow() {
		// do nothing.
	}

	public void onHide() {
		// do nothing.
	}
	
	public void onClick(View view) {
		// do nothing.
	}

	public void onStart() {
		// do nothing.
	}

	public boolean onBackPressed() {
		return false; // not consumed
	}
	
	public View getView() {
		return view;
	}
	
	public boolean isKeepAlive() {
		return false;
	}

}
