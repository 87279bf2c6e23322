/*
 * Shows a splash image that fades in, holds and fades out, then opens AuthActivity, passing on any
 * notification text the activity was started with. The launch is a Runnable posted on a Handler:
 * 1700 ms after creation, 350 ms after the first tap, and at once when the activity restarts after
 * being stopped. It is removed on stop and destroy so it cannot fire while the activity is in the
 * background.
 */
package net.talveren.android.pf.greeapp1a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.talveren.asdk.api.ApiStrings;

public class SplashActivity extends Activity {
	
	private Handler handler = new Handler();
	
	private boolean touchHandled = false;
	
	/**
	 * Consumes every key except volume up and down, so back and other keys cannot leave the
	 * splash.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		switch(event.getKeyCode()){
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return super.dispatchKeyEvent(event);
		default:
			return true;
		}
	}
	
    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {

            // スプラッシュ表示後の処理
        	Intent intent = new Intent(getApplication(), AuthActivity.class);
			// ステータスバー通知をタップで起動
			Intent i = getIntent();
            // When a notification text is present, it is forwarded, and a GET request sends the
            // user id along with the id extra (0 if absent) as type.
            String notification = i.getStringExtra("notification");
            
			int notificationId = i.getIntExtra("id", 0);
            if (notification != null) {
                intent.putExtra("notification", notification);
                String openId = ApiStrings.getUserId();
                AppUtils.log("gree user id:" + openId);
                // Parameters follow the URL and method as name/value pairs: open_id=<id>,
                // type=<notificationId>.
                new HttpRequestTask().execute(new String[] { "https://game-server.example/agk/web/devicetoken/from_gcm.php", "GET", "open_id", openId , "type", notificationId + "" });
            }

            startActivity(intent);
            finish();
        }
    };
    
    @Override
    public void onDestroy() {
    	super.onDestroy();

        handler.removeCallbacks(launchRunnable);

    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Cancels the timed launch while stopped, not merely paused; onRestart posts it again so
        // leaving and returning still moves on.
        handler.removeCallbacks(launchRunnable);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Posts with no delay, so coming back after a stop launches at once instead of replaying
        // the splash.
        handler.post(launchRunnable);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	new ModeCodes(this);
    	
    	LayoutInflater inflater = getLayoutInflater();
    	LinearLayout mainLayout = (LinearLayout)inflater.inflate(
    			R.layout.splash,
    			null);
    	ImageView iv = (ImageView) mainLayout.findViewById(R.id.splash_imageview);
    	
    	// Animation設定
    	AlphaAnimation animationIn = new AlphaAnimation(0.0f, 1.0f);
    	// Timing: the fade-in runs from 0 to 333 ms, and the fade-out starts at 1333 ms and ends
    	// at 1666 ms, just before the launch posted at 1700 ms.
    	animationIn.setDuration(333);
    	AlphaAnimation animationOut = new AlphaAnimation(1.0f, 0.0f);
    	animationOut.setDuration(333);
    	animationOut.setStartOffset(1333);
    	
    	AnimationSet set = new AnimationSet(false);
    	// Fill-after keeps the final alpha of 0, so the image stays hidden instead of reappearing
    	// before the next activity starts.
    	set.setFillEnabled(true);
    	set.setFillAfter(true);
    	set.addAnimation(animationIn);
    	set.addAnimation(animationOut);
    	
    	iv.startAnimation(set);
    	
    	setContentView(mainLayout);

        handler.postDelayed(launchRunnable, 1700);
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
		int motionEventAction = event.getAction();
		// Masking drops the pointer index bits, so a second finger lifting also counts.
		int savedAndMaskedAction = motionEventAction & MotionEvent.ACTION_MASK;

		switch (savedAndMaskedAction) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Only the first release acts; later taps are ignored so the launch cannot be pushed
			// back again and again.
			if (!touchHandled) {
		        // スプラッシュ表示後の処理
		    	LayoutInflater inflater = getLayoutInflater();
		    	// Inflates a new copy of the layout and fades it out over 333 ms, cutting the
		    	// splash animation short.
		    	LinearLayout mainLayout = (LinearLayout)inflater.inflate(
		    			R.layout.splash,
		    			null);
		    	ImageView iv = (ImageView) mainLayout.findViewById(R.id.splash_imageview);
		    	
		    	// Animation設定
		    	AlphaAnimation animationOut = new AlphaAnimation(1.0f, 0.0f);
		    	animationOut.setDuration(333);
		    	
		    	AnimationSet set = new AnimationSet(false);
		    	set.setFillEnabled(true);
		    	set.setFillAfter(true);
		    	set.addAnimation(animationOut);
		    	
		    	iv.startAnimation(set);
		    	
		    	setContentView(mainLayout);
		    	
		        // Replaces the pending 1700 ms launch with one at 350 ms, just after the 333 ms
		        // fade-out ends.
		        handler.removeCallbacks(launchRunnable);
		        handler.postDelayed(launchRunnable, 350);
		        touchHandled = true;
			}
			break;
		}

		// Every touch is consumed, including those before a tap completes.
		return true;
	}
    
}
