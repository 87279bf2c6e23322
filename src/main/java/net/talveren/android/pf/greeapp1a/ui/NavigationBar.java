/*
 * Custom web-view app bar whose contents are inflated from a layout resource; each of the three
 * constructors forwards to the base class and then inflates, so the bar gets its children however
 * it is created.
 */
package net.talveren.android.pf.greeapp1a.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import net.talveren.android.pf.greeapp1a.R;
import net.talveren.asdk.api.webviewapp.WebViewAppCustomBarBase;

/**
 * Bar whose look comes only from the inflated layout; the abstract error and text callbacks are
 * accepted and ignored.
 */
public class NavigationBar extends WebViewAppCustomBarBase {

	public NavigationBar(Context context) {
		super(context);
		initView(context);
	}

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public NavigationBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this as the root attaches the inflated views directly as children of the bar.
		inflater.inflate(R.layout.navigationbar_layout, this);
	}

	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl) {
	}

	@Override
	public void setCaption(String title) {
	}

	@Override
	public void setTitle(String title) {
	}
	
}
