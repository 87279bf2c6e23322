/*
 * Shows a tappable in-app notification as a popup at the top or bottom of an activity's window.
 * show installs an intercepting window callback and saves the original one. The first key, touch,
 * trackball, shortcut, generic motion or accessibility event puts the original callback back and
 * hands the event to it, and back-key or scroll events also close the popup. Tapping the popup
 * restores the callback and closes the popup. For descriptions with an intent, the tap also sends
 * analytics and opens the timeline through NotificationNavigator. show, dismiss and the
 * intercepting callback share the window, saved callback and popup fields.
 */
package net.talveren.asdk.core.notifications.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.TreeMap;

import net.talveren.asdk.api.ApiSettings;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.analytics.Analytics;
import net.talveren.asdk.core.notifications.MessageDescription;

@SuppressWarnings("deprecation")
public class ClickableNotification {
  private Activity activity;
  private Window window;
  private PopupWindow popupWindow;
  /**
   * Holds the window's callback from before show replaced it. Every path that ends interception
   * reinstalls this one.
   */
  private Window.Callback originalCallback;
  private final static String TAG = "ClickableNotification";

  /**
   * Installed as the window's callback while the popup is up. It forwards focus, content,
   * attribute and attach calls to originalCallback. It answers menu, panel, search and action-mode
   * calls itself with null or false.
   */
  private Window.Callback interceptingCallback = new Window.Callback() {
    public boolean dispatchKeyEvent(KeyEvent event) {
      restoreCallbackOnKey(event);
      // After the restore, getCallback returns originalCallback, so the activity's usual handler
      // gets the event. The key is reported as consumed whatever that handler returns.
      window.getCallback().dispatchKeyEvent(event);
      return true;
    }

    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
      window.setCallback(originalCallback);
      window.getCallback().dispatchTouchEvent(motionEvent);
      return true;
    }

    public void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) {
      originalCallback.onWindowAttributesChanged(layoutParams);
    }

    public void onContentChanged() {
      originalCallback.onContentChanged();
    }

    public boolean dispatchTrackballEvent(MotionEvent motionEvent) {
      restoreCallbackOnTouch(motionEvent);
      window.getCallback().dispatchTrackballEvent(motionEvent);
      // Returns false whatever the original callback returned for the trackball event.
      return false;
    }

    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
      window.setCallback(originalCallback);
      window.getCallback().dispatchPopulateAccessibilityEvent(accessibilityEvent);
      return false;
    }

    public View onCreatePanelView(int featureId) {
      return null;
    }

    public boolean onCreatePanelMenu(int featureId, Menu menu) {
      return false;
    }

    public boolean onPreparePanel(int featureId, View view, Menu menu) {
      return false;
    }

    public boolean onMenuOpened(int featureId, Menu menu) {
      return false;
    }

    public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
      return false;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
      originalCallback.onWindowFocusChanged(hasFocus);
    }

    public void onAttachedToWindow() {
      originalCallback.onAttachedToWindow();
    }

    public void onDetachedFromWindow() {
      // When the window detaches, the popup is closed and cleared, and the original callback is
      // reinstalled before it receives the detach call.
      if (popupWindow != null) {
        popupWindow.dismiss();
        popupWindow = null;
      }
      window.setCallback(originalCallback);
      originalCallback.onDetachedFromWindow();
    }

    public void onPanelClosed(int featureId, Menu menu) {
      // noop
    }

    public boolean onSearchRequested() {
      return false;
    }

    public boolean onSearchRequested(SearchEvent event) {
      return false;
    }

    @TargetApi(11)
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
      return null;
    }

    @TargetApi(11)
    public void onActionModeStarted(ActionMode mode) {
    }

    @TargetApi(11)
    public void onActionModeFinished(ActionMode mode) {
    }

    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
      return null;
    }

    @TargetApi(11)
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
      restoreCallbackOnKey(event);
      window.getCallback().dispatchKeyShortcutEvent(event);
      return false;
    }

    @TargetApi(12)
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
      restoreCallbackOnTouch(event);
      window.getCallback().dispatchGenericMotionEvent(event);
      return true;
    }

    // Any key restores the callback; only the back key also closes the popup.
    private void restoreCallbackOnKey(KeyEvent event) {
      // It may be closed by key input.
      window.setCallback(originalCallback);
      if (popupWindow != null) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
          popupWindow.dismiss();
        }
      }
    }

    // Only ACTION_SCROLL closes the popup; other motion events just restore the callback.
    private void restoreCallbackOnTouch(MotionEvent event) {
      window.setCallback(originalCallback);

      if (popupWindow != null) {
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
          popupWindow.dismiss();
        }
      }
    }
  };

  /**
   * Before any show, both fields are null and nothing happens. popupWindow is not cleared here, so
   * a later call runs dismiss on the same popup again.
   */
  public void dismiss() {
    if (window != null) {
      window.setCallback(originalCallback);
    }
    if (popupWindow != null) {
      popupWindow.dismiss();
    }
  }

  /**
   * Inflates gree_internal_notification with the description's message, icon and count; the
   * caller decides on the caret. BannerNotification lays out its banner with it too.
   */
  static View inflateView(Context context, MessageDescription description) {
    View popUpView = LayoutInflater.from(context).inflate(ResourceIds.getLayoutId("gree_internal_notification"), null);
    final TextView msgTextView = (TextView) popUpView.findViewById(ResourceIds.getIdResId("gree_notificationMessageTextView"));
    msgTextView.setText(description.getMessage());

    ImageView imageView = (ImageView) popUpView.findViewById(ResourceIds.getIdResId("gree_notificationImageView"));
    Bitmap iconImage = description.getBitmapIcon();
    // A bitmap icon takes priority over a resource id. With neither, the image view keeps whatever
    // the layout gives it.
    if (iconImage != null) {
      imageView.setImageBitmap(iconImage);
    } else if (description.getIcon() > 0) {
      imageView.setImageResource(description.getIcon());
    }

    int count = description.getBadge();
    TextView countTextView = (TextView) popUpView.findViewById(ResourceIds.getIdResId("gree_notificationCountImageView"));
    if (count > 0) {
      countTextView.setVisibility(View.VISIBLE);
      // A badge above 99 shows "99+": 150 gives "99+" and 7 gives "7". Zero or a negative count
      // hides the view.
      countTextView.setText(count > 99 ? "99+" : count + "");
    } else {
      countTextView.setVisibility(View.GONE);
    }
    return popUpView;
  }

  public void show(Context context, final MessageDescription description,
                   Activity activity) {
    String error = null;
    // A missing description, or a missing or finishing activity, only logs and returns, leaving
    // any popup already on screen untouched.
    if (description == null) {
      error = "Not found MessageDescription.";
    } else if (activity == null || activity.isFinishing()) {
      error = "Activity Finished.";
    }

    if (error != null) {
      Logger.debug(TAG, error);
      return;
    }

    // A popup still up from an earlier show is closed and its window's callback restored first.
    dismiss();
    this.activity = activity;

    window = activity.getWindow();
    // The callback is saved before the intercepting one is installed; in the other order the
    // interceptor would be saved as the original.
    originalCallback = activity.getWindow().getCallback();
    window.setCallback(interceptingCallback);

    boolean isNotificationAtBottom = ApiSettings.isNotificationsAtScreenBottom();

    View popUpView = inflateView(context, description);

    View caretImageView = popUpView.findViewById(ResourceIds.getIdResId("gree_notificationCaretImageView"));
    caretImageView.setVisibility(View.VISIBLE);
    popUpView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        window.setCallback(originalCallback);
        // The callback is restored before dismissing, so the window returns to normal even though
        // the popup is gone by the time the timeline opens.
        popupWindow.dismiss();

        // Analytics are sent only for TYPE_URGENT and TYPE_SILENT, and TYPE_SILENT also records
        // the sender's uid; any description with an intent opens the timeline.
        if (description.getIntent() != null) {
          if (description.getType() == MessageDescription.TYPE_URGENT) {
            Analytics.track("pg", "http://notice.example/game", "in_game_notification", null);
          } else if (description.getType() == MessageDescription.TYPE_SILENT) {
            TreeMap<String, String> params = new TreeMap<String, String>();
            params.put("user_id", description.getUid());
            Analytics.track("pg", "http://notice.example/game", "in_game_notification", params);
          }
          NotificationNavigator.launchTimeline(ClickableNotification.this.activity);
        }
      }
    });

    // The popup is not focusable, so key input keeps going to the activity window, where the
    // intercepting callback sees it.
    popupWindow = new PopupWindow(popUpView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
    popupWindow.setContentView(popUpView);
    popupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources()));
    popupWindow.setTouchable(true);
    popupWindow.setFocusable(false);
    popupWindow.setOutsideTouchable(true);
    popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

    // Returning true for ACTION_OUTSIDE consumes that event, so a touch outside the popup does not
    // close it.
    popupWindow.setTouchInterceptor(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
          return true;
        }
        return false;
      }
    });

    View parentView = activity.getWindow().getDecorView();
    // Without the offset, a top popup would start at the very top of the window. The offset is the
    // top of the visible frame, so a 75-pixel status bar puts the popup 75 pixels down, just below
    // it. A bottom popup takes no offset.
    if (isNotificationAtBottom) {
      popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
    } else {
      Rect r = new Rect();
      parentView.getWindowVisibleDisplayFrame(r);
      popupWindow.showAtLocation(parentView, Gravity.TOP, 0, r.top);
    }
  }
}
