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
import net.talveren.asdk.api.c.e;
import net.talveren.asdk.core.h_2;
import net.talveren.asdk.core.notifications.g;
import net.talveren.asdk.core.webviewapp.d;

/**
 * Holds an info icon and a badge icon in one frame and shows the unread count, refreshed through
 * the listener registered in initView.
 */
public final class WebViewAppNotificationButton extends FrameLayout implements
		g.a_2 {

    private static final int BADGE_TEXT_SIZE = 7;
    private static final int MAX_BADGE_COUNT = 100;
    private static final int CLICK_LOCK_MS = 1000;
    
    ImageButton infoButton = null;
    ImageButton badgeButton = null;
    TextView countText = null;
    /**
     * Starts at -1 so the first setCount call with any real value, 0 included, passes the change
     * check and sets the visibility.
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
        // The same value is ignored, so the views are updated only when the count changes.
        if (count != value) {
            count = value;
            
            if (count > 0) {
                infoButton.setVisibility(View.INVISIBLE);
                badgeButton.setVisibility(View.VISIBLE);
                countText.setVisibility(View.VISIBLE);
            } else {
                infoButton.setVisibility(View.VISIBLE);
                badgeButton.setVisibility(View.INVISIBLE);
                countText.setVisibility(View.INVISIBLE);
            }
            
            // Counts of 100 or more show as "99+"; a count of 0 or less still sets its text, but
            // the text is hidden.
            if (count < MAX_BADGE_COUNT) {
                countText.setText(String.valueOf(count));
            } else {
                countText.setText(MAX_BADGE_COUNT - 1 + "+");
            }
            
        }
    }
    
    private void updateTextSize() {
        float scale = d.a(getContext());
        // The text is divided by the system font scale so the badge keeps its size; at scale 2.0
        // and font_scale 1.3 it is 14 / 1.3, about 10.8 sp.
        float fontScale = Settings.System.getFloat(getContext().getContentResolver(), "font_scale", 1.0f);
        float size = scale * BADGE_TEXT_SIZE;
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
                // Same one second click lock as the board button, shared by both icons.
                if (locked) { return; }
                
                vibrator.vibrate(100);
                
                if (! d.a(getContext(), true)) return;
                
                locked = true;
                delayRunner.schedule(CLICK_LOCK_MS, new DelayedRunner.OnFinished() {
                    @Override
                    public void onFinished() {
                        locked = false;
                    }
                });
                
                e.c(getContext());
            }
        };
        infoButton.setOnClickListener(clickListener);
        badgeButton.setOnClickListener(clickListener);
        
        net.talveren.asdk.core.h.a_2.a("statusBarColor", net.talveren.asdk.core.h.a_2.b("status_bar_color"));
        
        infoButton.setBackgroundResource(R.drawable.webview_sb_b_info_selector);
        badgeButton.setBackgroundResource(R.drawable.webview_sb_b_budge_selector);
        
        addView(infoButton);
        addView(badgeButton);
        
        countText = new TextView(getContext());
        countText.setTextColor(getResources().getColor(R.color.status_info_badge_number));
        countText.setGravity(Gravity.CENTER);
        addView(countText);
        
        // Registers for count changes; nothing here unregisters it.
        h_2.a(g.class).a(this);
        
        updateTextSize();
        // Sets the first count right away instead of waiting for a change.
        a();
    }
    
    @Override
    public void a() {
        g notificationCenter = h_2.a(g.class);
        // The badge is the sum of the counts for categories 0 and 3.
        int value = notificationCenter.a(0)
                + notificationCenter.a(3);
        setCount(value);
    }
}
