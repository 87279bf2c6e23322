package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import net.talveren.asdk.core.ResourceIds;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the dashboard page (DashboardContentFragment) under a sub-navigation bar. The page sets
 * the bar with set_sub_navi {"items": [{"label", "view", "params", "selected"}]}; a tap on an item
 * loads the item's view with its params, and the item left is recorded in the page's history, so
 * that back selects it again. The activity closes when the page asks for a transition (close,
 * pop_view without history, logout) or when back is pressed with no history left.
 */
public class DashboardActivity extends FragmentActivity implements
        DashboardContentFragment.FragmentCallback {

    private static final String FRAGMENT_TAG = "gree_dashboard_content";

    private static final String EXTRA_ANIMATED = "gree_dashboard_animated";

    private static final int SELECTED_COLOR = Color.rgb(241, 242, 243);

    private static final int UNSELECTED_COLOR = Color.rgb(60, 70, 80);

    private DashboardContentFragment fragment;

    private LinearLayout subNaviLayout;

    private JSONArray subNaviItems;

    /**
     * -1 means no item selected. Otherwise it indexes both subNaviItems and the buttons in
     * subNaviLayout.
     */
    private int subNaviIndex = -1;

    private boolean subNaviAutoClose = false;

    /**
     * The bar stays hidden until onContentReady, even when items were set earlier.
     */
    private boolean contentReady = false;

    private boolean animated;

    /**
     * Opens the dashboard at the URL; a dashboard already on top opens the URL instead.
     *
     * @param animated slide the dashboard in, and out again when back closes it
     * @param requestCode when not null, the dashboard is started for a result, which carries the
     *            page's close parameters in the "CloseMessage" extra
     * @param extras further extras, handed to the fragment with the URL
     */
    public static void launch(Activity host, String url, boolean animated, Integer requestCode,
            Bundle extras) {
        Intent intent = new Intent(host, DashboardActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Put after the extras, so it wins over a DASHBOARD_URL_KEY among them.
        intent.putExtra(DashboardContentFragment.DASHBOARD_URL_KEY, url);
        intent.putExtra(EXTRA_ANIMATED, animated);
        // A dashboard already on top gets onNewIntent instead of a second instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (requestCode != null) {
            host.startActivityForResult(intent, requestCode);
        } else {
            host.startActivity(intent);
        }
        if (animated) {
            // Must follow the start call to apply to that transition.
            host.overridePendingTransition(ResourceIds.getAnimId("gree_image_view_slide_in_right"),
                    ResourceIds.getAnimId("gree_image_view_slide_out_left"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIds.getLayoutId("gree_dashboard"));
        animated = getIntent().getBooleanExtra(EXTRA_ANIMATED, false);
        subNaviLayout = (LinearLayout) findViewById(ResourceIds.getIdResId("gree_dashboard_sub_navi"));

        // After recreation the fragment is restored under its tag; adding another would stack a
        // second page.
        fragment = (DashboardContentFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new DashboardContentFragment();
            // The fragment reads the URL from DASHBOARD_URL_KEY of its arguments.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(ResourceIds.getIdResId("gree_dashboard_fragment_container"), fragment,
                            FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent then returns the new intent. animated keeps the value read in onCreate.
        setIntent(intent);
        fragment.handleNewIntent(intent.getExtras());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back the fragment does not handle falls to the default, which closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && fragment.handleBackKey(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onContentReady() {
        contentReady = true;
        updateSubNaviVisibility();
    }

    @Override
    public void clearSubNavi() {
        subNaviItems = null;
        subNaviIndex = -1;
        subNaviLayout.removeAllViews();
        updateSubNaviVisibility();
    }

    @Override
    public void restoreSubNavi(int index) {
        // Indices outside the current bar, such as from an earlier bar, are ignored.
        if (index < 0 || index >= getSubNaviCount()) {
            return;
        }
        // showSubNaviItem rather than selectSubNavi, so restoring records nothing in the history.
        showSubNaviItem(index);
    }

    /**
     * @param autoClose hide the bar once an item is chosen
     */
    @Override
    public void setSubNavi(JSONObject params, boolean autoClose) {
        subNaviLayout.removeAllViews();
        // Without "items" the count is 0 and the bar is hidden.
        subNaviItems = params.optJSONArray("items");
        subNaviIndex = -1;
        subNaviAutoClose = autoClose;
        for (int i = 0; i < getSubNaviCount(); i++) {
            JSONObject item = subNaviItems.optJSONObject(i);
            TextView button = new TextView(this);
            // A non-object entry still gets a button, with no label, so button indices stay equal
            // to item indices.
            button.setText(item != null ? item.optString("label") : null);
            button.setGravity(Gravity.CENTER);
            button.setPadding(8, 16, 8, 16);
            final int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSubNavi(index);
                }
            });
            subNaviLayout.addView(button,
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            // With several items marked selected, the last wins.
            if (item != null && item.optBoolean("selected")) {
                subNaviIndex = i;
            }
        }
        // Only the highlight is set here; no view is loaded.
        updateSubNaviSelection();
        updateSubNaviVisibility();
    }

    /**
     * Closes the dashboard. A pending transition (back with no history) slides it out when it was
     * slid in.
     */
    @Override
    public void setTransitionMode(DashboardContentFragment.TransitionMode transitionMode, Object tag) {
        // finish comes first so that the override applies to the closing transition. Other modes
        // close with the default animation, and tag is not used.
        finish();
        if (transitionMode == DashboardContentFragment.TransitionMode.NORMAL_PENDING_TRANSITION
                && animated) {
            overridePendingTransition(ResourceIds.getAnimId("gree_image_view_slide_in_left"),
                    ResourceIds.getAnimId("gree_image_view_slide_out_right"));
        }
    }

    @Override
    public boolean canNavigateBack(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    @Override
    public boolean navigateBack(String tag) {
        DashboardContentFragment target =
                (DashboardContentFragment) getSupportFragmentManager().findFragmentByTag(tag);
        // The back is handed on with a null event.
        return target != null && target.handleBackKey(KeyEvent.KEYCODE_BACK, null);
    }

    @Override
    public int getSubNaviCount() {
        return subNaviItems != null ? subNaviItems.length() : 0;
    }

    /**
     * The fragment's history keeps the item being left, which back hands to restoreSubNavi.
     */
    private void selectSubNavi(int index) {
        // A tap on the item already selected does nothing.
        if (index == subNaviIndex) {
            return;
        }
        if (subNaviIndex >= 0) {
            fragment.selectSubNavi(subNaviIndex, 0);
        }
        showSubNaviItem(index);
        if (subNaviAutoClose) {
            // The bar stays hidden until clearSubNavi, setSubNavi or onContentReady updates it
            // again.
            subNaviLayout.setVisibility(View.GONE);
        }
    }

    private void showSubNaviItem(int index) {
        subNaviIndex = index;
        updateSubNaviSelection();
        JSONObject item = subNaviItems.optJSONObject(index);
        // An item without "view" only moves the highlight. Missing params load with an empty
        // object.
        if (item != null && item.has("view")) {
            JSONObject params = item.optJSONObject("params");
            fragment.loadView(item.optString("view"), params != null ? params : new JSONObject());
        }
    }

    private void updateSubNaviSelection() {
        for (int i = 0; i < subNaviLayout.getChildCount(); i++) {
            // Assumes every child is a button added by setSubNavi.
            TextView button = (TextView) subNaviLayout.getChildAt(i);
            // The selected item swaps the colours: light background, dark text.
            button.setBackgroundColor(i == subNaviIndex ? SELECTED_COLOR : UNSELECTED_COLOR);
            button.setTextColor(i == subNaviIndex ? UNSELECTED_COLOR : SELECTED_COLOR);
        }
    }

    private void updateSubNaviVisibility() {
        subNaviLayout.setVisibility(contentReady && getSubNaviCount() > 0 ? View.VISIBLE : View.GONE);
    }
}
