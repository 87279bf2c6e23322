package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.res.ResourcesCompat;

import java.util.Iterator;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.CommandInterfaceWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dashboard view shown on its own screen over the dashboard (show_modal_view). The extra
 * "params" (JSON) names the view and its parameters; the view's URL is made from the extra
 * "base_url". When the page pushes a view, or closes with a "view", the screen closes with
 * RESULT_OK and the extras "view" and "params" (JSON), which the dashboard then opens; pop_view
 * and back close it with nothing.
 */
public class ModalActivity extends Activity {

    private static final String TAG = "ModalActivity";

    private CommandInterfaceWebView webView;

    private ProgressBar loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout layout = new FrameLayout(this);
        webView = new CommandInterfaceWebView(this);
        // DOM storage gives the view's page localStorage and sessionStorage.
        webView.getSettings().setDomStorageEnabled(true);
        layout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        loadingView = new ProgressBar(this);
        loadingView.setIndeterminateDrawable(ResourcesCompat.getDrawable(getResources(),
                ResourceIds.getDrawableId("gree_spinner"), null));
        // The spinner sits centered over the web view until the page reports it is loaded or
        // ready.
        layout.addView(loadingView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        setContentView(layout);

        CommandInterface commandInterface = webView.getCommandInterface();
        String baseUrl = getIntent().getStringExtra("base_url");
        // Without "base_url" the command interface keeps its own base URL.
        if (baseUrl != null) {
            commandInterface.setBaseUrl(baseUrl);
        }
        commandInterface.addOnCommandListener(new ModalCommandListener());

        JSONObject params;
        try {
            // A malformed "params" extra falls back to an empty object, so the view still loads.
            params = new JSONObject(getIntent().getStringExtra("params"));
        } catch (JSONException e) {
            Logger.printStackTrace(TAG, e);
            params = new JSONObject();
        }
        webView.loadUrl(CommandInterface.makeViewUrl(commandInterface.getBaseUrl(), params));
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Closes with the view for the dashboard to open: the command's "view", and its "params"
     * object, or else the command's other parameters.
     */
    private void closeWithView(JSONObject params) {
        Intent intent = new Intent();
        // A "params" object is passed on as it is; otherwise every key but "view" becomes a
        // parameter, e.g. {"view":"a","id":3} gives {"id":3}.
        JSONObject viewParams = params.optJSONObject("params");
        if (viewParams == null) {
            viewParams = new JSONObject();
            try {
                for (Iterator<String> keys = params.keys(); keys.hasNext();) {
                    String key = keys.next();
                    if (!"view".equals(key)) {
                        viewParams.put(key, params.get(key));
                    }
                }
            } catch (JSONException e) {
                Logger.printStackTrace(TAG, e);
            }
        }
        intent.putExtra("view", params.optString("view"));
        intent.putExtra("params", viewParams.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    private class ModalCommandListener extends CommandInterface.OnCommandListenerAdapter {

        @Override
        public void onContentsReady(CommandInterface ci, JSONObject params) {
            // Either event hides the spinner, whichever comes first.
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onPageLoaded(CommandInterface ci, JSONObject params) {
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onPushView(CommandInterface ci, JSONObject params) {
            closeWithView(params);
        }

        @Override
        public void onClose(CommandInterface ci, JSONObject params) {
            // Without "view" the screen just finishes, which leaves RESULT_CANCELED.
            if (params.has("view")) {
                closeWithView(params);
            } else {
                finish();
            }
        }

        @Override
        public void onPopView(CommandInterface ci, JSONObject params) {
            finish();
        }
    }
}
