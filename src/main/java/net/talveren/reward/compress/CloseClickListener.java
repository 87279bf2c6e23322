/*
 * Closes the screen that hosts a promotion layout when the attached view is clicked, by finishing
 * that layout's context as an Activity.
 */
package net.talveren.reward.compress;

import android.app.Activity;
import android.view.View;

public final class CloseClickListener implements View.OnClickListener {

    /**
     * Supplies the context to finish; the click is handled only through this reference.
     */
    private PromotionLayoutBase promotionLayout;

    public CloseClickListener(PromotionLayoutBase promotionLayout) {
        this.promotionLayout = promotionLayout;
    }

    @Override
    public final void onClick(View view) {
        ((Activity) promotionLayout.context).finish();
    }
}
