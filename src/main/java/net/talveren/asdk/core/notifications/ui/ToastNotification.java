package net.talveren.asdk.core.notifications.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.notifications.MessageDescription;

/**
 * Shows a notification's message as a toast, which cannot be tapped.
 */
public class ToastNotification {
  private final static String TAG = "ToastNotification";

  /**
   * Does nothing but log when the description is null. The activity is not needed for a toast.
   * Descriptions lasting LONG_DURATION_MS or more show as long toasts, the rest as short ones.
   */
  public void show(Context context, MessageDescription description, Activity activity) {
    if (description == null) {
      Logger.debug(TAG, "Not found MessageDescription.");
      return;
    }
    // Toasts have only two lengths, so the exact duration is lost: anything just under
    // LONG_DURATION_MS shows as a short toast.
    int length = description.getDuration() >= MessageDescription.LONG_DURATION_MS
        ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
    Toast.makeText(context, description.getMessage(), length).show();
  }
}
