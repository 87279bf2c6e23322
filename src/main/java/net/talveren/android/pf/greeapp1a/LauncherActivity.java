package net.talveren.android.pf.greeapp1a;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

/**
 * Menu screen opened from the game's tool button (WebViewAppDraActivity, request code 573). It
 * holds the pages MenuPanel (0) and the QR code camera (1) and shows one at a time. Leaving with a
 * URL answers result code 1 with the extra "URL", which the game then loads.
 */
public class LauncherActivity extends Activity implements Animation.AnimationListener {
	/**
	 * Index order matters: showPage slides from the right when moving to a higher index than the
	 * current one, from the left otherwise.
	 */
	public ViewController[] pages;
	private int currentPage = -1;
	/**
	 * Set when leaving this screen on purpose (back to the game, settings, billing). The next
	 * onPause then keeps sound running instead of releasing it, and clears the flag.
	 */
	private boolean returning = false;
	private SoundManager soundSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		soundSettings = SoundManager.getInstance(LauncherActivity.this);

		FrameLayout layout = new DraFrameLayout(this);
		pages = new ViewController[] {
			new MenuPanel(this),
			new CameraViewController(this)
		};
		for (int i = 0; i < pages.length; i++) {
			View view = pages[i].getView();
			// Every page starts hidden, so only the page showPage makes visible is ever on screen.
			view.setVisibility(View.GONE);
			layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		setContentView(layout);

		// The menu HTML given by the game content ("mn="); null gives the plain menu.
		((MenuPanel) pages[0]).loadMenu(getIntent().getStringExtra("HTML"));
		showPage(0);
	}

	/**
	 * Hides the current page and shows page index. The page's onStart runs when its slide-in
	 * animation ends, so the camera surface exists by the time the camera page starts its preview.
	 */
	public void showPage(int index) {
		// On the first call currentPage is -1, so the opening page always slides in from the
		// right.
		int animationId = index > currentPage ? R.anim.slide_in_right : R.anim.slide_in_left;
		// Before the first showPage there is no current page to hide.
		if (currentPage >= 0) {
			pages[currentPage].onHide();
			pages[currentPage].getView().setVisibility(View.GONE);
		}
		currentPage = index;
		View view = pages[index].getView();
		view.setVisibility(View.VISIBLE);
		pages[index].onShow();

		Animation animation = AnimationUtils.loadAnimation(this, animationId);
		// This activity listens to every page's animation, and onAnimationEnd starts
		// pages[currentPage]: the page current when the animation ends, not the one the animation
		// was started for.
		animation.setAnimationListener(this);
		view.startAnimation(animation);
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		pages[currentPage].onStart();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * Marks that this screen is being left on purpose, so the next onPause keeps sound running.
	 */
	public void handleBackKey() {
		returning = true;
	}

	/**
	 * Closes the menu. A URL is handed to the game as result code 1 with the extra "URL"; null
	 * closes without a result.
	 */
	public void finishWithUrl(String url) {
		// With a null URL no result is set, so the game gets the default RESULT_CANCELED and loads
		// nothing.
		if (url != null) {
			Intent intent = new Intent();
			intent.putExtra("URL", url);
			setResult(1, intent);
		}
		finish();
		// Called right after finish so this exit animation replaces the default one for the
		// closing.
		overridePendingTransition(R.anim.slide_fade_out, R.anim.slide_out_right);
	}

	public void openSettingMenu() {
		Intent intent = new Intent();
		intent.setClass(LauncherActivity.this, SettingMenuActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_fade_out);
	}

	public void openNotificationSettings() {
		Intent intent = new Intent();
		intent.setClass(LauncherActivity.this, SettingNotificationActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_fade_out);
	}

	/**
	 * The back key goes to the page shown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the page does not take the back key, Activity's own handling runs and this screen
		// closes.
		if (keyCode == KeyEvent.KEYCODE_BACK && pages[currentPage].onBackPressed()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		// Leaving by any other route, such as Home or an incoming screen, releases all audio.
		// onResume restores it.
		if (!returning) {
			soundSettings.setReleased(true);
			soundSettings.stopBgm(true);
			soundSettings.stopAllSe();
			soundSettings.stopVoice();
		} else {
			// The flag is one-shot: clearing it here means a later pause that is not on purpose
			// releases sound again.
			returning = false;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// Restores sound only if onPause released it and the screen is not locked.
		if (!keyguardManager.inKeyguardRestrictedInputMode() && soundSettings.isReleased()) {
			soundSettings.setReleased(false);
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Passes the current ringer mode so restored sound follows a silent or vibrate change
			// made while paused.
			soundSettings.onRingerModeChanged(audio.getRingerMode());
			soundSettings.wakeUp();
		}
	}
}
