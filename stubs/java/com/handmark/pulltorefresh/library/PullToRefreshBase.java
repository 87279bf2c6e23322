/*
 * Stand-in for PullToRefreshBase of the Android-PullToRefresh library (com.handmark.pulltorefresh,
 * 1.x API, which is not on Maven Central), with the members the SDK uses: createRefreshableView,
 * isReadyForPullDown / isReadyForPullUp, setOnRefreshListener, onRefreshComplete and
 * OnRefreshListener.onRefresh. Only pull-down is done: a vertical layout holds a header, hidden
 * until the user pulls the view down from its top, and the refreshable view. A pull over the
 * header's height calls the listener. The header's last-update TextView has the id named
 * "gree_pull_to_refresh_last_update" in the app's package.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int HEADER_HEIGHT_DP = 48;

    private final TextView header;
    private final int headerHeight;
    private final int touchSlop;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean pulling;
    private float startY;

    public PullToRefreshBase(Context context) {
        super(context);
        setOrientation(VERTICAL);
        headerHeight = (int) (HEADER_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        header = new TextView(context);
        header.setId(context.getResources().getIdentifier("gree_pull_to_refresh_last_update", "id",
                context.getPackageName()));
        header.setGravity(android.view.Gravity.CENTER);
        header.setVisibility(GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));

        // Attributes are always null here, and only the one-argument constructor exists; the
        // library passes its constructor's AttributeSet to createRefreshableView and offers
        // constructors that take one.
        View refreshableView = createRefreshableView(context, null);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    /** Creates the view that is pulled. */
    protected abstract View createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the view is scrolled to its top, so a pull down may start. */
    protected abstract boolean isReadyForPullDown();

    /** Whether the view is scrolled to its bottom. */
    protected abstract boolean isReadyForPullUp();

    /** Sets the listener told when a pull asks for a refresh. */
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Ends the refresh: the header is hidden again. */
    public void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!refreshing && isReadyForPullDown() && event.getY() - startY > touchSlop) {
                    pulling = true;
                }
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pulling) {
            return super.onTouchEvent(event);
        }
        float distance = event.getY() - startY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                header.setVisibility(distance > 0 ? VISIBLE : GONE);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                if (event.getAction() == MotionEvent.ACTION_UP && distance >= headerHeight
                        && listener != null) {
                    refreshing = true;
                    listener.onRefresh();
                } else {
                    header.setVisibility(GONE);
                }
                return true;
        }
        return true;
    }
}
