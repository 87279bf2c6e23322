/*
 * Settings screen for push notifications. The on and off buttons repaint themselves and store "1"
 * or "0" under push_notification_on, and they register or unregister with GCM only when the stored
 * value actually changes. Sound is handled as on the sound settings screen: onPause stops and
 * releases it unless the cancel button set returning. onResume restores it through syncSoundState,
 * at once or, while the keyguard restricts input, when the unlock broadcast arrives.
 */
package net.talveren.android.pf.greeapp1a;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class SettingNotificationActivity extends Activity {
	/**
	 * Set by the cancel button after finish, which only schedules the pause, so the following
	 * onPause skips stopping sound and clears the flag.
	 */
	private boolean returning = false;

	/**
	 * Fetched again in every onCreate; syncSoundState fetches it only if it is still null.
	 */
	private static SoundManager soundSettings;
	private static volatile PreferenceStore preferences;

	private UserPresentReceiver userPresentReceiver = new UserPresentReceiver();
	/**
	 * Tracks whether userPresentReceiver is registered, so only one of the receiver itself and
	 * onPause unregisters it.
	 */
	private boolean userPresentRegistered = false;

	/**
	 * One-shot receiver: the unlock broadcast restores sound and removes the receiver.
	 */
	private class UserPresentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			syncSoundState();
			unregisterReceiver(userPresentReceiver);			
			userPresentRegistered = false;
		}
	}

	/**
	 * Acts only after onPause released the sound. Clearing the mark first means further calls do
	 * nothing until the next pause.
	 */
	private void syncSoundState() {
		if (soundSettings == null) {
			soundSettings = SoundManager.getInstance(SettingNotificationActivity.this);
		}
		if (!soundSettings.isReleased()) { 
			return;
		}
		soundSettings.setReleased(false);
		AudioManager audio =  (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audio.getRingerMode();
		soundSettings.onRingerModeChanged(ringerMode);
		soundSettings.wakeUp();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only volume keys and Back get normal handling; every other key is consumed.
		switch(event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_BACK:
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = PreferenceStore.getInstance(SettingNotificationActivity.this);
		soundSettings = SoundManager.getInstance(SettingNotificationActivity.this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_notification);

		Button menucancel_button = (Button)findViewById(R.id.menu_cancel);
		menucancel_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundSettings.playSe("se_decide", false);
				finish();
				returning = true;
			}
		});

		// プッシュ通知のON・OFF
		final Button menupushon_button = (Button)findViewById(R.id.menu_push_on);
		menupushon_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundSettings.playSe("se_decide", false);
				Button menupushon_button = (Button)findViewById(R.id.menu_push_on);
				menupushon_button.setBackgroundResource(R.drawable.btn_on);
				menupushon_button.setTextColor(Color.argb(255, 255, 255, 255));
				Button menupushoff_button = (Button)findViewById(R.id.menu_push_off);
				menupushoff_button.setBackgroundResource(R.drawable.btn_off);
				menupushoff_button.setTextColor(Color.argb(255, 0, 0, 0));
				// Registration runs only on a change from "0" to "1", so tapping on while already
				// on just repaints the buttons.
				if (preferences.getString("push_notification_on").equals("0")) {
					preferences.putString("push_notification_on", "1");
					com.google.android.gcm.GCMRegistrar.register(SettingNotificationActivity.this, new String[] {
						"YOUR_GCM_SENDER_ID"
					});
				}
			}
		});

		final Button menupushoff_button = (Button)findViewById(R.id.menu_push_off);
		menupushoff_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundSettings.playSe("se_decide", false);
				Button menupushon_button = (Button)findViewById(R.id.menu_push_on);
				menupushon_button.setBackgroundResource(R.drawable.btn_off);
				menupushon_button.setTextColor(Color.argb(255, 0, 0, 0));
				Button menupushoff_button = (Button)findViewById(R.id.menu_push_off);
				menupushoff_button.setBackgroundResource(R.drawable.btn_on);
				menupushoff_button.setTextColor(Color.argb(255, 255, 255, 255));
				// Unregisters only on a change from "1" to "0"; any other stored value leaves
				// registration untouched.
				if (preferences.getString("push_notification_on").equals("1")) {
					preferences.putString("push_notification_on", "0");
					com.google.android.gcm.GCMRegistrar.unregister(SettingNotificationActivity.this);
				}
			}
		});
		// Any stored value other than "1" shows the off state.
		if(preferences.getString("push_notification_on").equals("1")){
			menupushon_button.setBackgroundResource(R.drawable.btn_on);
			menupushon_button.setTextColor(Color.argb(255, 255, 255, 255));
			menupushoff_button.setBackgroundResource(R.drawable.btn_off);
			menupushoff_button.setTextColor(Color.argb(255, 0, 0, 0));
		}else{
			menupushon_button.setBackgroundResource(R.drawable.btn_off);
			menupushon_button.setTextColor(Color.argb(255, 0, 0, 0));
			menupushoff_button.setBackgroundResource(R.drawable.btn_on);
			menupushoff_button.setTextColor(Color.argb(255, 255, 255, 255));
		}
	}

	@Override
	public void onPause() {
		if (!returning) {
			soundSettings.setReleased(true);
			soundSettings.stopBgm(true);
			soundSettings.stopAllSe();
			soundSettings.stopVoice();
		} else {
			// 次のActivityに移った場合は画面の更新・SEなどの制御をしないので、フラグを下ろす
			returning = false;
		}
		overridePendingTransition(R.anim.slide_fade_out, R.anim.slide_out_right);
		// A receiver still waiting for the unlock goes; onResume registers it again if locked.
		if (userPresentRegistered) {
			unregisterReceiver(userPresentReceiver);
			userPresentRegistered = false;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);       
		// Registering here cannot double up, because onPause unregisters a receiver still waiting
		// from an earlier resume.
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
			registerReceiver(userPresentReceiver, filter);
			userPresentRegistered = true;
		} else {
			syncSoundState();	
		}
	}
}
