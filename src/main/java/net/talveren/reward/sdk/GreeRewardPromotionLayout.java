/*
 * Builds the promotion screen's view tree on top of PromotionLayoutBase. makeLayout fills this
 * vertical layout with a single frame that stacks a full-size web view, a small close button
 * pinned to the top-right and a centred progress spinner. The web view and spinner are stored in
 * the inherited fields promotionWebView and loadpromotionProgress. The page-finished callbacks
 * pass each event to the base class.
 */
package net.talveren.reward.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.talveren.reward.compress.Base64ImageDecoder;
import net.talveren.reward.compress.CloseClickListener;
import net.talveren.reward.compress.PromotionLayoutBase;

public class GreeRewardPromotionLayout extends PromotionLayoutBase {

    public GreeRewardPromotionLayout(Context context) {
        super(context);
    }

    public GreeRewardPromotionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void makeLayout(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        // This single MATCH_PARENT params object is reused for the web view inside the frame and
        // for the frame inside this layout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        promotionWebView = new WebView(context);
        // Sizes are in dp and are converted to pixels by multiplying by the screen density and
        // rounding with +0.5f. At density 2.0 the margin is (int)(9.0 + 0.5) = 9 px, and the
        // button below is (int)64.5 = 64 by (int)60.5 = 60 px.
        int margin = (int) (4.5f * density + 0.5f);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams((int) (32f * density + 0.5f), (int) (30f * density + 0.5f));
        // Only the top and right margins are set. Together with RIGHT gravity, and FrameLayout's
        // default top alignment, this keeps the button just inside the top-right corner.
        closeParams.setMargins(0, margin, margin, 0);
        closeParams.gravity = Gravity.RIGHT;
        ImageButton closeBtn = new ImageButton(context);
        closeBtn.setOnClickListener(new CloseClickListener(this));
        closeBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        closeBtn.setPadding(0, 0, 0, 0);
        //base64-encoded PNG image of the close button
        String gree_navi_x="iVBORw0KGgoAAAANSUhEUgAAACAAAAAeCAYAAABNChwpAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA69pVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMC1jMDYxIDY0LjE0MDk0OSwgMjAxMC8xMi8wNy0xMDo1NzowMSAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wUmlnaHRzPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvcmlnaHRzLyIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcFJpZ2h0czpNYXJrZWQ9IkZhbHNlIiB4bXBNTTpPcmlnaW5hbERvY3VtZW50SUQ9InV1aWQ6NTgxOUYxMEJGQUNERTAxMUFBNzA5RjhBODBFREEzMzIiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6QjBCNjZEOUZFRkVDMTFFMUE1NURCRTBEOTczRENGQjMiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6QjBCNjZEOUVFRkVDMTFFMUE1NURCRTBEOTczRENGQjMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNS4xIFdpbmRvd3MiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDpBQTZBNTlGQjQxRURFMTExQjIwNDgyMjAyOTdBRjIyQyIgc3RSZWY6ZG9jdW1lbnRJRD0idXVpZDo1ODE5RjEwQkZBQ0RFMDExQUE3MDlGOEE4MEVEQTMzMiIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/Pm3NhLkAAALASURBVHjazJdbTxNBFMfPllpbXrYVaREXjGhCMZEESKAoSUGSUnyzxjc1fgETEz8HiYk+eYv4AIqkiRq7lMZ6wQfQBx+MGCGg0hAShQi47Lbbm3Om3aXES3Ztt3WS0+3pzs7/N2fOmZ0y2WwWJsKTzQBwhZiXmA2MbQKxKLFL/gHfJ4afCKP42xa328ZxHFRVmQxVT6fTsLQUg49zcxvEbTWTj6so3tjYAMlkEmQ5DUa3ujoXpFIpdmFxcQin6+W4/RCPxylduZrL5cSL10yahdAA5kIFmgWXAMNRdmVlvuacU/7ZZyFbWQAlBJWLQF7TpDhajH8+A8KWWHQfxXQBjDx8ClNv3sH10Sd/FNDS558B6p019IHV7xtw496vAiOPovB+/nOuxvc6oNpmLS1Af08HnOzz5CE24eb9kAox+jgKs3nx1pZDcOHMIGgZV1cSZjIZOHGsnRYP/2yaQtwa48FJZjs7/yUn7m6C84EBuq9gfy1JqBlAluVcJAgEFECgqeKn/fR9kkgkjKkChMB3BkI07HOqg+227IKA30vF8b7W8SgAy7KaH1Agbo+FILbyVQVIyEm4NhyE1bV1XeJ2u11fBNAehF5sJxwJ+2Bvl1odd4Jhkpg6I6AHYJx/CR8WYvTBo81NcPaUD/q62whEJ/1tjeTDcHASBDFeeoBxfmqH+LmAjy6HJEkEon0bYn0T7gYjmiB0AdTVOnaIY6aLoqheCyFq97BQbbWUdh/oP94BXL2LAiiiahISH8fo9bRBjYOFI4cPgCAIfx1XNwBuLr8TL4RQIoTfS74RKWdGrPVi+hR1IsKkK0Wf/+tEREImk/WyMAxTVv18jshYhhFRlMoeAFGimhFcgos/BKGHrAlrs1rBZDIZPnNJipMte+sbcS8zuP7TM68PEmeIWDf+czJ48svEXqG4p6tz+acAAwD7h/PT/3g8kAAAAABJRU5ErkJggg==";
        // The decoder returns an ImageView; only its drawable is used, as the button background.
        ImageView image = Base64ImageDecoder.decode(context, gree_navi_x);
        StateListDrawable closeBackground = new StateListDrawable();
        Drawable closeDrawable = image.getDrawable();
        // An empty state set matches every state, so the same image shows whether the button is
        // pressed, focused or idle.
        closeBackground.addState(new int[] {}, closeDrawable);
        closeBtn.setBackgroundDrawable(closeBackground);
        // FrameLayout draws children in the order they are added: the web view at the bottom, the
        // close button over it and the spinner on top.
        FrameLayout frame = new FrameLayout(context);
        frame.addView(promotionWebView, params);
        frame.addView(closeBtn, closeParams);
        // The default progressBarStyle gives an indeterminate spinning indicator, centred over the
        // web view by the gravity below.
        loadpromotionProgress = new ProgressBar(context,null,android.R.attr.progressBarStyle);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        progressParams.gravity=Gravity.CENTER;
        frame.addView(loadpromotionProgress,progressParams);
        // The frame fills this layout, so the web view takes the whole screen area the layout is
        // given.
        this.addView(frame,params);

    }

    @Override
    public void onInquiryPageLoadFinished(WebView view, String url) {
        // Base-class handling of the finished inquiry page runs before the title step below.
        super.onInquiryPageLoadFinished(view, url);
        final TextView customTitle = null;
        // this layout has no title view
        if (customTitle != null) {
            customTitle.setText(inquiryWebView.getTitle());
        }
    }

    @Override
    public void onPromotionPageLoadFinished(WebView view, String url) {
        // Adds nothing beyond the base-class handling of a finished promotion page.
        super.onPromotionPageLoadFinished(view, url);
    }
}
