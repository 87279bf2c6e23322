/*
 * Plays a bundled movie full-screen as an opening sequence, then hands off to the activity chosen
 * by the "next" extra. The VideoView's prepared callback stores its MediaPlayer, so updateVolume
 * can mute it whenever the ringer is silent or vibrate and no headset is plugged in. A receiver
 * for ringer and headset broadcasts runs that check again on every change. Natural completion, the
 * Back key and a tap low on the screen all end in startNextActivity. Resume and focus gain restart
 * the movie from the beginning only while the keyguard is not restricting input.
 */
package net.talveren.android.pf.greeapp1a;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.VideoView;

public class OpningMovieActivity extends Activity {
	/**
	 * Value of the "next" extra that makes startNextActivity finish without opening any other
	 * activity.
	 */
	public static final String NEXT_NONE = "none";
	private KeyguardManager keyguardManager;
	/**
	 * Set once the user skips by Back or touch, so that later focus or resume callbacks do not
	 * restart the movie before the next activity takes over, and a later key event or tap (the
	 * Back key's release, a second finger) does not open the next activity again.
	 */
	private boolean launching = false;
	/**
	 * Stays null until the VideoView reports prepared, and updateVolume leaves the volume alone
	 * while it is null.
	 */
	private MediaPlayer mediaPlayer = null;
	private VideoView videoView;
	/**
	 * Becomes true only after playback has started, so a tap before the movie is ready does not
	 * skip it.
	 */
	private boolean prepared = false;

	private static volatile PreferenceStore preferences;
	
	/**
	 * Last headset state seen in an ACTION_HEADSET_PLUG broadcast. It starts false, so silent or
	 * vibrate mode mutes the movie until a plug broadcast reports otherwise.
	 */
	private boolean headsetPlugged = false;
	private BroadcastReceiver ringerReceiver;
	private static final IntentFilter ringerFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
	
	/**
	 * Set by onPause and onStop and cleared in onResume; while it is true, updateVolume changes
	 * nothing.
	 */
	private volatile boolean paused = false;
	
	/**
	 * Sets both channels to 0 when the ringer is silent or vibrate and no headset is plugged, and
	 * to full volume 1.0 in every other case. For example, vibrate with a headset plugged ends at
	 * 1.0.
	 */
	public void updateVolume() {
		if (paused) return;
		
		AudioManager audio =  (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audio.getRingerMode();
		// Read once into a local, so the null check and the setVolume calls act on the same
		// player.
		MediaPlayer mediaPlayer = this.mediaPlayer;
		
		if (mediaPlayer != null) {
			switch(ringerMode) {
			case AudioManager.RINGER_MODE_VIBRATE:
			case AudioManager.RINGER_MODE_SILENT:
				// There is no break after this block: with a headset plugged, the case falls
				// through to NORMAL and reaches the full-volume call below.
				if (!headsetPlugged) {
					mediaPlayer.setVolume(0f, 0f);
					return;
				}
			case AudioManager.RINGER_MODE_NORMAL:
				break;
			}
			mediaPlayer.setVolume(1.0f, 1.0f);
		}
	}
	
	/**
	 * A "next" of "none" only finishes. "AuthActivity" opens AuthActivity, and any other value or
	 * a missing extra opens StartActivity. The "notification" extra is copied over when present,
	 * and this activity finishes once the next one is started.
	 */
	public void startNextActivity() {
		Intent intent = new Intent();
		String next = getIntent().getStringExtra("next");
		if (next != null) {
			if (NEXT_NONE.equals(next)) {
				finish();
				return;
			}
			if (next.equals("AuthActivity")) {
				intent.setClass(OpningMovieActivity.this.getApplication(), AuthActivity.class);				
			} else {
				intent.setClass(OpningMovieActivity.this.getApplication(), StartActivity.class);
			}
		} else {
			intent.setClass(OpningMovieActivity.this.getApplication(), StartActivity.class);
		}
		intent.setAction(Intent.ACTION_VIEW);
		String notification = getIntent().getStringExtra("notification");
		if (notification != null) {
			intent.putExtra("notification", notification);
		}
		startActivity(intent);
		finish();
	}
	
	public void refresh() {

	}

	/**
	 * Volume keys get normal handling so the music stream can still be adjusted, and Back skips
	 * the movie once. Every other key, and any Back event after the first, is consumed by
	 * returning true.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return super.dispatchKeyEvent(event);
		case KeyEvent.KEYCODE_BACK:
			if (launching) break;
			launching = true;
			videoView.pause();
			startNextActivity();
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binds the hardware volume keys to the music stream rather than the ringer while this
		// screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Must come before setContentView, because the framework rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.opning_movie);

		// VideoView
		videoView = (VideoView) findViewById(R.id.video);
		String url = "android.resource://net.talveren.android.pf.greeapp1a/2131558406";
		videoView.setVideoPath(url);
		videoView.requestFocus();

		videoView.setOnPreparedListener(new OnPreparedListener(){

			@Override
			public void onPrepared(MediaPlayer mp) {
				// The player exists only once prepared, so it is stored here and the ringer and
				// headset rule is applied before playback starts.
				mediaPlayer = mp;
				updateVolume();
				videoView.start();
				prepared = true;
			}
		});
		
		if (ringerReceiver == null) {
			ringerReceiver = new BroadcastReceiver() {
	
				@Override
				public void onReceive(Context context, Intent intent) {
					// A ringer change needs no state update, only the volume check at the end. A
					// headset broadcast records plugged for any nonzero state and unplugged for 0.
					// Any other action returns without touching the volume.
					if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(intent.getAction())) {
					} else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
						
						int state = intent.getIntExtra("state", 0);
						if (state == 0) { headsetPlugged = false;
						} else { headsetPlugged = true; }
						
					} else {
						return;
					}
					updateVolume();
				}
				
			};
		}
		
		// Adds the headset action to the shared static filter, so the single receiver hears both
		// kinds of broadcast.
		ringerFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(ringerReceiver, ringerFilter);
		
		keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		refresh();

		// When the movie ends by itself, the player is stopped and the same hand-off as a skip
		// runs.
		videoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.stop();
				startNextActivity();
			}

		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (ringerReceiver != null) {
			unregisterReceiver(ringerReceiver);
		}
	}
	
	/**
	 * Marking paused keeps broadcast-driven updateVolume calls from touching the player while the
	 * activity is not in front.
	 */
	@Override
	protected void onPause() {
		videoView.pause();
		paused = true;
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
		refresh();
		super.onRestart();
	}

	@Override
	protected void onResume() {
		
		// The first check restarts from position 0 only when the keyguard is not restricting input
		// and no skip is in progress. The second check uses the manager stored in onCreate and
		// does not look at launching.
		paused = false;
		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE); 
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			videoView.pause();
		} else if (!launching) {
			videoView.seekTo(0);
			videoView.start();
		}
		refresh();
		
		if (!this.keyguardManager.inKeyguardRestrictedInputMode()) {
			videoView.seekTo(0);
			videoView.start();
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		videoView.pause();
		paused = true;
		super.onStop();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reacts to the lift of any finger, primary or secondary, masked from the action code.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP || (event.getAction() & MotionEvent.ACTION_MASK)  == MotionEvent.ACTION_POINTER_UP) {
			// Only a lift whose y coordinate is greater than 134 skips, and only after prepared
			// and before any earlier skip. For example, a lift at y 200 before the movie is
			// prepared is ignored; every touch is consumed either way.
			if ((int)event.getY() > 134 && prepared && !launching) {
				// タッチされたらスキップする。
				launching = true;
				videoView.pause();
				startNextActivity();
			}
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			refresh();
			KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
			// On regaining focus, the movie restarts from position 0 unless a skip is under way or
			// the keyguard still restricts input.
			if (!launching && !keyguardManager.inKeyguardRestrictedInputMode()) {
				videoView.seekTo(0);
				videoView.start();
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}
}
