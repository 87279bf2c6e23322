/*
 * Routes taps on links in a TextView: a tap on a URL link goes to the registered listener as a
 * parsed Uri, and any other clickable span runs its own onClick. Touch-down highlights the span
 * under the finger, touch-up triggers it, and touches outside a link clear the highlight and fall
 * back to the stock LinkMovementMethod handling.
 */
package net.talveren.asdk.billing.util;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class ListenableLinkMovementMethod extends LinkMovementMethod {
    /**
     * Receives URL link taps in place of the span's own onClick, which would otherwise open the
     * link.
     */
    public interface OnUrlClickListener {
        void onUrlClick(TextView textView, Uri uri);
    }

    private OnUrlClickListener mListener;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates: padding is removed and the scroll
            // offset added. Example: a touch at x=50 with left padding 10 and scrollX 30 maps to
            // layout x=70.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width range returns the spans covering that character; when several overlap,
            // only the first is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    if (link[0] instanceof URLSpan && mListener != null) {
                        Uri uri = Uri.parse(((URLSpan) link[0]).getURL());
                        mListener.onUrlClick(widget, uri);
                    } else {
                        link[0].onClick(widget);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }
                // Consumes the event so the superclass does not also handle the link.
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }

        // Move, cancel and other actions, plus taps outside any link, use the stock behaviour.
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Passing null sends URL taps back to the span's own onClick.
     */
    public void setOnUrlClickListener(OnUrlClickListener listener) {
        mListener = listener;
    }
}
