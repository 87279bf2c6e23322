package net.talveren.asdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import net.talveren.asdk.R;

/**
 * The SDK's spinner dialog: a spinning wheel with an optional message on a transparent window.
 * It is not touch-modal, so touches outside the wheel still reach the screen behind; a caller
 * that must block them clears FLAG_NOT_TOUCH_MODAL on getWindow().
 */
public class ProgressDialog extends Dialog {

    /**
     * The overlay of show(Context) and hide(Context); one for the whole process.
     */
    private static ProgressDialog overlay;

    private TextView messageView;

    public ProgressDialog(Context context) {
        super(context);
        // Must come before setContentView; the window's features cannot change once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview_progress_dialog);
        messageView = (TextView) findViewById(R.id.webview_progress_message);
        // A transparent background leaves only the layout's wheel and message visible, with no
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    }

    /**
     * @param title the window's title (not drawn); null leaves it unset
     * @param message shown under the wheel; null shows none
     * @param cancelable whether Back closes the dialog
     */
    public void init(CharSequence title, CharSequence message, boolean cancelable) {
        if (title != null) {
            setTitle(title);
        }
        if (message != null) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
        setCancelable(cancelable);
    }

    /**
     * Shows the progress overlay over the screen of context, unless one is showing already. Back
     * does not close it; hide(Context) does.
     */
    public static void show(Context context) {
        // At most one overlay. A second show while one is up does nothing, even for another
        // context.
        if (overlay != null && overlay.isShowing()) {
            return;
        }
        // An overlay that was closed some other way is not showing, so it is replaced here.
        overlay = new ProgressDialog(context);
        overlay.init(null, null, false);
        overlay.show();
    }

    /**
     * Closes the overlay of show(Context), if one is showing.
     */
    public static void hide(Context context) {
        // The context is not used. Any showing overlay is closed, whichever screen it was shown
        // over; with none, nothing happens.
        if (overlay != null) {
            overlay.dismiss();
            // Cleared so the next show makes a new dialog.
            overlay = null;
        }
    }
}
