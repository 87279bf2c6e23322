package net.talveren.asdk.core.notifications.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import net.talveren.asdk.api.ApiSettings;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.notifications.MessageDescription;

/**
 * Shows a notification as a banner at the top or bottom of the activity, laid out like
 * ClickableNotification's popup but without the caret, ignoring touches, and closing by itself
 * after the description's duration.
 */
public class BannerNotification {
  private final static String TAG = "BannerNotification";
  private PopupWindow popupWindow;

  /**
   * Safe to call before show.
   */
  public void dismiss() {
    if (popupWindow != null) {
      popupWindow.dismiss();
      popupWindow = null;
    }
  }

  /**
   * Does nothing but log when the description is null or the activity is missing or finishing. A
   * banner still showing is replaced.
   */
  public void show(Context context, MessageDescription description, Activity activity) {
    String error = null;
    if (description == null) {
      error = "Not found MessageDescription.";
    } else if (activity == null || activity.isFinishing()) {
      error = "Activity Finished.";
    }

    if (error != null) {
      Logger.debug(TAG, error);
      return;
    }

    // Any earlier banner is closed first, so at most one is on screen.
    dismiss();

    View bannerView = ClickableNotification.inflateView(context, description);

    // Nothing happens on a tap, so the caret that invites one stays hidden.
    bannerView.findViewById(ResourceIds.getIdResId("gree_notificationCaretImageView")).setVisibility(View.GONE);

    final PopupWindow banner = new PopupWindow(bannerView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
    // Touches pass through to the activity below, as nothing on the banner reacts to them.
    banner.setTouchable(false);
    banner.setFocusable(false);
    banner.setAnimationStyle(android.R.style.Animation_Dialog);
    popupWindow = banner;

    View parentView = activity.getWindow().getDecorView();
    if (ApiSettings.isNotificationsAtScreenBottom()) {
      banner.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
    } else {
      // Placed below the status bar, as ClickableNotification does.
      Rect r = new Rect();
      parentView.getWindowVisibleDisplayFrame(r);
      // r.top is where the visible frame starts, below the status bar when one shows, so the
      // banner sits just under it.
      banner.showAtLocation(parentView, Gravity.TOP, 0, r.top);
    }

    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        // Already closed if dismiss() or a later show got there first.
        if (banner.isShowing()) {
          banner.dismiss();
        }
        // A later show may have replaced popupWindow meanwhile; only this timer's own banner is
        // cleared, so the newer one can still be dismissed.
        if (popupWindow == banner) {
          popupWindow = null;
        }
      }
    }, description.getDuration());
  }
}
