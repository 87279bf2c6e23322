/*
 * Image button for the board: a click vibrates, checks through ViewUtils.canLoadPage that a page
 * may load, then opens the dashboard home through NotificationNavigator and ignores further clicks
 * for one second. The lock flag is cleared by a DelayedRunner callback, which runs on that
 * runner's Timer thread.
 */
package net.talveren.android.pf.greeapp1a.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import net.talveren.android.pf.greeapp1a.R;
import net.talveren.asdk.core.notifications.ui.NotificationNavigator;
import net.talveren.asdk.core.webviewapp.ViewUtils;

/**
 * Board button for the custom status bar
 */
public final class WebViewAppBoardButton extends ImageButton {

	private static final int VIBRATE_MS = 100;
	private static final int LOCK_MS = 1000;
    
	private DelayedRunner delayRunner;
	private Boolean locked;
	
    public WebViewAppBoardButton(Context context) {
        super(context);
        initButton();
    }

    public WebViewAppBoardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButton();
    }

    public WebViewAppBoardButton(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initButton();
    }
    
    private void initButton() {
        delayRunner = new DelayedRunner();
        locked = false;
        
    	// In the layout editor no click handler or background is set; the fields above are set
    	// before this return, so they are never null.
    	if (isInEditMode()) {
			return;
		}
    	
		final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    	setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			    if (locked) { return; }
			    
			    // The vibration comes before the load check, so a refused click still vibrates.
			    vibrator.vibrate(VIBRATE_MS);
			    
			    if (! ViewUtils.canLoadPage(getContext(), true)) { return; };
				
				// Locking only after a successful check lets a refused click be retried at once.
				locked = true;
				delayRunner.schedule(LOCK_MS, new DelayedRunner.OnFinished() {
                    
                    @Override
                    public void onFinished() {
                        locked = false;
                    }
                });
                
				// Opens the board: the platform dashboard's home.
				NotificationNavigator.launch((Activity) getContext(), NotificationNavigator.TYPE_HOME, null, null);
			}
		});
		setBackgroundResource(R.drawable.webview_sb_b_board_selector);
    }
    
}
