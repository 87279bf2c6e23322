/*
 * Notification button that shows either a plain info icon or a badge with a number, with the icons
 * and the count text stacked in one FrameLayout. It registers itself with the NotificationCenter
 * from DependencyInjector, and each onCountsChanged call re-reads two counts, sums them and
 * updates the display through setCount. A click on either icon vibrates, checks that a page may
 * load, opens the notifications screen through ScreenLauncher and ignores clicks for
 * CLICK_LOCK_MS, after which a DelayedRunner callback clears the lock.
 */
package net.talveren.android.pf.greeapp1a.ui;

import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import net.talveren.android.pf.greeapp1a.R;
import net.talveren.asdk.api.ui.ScreenLauncher;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.notifications.NotificationCenter;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.asdk.core.webviewapp.ViewUtils;

public final class WebViewAppNotificationButton extends FrameLayout implements
		NotificationCenter.Listener {

    private static final int BADGE_TEXT_SIZE = 7;
    private static final int MAX_BADGE_COUNT = 100;
    private static final int CLICK_LOCK_MS = 1000;
    
    ImageButton infoButton = null;
    ImageButton badgeButton = null;
    TextView countText = null;
    /**
     * Starts at -1, so a first setCount with zero or a positive value differs from it and applies
     * the visibility and text.
     */
    int count = -1;
    
    private DelayedRunner delayRunner;
    private Boolean locked;
    
    public WebViewAppNotificationButton(Context context) {
        super(context);
        initView();
    }

    public WebViewAppNotificationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    
    private void setCount(int value) {
        // An unchanged value skips all view updates.
        if (count != value) {
            count = value;
            
            // Zero and negative counts both show the plain info icon and hide the badge and the
            // number.
            if (count > 0) {
                infoButton.setVisibility(View.INVISIBLE);
                badgeButton.setVisibility(View.VISIBLE);
                countText.setVisibility(View.VISIBLE);
            } else {
                infoButton.setVisibility(View.VISIBLE);
                badgeButton.setVisibility(View.INVISIBLE);
                countText.setVisibility(View.INVISIBLE);
            }
            
            if (count < MAX_BADGE_COUNT) {
                countText.setText(String.valueOf(count));
            } else {
                // The subtraction runs before the string join, giving 99 and then "99+"; so 42
                // shows "42" while 100 or 150 shows "99+".
                countText.setText(MAX_BADGE_COUNT - 1 + "+");
            }
            
        }
    }
    
    private void updateTextSize() {
        float scale = ViewUtils.getDisplayScale(getContext());
        float fontScale = Settings.System.getFloat(getContext().getContentResolver(), "font_scale", 1.0f);
        float size = scale * BADGE_TEXT_SIZE;
        // setTextSize with a single float uses sp, which the system multiplies by the user's font
        // scale; dividing by that scale cancels it. With scale 2 and font scale 1.3, 14 becomes
        // about 10.77 sp, which scales back to 14 times the density.
        countText.setTextSize(size/fontScale);
    }
    
    private void initView() {
        
        delayRunner = new DelayedRunner();
        locked = false;
        
        infoButton = new ImageButton(getContext());
        badgeButton = new ImageButton(getContext());
        
        final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked) { return; }
                
                vibrator.vibrate(100);
                
                if (! ViewUtils.canLoadPage(getContext(), true)) return;
                
                locked = true;
                delayRunner.schedule(CLICK_LOCK_MS, new DelayedRunner.OnFinished() {
                    @Override
                    public void onFinished() {
                        locked = false;
                    }
                });
                
                ScreenLauncher.open(getContext(), ScreenLauncher.SCREEN_NOTIFICATIONS, null);
            }
        };
        // One listener serves both icons, so they share the lock and the same action.
        infoButton.setOnClickListener(clickListener);
        badgeButton.setOnClickListener(clickListener);
        
        // Copies the stored value of status_bar_color into ConfigStore under the key
        // statusBarColor.
        ConfigStore.put("statusBarColor", ConfigStore.get("status_bar_color"));
        
        infoButton.setBackgroundResource(R.drawable.webview_sb_b_info_selector);
        badgeButton.setBackgroundResource(R.drawable.webview_sb_b_budge_selector);
        
        addView(infoButton);
        addView(badgeButton);
        
        countText = new TextView(getContext());
        countText.setTextColor(getResources().getColor(R.color.status_info_badge_number));
        countText.setGravity(Gravity.CENTER);
        // Added last, the text draws over both icons; with no layout params each child fills the
        // frame, and the text centers in it.
        addView(countText);
        
        DependencyInjector.get(NotificationCenter.class).addListener(this);
        
        updateTextSize();
        // Runs only after every child view exists and the text size is set, since setCount touches
        // all three views.
        onCountsChanged();
    }
    
    @Override
    public void onCountsChanged() {
        NotificationCenter notificationCenter = DependencyInjector.get(NotificationCenter.class);
        int value = notificationCenter.count(0)
                + notificationCenter.count(3);
        setCount(value);
    }
}
