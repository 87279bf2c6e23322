/*
 * Builds a bar row in code: a vertical LinearLayout holds a FrameLayout with the background
 * drawable, a logo pinned left, and the board and notification buttons pinned right. All sizes are
 * constants multiplied by the display scale from ViewUtils and truncated to int. initLayout
 * creates the two buttons first, because the slot setters fetch them through findSlotView and
 * place them in the container. setBarShown shows or hides the whole bar; the base class's error
 * and text callbacks do nothing.
 */
package net.talveren.android.pf.greeapp1a.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import net.talveren.android.pf.greeapp1a.R;
import net.talveren.asdk.api.webviewapp.WebViewAppCustomBarBase;
import net.talveren.asdk.core.notifications.ui.NotificationNavigator;
import net.talveren.asdk.core.webviewapp.ViewUtils;

public class StatusBar extends WebViewAppCustomBarBase {
    private enum ButtonSlot {
        BOARD, Notification
    }

	private static final int LOGO_WIDTH = 86;
	private static final int BUTTON_SIZE = 30;
	private static final int BADGE_SIZE = 30;
	private static final int ICON_SIZE = 30;
	private static final int MARGIN_SMALL = 2;
	private static final int MARGIN_LARGE = 10;
	private static final int LOGO_MARGIN_START = 5;
	
	private WebViewAppBoardButton boardButton = null;
    private WebViewAppNotificationButton notificationButton = null;
    private View boardView = null;
    private View notificationView = null;
    private ProgressBar progressBar = null;
    private FrameLayout container = null;

    public StatusBar(Context context) {
		super(context);
		initLayout();
	}

	public StatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}

	public StatusBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout();
	}
	
	/**
	 * Maps a slot to the button made in initLayout; it returns null if called before those fields
	 * are set.
	 */
	private View findSlotView(ButtonSlot slot) {
		View v = null;
		switch (slot) {
		case BOARD:
			v = boardButton;
			break;
        case Notification:
            v = notificationButton;
            break;
		default:
			break;
		}
		
		return v;
	}

	/**
	 * Sizes the view as a BUTTON_SIZE square and converts each margin with the same scale; the
	 * argument order left, right, top, bottom differs from the order setMargins takes. With scale
	 * 1.5, 30 becomes 45 px and 2 becomes 3 px.
	 */
	private void addIcon(View iv, int gravity, int left, int right, int top, int bottom) {
		float scale = ViewUtils.getDisplayScale(getContext());
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(BUTTON_SIZE * scale),(int)(BUTTON_SIZE * scale),gravity);
		params.setMargins((int)(left * scale), (int)(top * scale), (int)(right * scale), (int)(bottom * scale));
		container.addView(iv,params);
	}
	
	private void setPrimarySlot(ButtonSlot slot) {
		if(boardView != null){
			removeView(boardView);
		}
		
		boardView = findSlotView(slot);
		// Replaces the button's own click listener, so a click here opens the board (the platform
		// dashboard) at once instead of running the board button's locked handler.
		boardView.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View view) {
                NotificationNavigator.launch((Activity) getContext(), NotificationNavigator.TYPE_HOME, null, null);
            }
		});
		
		// Left and right margins of 10 and top and bottom margins of 2 keep the board button 10
		// from the right edge, centered vertically.
		addIcon(boardView, Gravity.RIGHT|Gravity.CENTER_VERTICAL,
				MARGIN_LARGE, MARGIN_LARGE, MARGIN_SMALL, MARGIN_SMALL);
	}
	
    private void setSecondarySlot(ButtonSlot slot) {
        if (notificationView != null) {
            removeView(notificationView);
        }
        notificationView = findSlotView(slot);
        // A right margin of MARGIN_LARGE * 5 = 50 places this button left of the board button: the
        // board spans 10 to 40 from the right edge and this one spans 50 to 80, leaving a gap of
        // 10.
        addIcon(notificationView, Gravity.RIGHT|Gravity.CENTER_VERTICAL,
                0, MARGIN_LARGE * 5,
                MARGIN_SMALL, MARGIN_SMALL);
    }

	private void initLayout() {
		final Context context = getContext();
		float scale = ViewUtils.getDisplayScale(context);
		
		LinearLayout layout = new LinearLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		addView(layout, lp);

		// These params are set here and then used by the later layout.addView(container), which
		// passes no params of its own.
		container = new FrameLayout(context);
		FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);		
		container.setLayoutParams(cp);
		

        boardButton = new WebViewAppBoardButton(context);
        notificationButton = new WebViewAppNotificationButton(context);

		// add icon
		setPrimarySlot(ButtonSlot.BOARD);
		setSecondarySlot(ButtonSlot.Notification);
		
		// add logo
		ImageButton logo = new ImageButton(context);
		logo.setFocusable(false);		
		container.setBackgroundResource(R.drawable.webview_sb_b_bg);	
		logo.setBackgroundResource(R.drawable.webview_sb_b_logo);
		// The logo is LOGO_WIDTH wide but BUTTON_SIZE tall, so it lines up with the buttons; with
		// scale 2 it is 172 by 60 px.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(LOGO_WIDTH * scale),(int)(BUTTON_SIZE * scale),Gravity.LEFT);
		layoutParams.setMargins((int)(LOGO_MARGIN_START * scale),(int)(MARGIN_SMALL * scale),0,(int)(MARGIN_SMALL * scale));
		container.addView(logo,layoutParams);			
		// append
		layout.addView(container);
	}
	
	public ProgressBar getProgressBar() {
		return progressBar;
	}

	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl) {
	}

	@Override
	public void setCaption(String title) {
	}
	
	public void setBarShown(boolean shown) {
	    // GONE also frees the space the bar took in its parent, where INVISIBLE would keep it.
	    setVisibility(shown? View.VISIBLE : View.GONE);
	}

	@Override
	public void setTitle(String title) {
	}
}
