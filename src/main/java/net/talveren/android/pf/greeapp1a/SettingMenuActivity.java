/*
 * Settings screen for sound and data updates. Sound on and off buttons and three 0–100 sliders
 * drive the shared SoundManager and store each choice in PreferenceStore; an update button runs a
 * version check that can lead on to the loading screen. onPause stops and releases sound unless
 * returning was set by the cancel button or the download dialog. onResume restores sound through
 * syncSoundState, either at once or, while the keyguard restricts input, after the
 * ACTION_USER_PRESENT broadcast. The updating flag keeps a second check from starting while one is
 * still open.
 */
package net.talveren.android.pf.greeapp1a;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;

public class SettingMenuActivity extends Activity {
	private KeyguardManager keyguardManager;
	/**
	 * Set when leaving through the cancel button or the download dialog, so the following onPause
	 * keeps sound running; that onPause clears it again.
	 */
	private boolean returning = false;
	/**
	 * True from an update tap until a dialog closes the check; update taps return early meanwhile.
	 */
	private boolean updating = false;
	/**
	 * Holds the result of the last hasNetwork call, and is null when the system reports no active
	 * network.
	 */
	private NetworkInfo networkInfo;

	/**
	 * Static, so it outlives single instances; it is fetched from SoundManager only while still
	 * null.
	 */
	private static SoundManager soundSettings;
	private static volatile PreferenceStore preferences;

	private BroadcastReceiver audioReceiver;

	private static final IntentFilter ringerFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
	private UserPresentReceiver userPresentReceiver = new UserPresentReceiver();
	/**
	 * Tracks whether userPresentReceiver is currently registered, so only one of the receiver
	 * itself and onPause unregisters it.
	 */
	private boolean userPresentRegistered = false;

	/**
	 * One-shot receiver: on the unlock broadcast it restores sound and then unregisters itself.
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
	 * Returns true only when an active network exists and reports connected; no active network or
	 * one not yet connected counts as offline.
	 */
	private boolean hasNetwork() {
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		networkInfo = connManager.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * Only volume keys and Back get normal handling; every other key is consumed here.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch(event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_BACK:
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	/**
	 * Builds a version check whose callbacks choose the dialog: no update shows the no-data
	 * notice, an available update offers the download, and a parsed version alone does nothing.
	 */
	private void runUpdate() {
		// ネット接続があれば更新可否チェックを行う。 
		AssetVersionCheckTask assetVersionCheckTask = new AssetVersionCheckTask(SettingMenuActivity.this) {
			@Override
			protected void onVersionParsed() {
				/* no-op */
			}

			@Override
			protected void onNoUpdate() {
				showNoDataDialog();
			}

			@Override
			protected void onUpdateAvailable() {
				showDownloadDialog();
			}			
		};
		assetVersionCheckTask.execute();
	}

	/**
	 * overridePendingTransition has to follow startActivity to change that transition, here a
	 * slide in from the right.
	 */
	private void openLoadingScreen() {
		Intent intent = new Intent();
		intent.setClass(SettingMenuActivity.this, LoadingActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_fade_out);
	}

	/**
	 * Pushes the current ringer mode into SoundManager once, then keeps it in step through a
	 * receiver. Ringer broadcasts forward their mode, defaulting to normal if the extra is
	 * missing. Headset broadcasts call setActive(true) for a nonzero state and setActive(false)
	 * for 0.
	 */
	private void registerAudioReceiver() {
		
		if (soundSettings == null) {
			soundSettings = SoundManager.getInstance(SettingMenuActivity.this);
		}

		AudioManager audio =  (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audio.getRingerMode();
		soundSettings.onRingerModeChanged(ringerMode);
		
		audioReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(intent.getAction())) {
					AppUtils.logTagged("xxxxx : RINGER_MODE_CHANGED_ACTION", "StartActivity", 2);
					soundSettings.onRingerModeChanged(intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
				} else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
					if (intent.getIntExtra("state", 0) == 0) { soundSettings.setActive(false);
					} else { soundSettings.setActive(true);	}
				}
			}
		};

		// Adds the headset action to the shared static filter, so one receiver handles both kinds
		// of broadcast.
		ringerFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(audioReceiver, ringerFilter);
	}	

	/**
	 * Does nothing unless onPause marked the sound released. Otherwise it clears that mark,
	 * reapplies the current ringer mode and wakes sound back up, so a second call right after the
	 * first has no effect.
	 */
	private void syncSoundState() {
		if (soundSettings == null) {
			soundSettings = SoundManager.getInstance(SettingMenuActivity.this);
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
	
	/**
	 * Not cancelable, and its key listener consumes every key except volume, so only OK closes it;
	 * OK clears updating so a new check can start.
	 */
	public void showNoDataDialog() {
		new AlertDialog.Builder(SettingMenuActivity.this)
		.setMessage("更新データはありません。")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				updating = false;
			}
		})
		.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				switch(keyCode) {
				case KeyEvent.KEYCODE_VOLUME_DOWN:
				case KeyEvent.KEYCODE_VOLUME_UP:
					return false;
				default:
					return true;
				}
			}
		})
		.setCancelable(false)
		.show();
	}

	/**
	 * Retry clears updating and checks the network again: if still offline it opens this same
	 * dialog again, otherwise it starts the version check. Cancel only clears updating.
	 */
	public void showConnectionErrorDialog() {
		new AlertDialog.Builder(SettingMenuActivity.this)
		.setMessage("インターネットに接続できませんでした。通信環境をご確認ください。")
		.setPositiveButton("リトライ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				updating = false;
				if (hasNetwork()) {
					runUpdate();
				} else {
					showConnectionErrorDialog();
				}
			}
		})
		.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				updating = false;
			}
		})
		.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				switch(keyCode) {
				case KeyEvent.KEYCODE_VOLUME_DOWN:
				case KeyEvent.KEYCODE_VOLUME_UP:
					return false;
				default:
					return true;
				}
			}
		})
		.setCancelable(false)
		.show();		
	}

	/**
	 * OK opens the loading screen and sets returning, so the onPause that follows leaves sound
	 * playing and only clears the flag.
	 */
	public void showDownloadDialog() {
		new AlertDialog.Builder(SettingMenuActivity.this)
		.setMessage("新しいデータをダウンロードします。")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				openLoadingScreen();
				returning = true;
				updating = false;
			}
		})
		.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				switch(keyCode) {
				case KeyEvent.KEYCODE_VOLUME_DOWN:
				case KeyEvent.KEYCODE_VOLUME_UP:
					return false;
				default:
					return true;
				}
			}
		})
		.setCancelable(false)
		.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		preferences = PreferenceStore.getInstance(SettingMenuActivity.this);
		// Must run before the listeners and the isSoundOn read below, since on a first launch this
		// call is what fills soundSettings.
		registerAudioReceiver();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_menu);
		keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);

		final Button menucancel_button = (Button)findViewById(R.id.menu_cancel);
		menucancel_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundSettings.playSe("se_decide", false);
				finish();
				// finish only schedules the pause, so setting returning afterwards still reaches
				// the onPause it causes.
				returning = true;
			}
		});

		final Button menusoundon_button = (Button)findViewById(R.id.menu_sound_on);
		menusoundon_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundSettings.playSe("se_decide", false);
				final Button menusoundon_button = (Button)findViewById(R.id.menu_sound_on);
				menusoundon_button.setBackgroundResource(R.drawable.btn_on);
				menusoundon_button.setTextColor(Color.argb(255, 255, 255, 255));
				Button menu_sound_off = (Button)findViewById(R.id.menu_sound_off);
				menu_sound_off.setBackgroundResource(R.drawable.btn_off);
				menu_sound_off.setTextColor(Color.argb(255, 0, 0, 0));
				// Stores "1" for sound on, and wakes the sound only if it was off, so a second tap
				// on this button does not wake it again.
				preferences.putString("player_sound_on","1");
				
				if (!soundSettings.isSoundOn()) {
					soundSettings.setSoundOn(true);
					soundSettings.wakeUp();
				}
			}
		});
		final Button menusoundoff_button = (Button)findViewById(R.id.menu_sound_off);
		menusoundoff_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundSettings.playSe("se_decide", false);
				Button menu_sound_on = (Button)findViewById(R.id.menu_sound_on);
				menu_sound_on.setBackgroundResource(R.drawable.btn_off);
				menu_sound_on.setTextColor(Color.argb(255, 0, 0, 0));
				final Button menusoundoff_button = (Button)findViewById(R.id.menu_sound_off);
				menusoundoff_button.setBackgroundResource(R.drawable.btn_on);
				menusoundoff_button.setTextColor(Color.argb(255, 255, 255, 255));
				// Stores "0" and turns sound off; the decide effect above plays before the switch.
				preferences.putString("player_sound_on","0");
				soundSettings.setSoundOn(false);
			}
		});

		// Paints the pair of buttons from the current SoundManager state, the active one white on
		// the on background.
		if (soundSettings.isSoundOn()) {
			menusoundon_button.setBackgroundResource(R.drawable.btn_on);
			menusoundon_button.setTextColor(Color.argb(255, 255, 255, 255));
			menusoundoff_button.setBackgroundResource(R.drawable.btn_off);
			menusoundoff_button.setTextColor(Color.argb(255, 0, 0, 0));
		} else {
			menusoundon_button.setBackgroundResource(R.drawable.btn_off);
			menusoundon_button.setTextColor(Color.argb(255, 0, 0, 0));
			menusoundoff_button.setBackgroundResource(R.drawable.btn_on);
			menusoundoff_button.setTextColor(Color.argb(255, 255, 255, 255));
		}

		final SeekBar menubgm_seekbar = (SeekBar)findViewById(R.id.menu_bgm_seekbar);
		// The sliders run 0 to 100. Every progress step sets the live volume, but the preference
		// is written only when the finger lifts, after a tap effect at the new level. For example,
		// dragging from 40 to 70 updates the volume at each step but stores only 70 under vol_bgm.
		menubgm_seekbar.setMax(100);
		menubgm_seekbar.setProgress(soundSettings.getBgmVolume());
		menubgm_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				soundSettings.setBgmVolume(progress);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				soundSettings.playSe("se_tap", false);
				preferences.putInt("vol_bgm", soundSettings.getBgmVolume());
			}
		});
		final SeekBar menuse_seekbar = (SeekBar)findViewById(R.id.menu_se_sseekbar);
		menuse_seekbar.setMax(100);
		menuse_seekbar.setProgress(soundSettings.getSeVolume());
		menuse_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				soundSettings.setSeVolume(progress);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				soundSettings.playSe("se_tap", false);
				preferences.putInt("vol_se", soundSettings.getSeVolume());
			}
		});
		final SeekBar menuvoice_seekbar = (SeekBar)findViewById(R.id.menu_voice_sseekbar);
		menuvoice_seekbar.setMax(100);
		menuvoice_seekbar.setProgress(soundSettings.getVoiceVolume());
		AppUtils.logTagged("xxxxx : get_voice_vol:" +  soundSettings.getVoiceVolume(), "SettingMenuActivity", 2);
		menuvoice_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				soundSettings.setVoiceVolume(progress);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The voice slider previews with the navigation voice instead of a tap effect.
				soundSettings.playNaviVoice();
				preferences.putInt("vol_voice", soundSettings.getVoiceVolume());
			}
		});

		// デフォルトに戻すボタンの設定
		Button default_button = (Button)findViewById(R.id.default_button);
		default_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The sound-off state is read before restoring defaults and applied again
				// afterwards, so this button never turns sound on. The decide effect plays in
				// between.
				boolean soundWasOff = !soundSettings.isSoundOn();

				soundSettings.restoreDefaultVolumes();

				SeekBar bgm_seekbar = (SeekBar)findViewById(R.id.menu_bgm_seekbar);
				bgm_seekbar.setMax(100);
				// Setting progress in code also fires onProgressChanged, which passes the same
				// restored value back to SoundManager.
				bgm_seekbar.setProgress(soundSettings.getBgmVolume());

				SeekBar se_seekbar = (SeekBar)findViewById(R.id.menu_se_sseekbar);
				se_seekbar.setMax(100);
				se_seekbar.setProgress(soundSettings.getSeVolume());

				SeekBar voice_seekbar = (SeekBar)findViewById(R.id.menu_voice_sseekbar);
				voice_seekbar.setMax(100);
				voice_seekbar.setProgress(soundSettings.getVoiceVolume());

				soundSettings.playSe("se_decide", false);

				if (soundWasOff) {
					preferences.putString("player_sound_on", "0");
					soundSettings.setSoundOn(false);
				}
			}
		});

		// 最新データへ更新ボタンの設定
		Button update_button = (Button)findViewById(R.id.update_button);
		update_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Ignores taps while a check is pending; whichever dialog ends the check clears
				// the flag.
				if (updating) {
					return;
				}
				updating = true;
				soundSettings.playSe("se_decide", false);

				if (hasNetwork()) {
					runUpdate();
				} else {
					showConnectionErrorDialog();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		// When called off the main thread, this method reposts itself to the UI thread, so
		// super.onDestroy and the receiver unregistering always run on the main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.onDestroy();
			if (audioReceiver != null) {
				unregisterReceiver(audioReceiver);
			}
		} else {
			SettingMenuActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onDestroy();
				}
			});
		}
	}

	@Override
	public void onPause() {
		if (!returning) {
			// The released mark set here is what lets the next syncSoundState restore sound.
			soundSettings.setReleased(true);
			soundSettings.stopBgm(true);
			soundSettings.stopAllSe();
			soundSettings.stopVoice();
		} else {
			// 次のActivityに移った場合は画面の更新・SEなどの制御をしないので、フラグを下ろす
			returning = false;
		}
		// Applies the slide-out animation to whatever transition is leaving this screen.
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
		// Checks again with the manager stored in onCreate; a second syncSoundState call right
		// after the first does nothing, since the released mark is already cleared.
		if (!this.keyguardManager.inKeyguardRestrictedInputMode()) {
			syncSoundState();				
		}
	}
}
