package net.talveren.asdk.core.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The photo viewer's page flipper, declared in the layout gree_image_view.
 */
public class DashboardViewFlipper extends ViewFlipper {

    public DashboardViewFlipper(Context context) {
        super(context);
    }

    /**
     * Inflating from a layout such as gree_image_view calls this two-argument constructor.
     */
    public DashboardViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
