/*
 * Hosts a web dashboard in a fragment: it inflates a layout holding a DashboardContentView,
 * listens for commands the page sends through its CommandInterface, and answers them by
 * navigating, starting activities, editing cookies or local storage, or running page callbacks by
 * id. Page changes go through navigateTo, which checks the URL, records the page being left in a
 * history stack and clears the sub-navigation. Back presses and pop commands walk that history,
 * where an entry can hold a URL and a stack of selected sub-navigation indices. The hosting
 * activity is expected to implement FragmentCallback. Most handlers that touch views post to a
 * Handler, and results from started activities come back through onActivityResult, routed by
 * request code.
 */
package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.api.auth.Authorization;
import net.talveren.asdk.api.ui.CloseMessage;
import net.talveren.asdk.api.dialog.ErrorDialogHelper;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.analytics.Analytics;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.dashboard.view.InputWindowView;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.asdk.core.session.ConnectivityChecker;
import net.talveren.asdk.core.storage.CookieHelper;
import net.talveren.asdk.core.storage.JsonStorage;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.CommandInterfaceWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardContentFragment extends Fragment {

    /**
     * Bundle key for the page URL. openFromBundle and logInitialPageView read it from the
     * arguments or saved state, and onSaveInstanceState writes the web view's current URL under
     * it.
     */
    public static final String DASHBOARD_URL_KEY = "dashboard_url";

    private static final String LOG_TAG = "DashboardContentFragment";

    /**
     * Number of cached image slots, image0 through image4, that are moved into the callback params
     * when a text input result comes back.
     */
    private final static int MAX_IMAGE_COUNT = 5;

    /**
     * Passed to the host through setTransitionMode when the fragment leaves its page. NORMAL is
     * used on close, on a pop with no history and on relaunch; NORMAL_PENDING_TRANSITION is used
     * on a back key with no history left.
     */
    public enum TransitionMode {
        NORMAL, NORMAL_PENDING_TRANSITION
    }

    /**
     * Implemented by the hosting activity. onAttach takes it from the activity, or leaves it null
     * and logs an error; setCallback can also set it directly.
     */
    public interface FragmentCallback {
        public void onContentReady();

        public void clearSubNavi();

        /**
         * Receives an index that selectSubNavi recorded, popped back out of a history entry.
         */
        public void restoreSubNavi(int index);

        /**
         * autoClose receives resetSubNavi, the clearSubNavi flag from the most recent navigateTo.
         */
        public void setSubNavi(JSONObject params, boolean autoClose);

        public void setTransitionMode(TransitionMode transitionMode, Object tag);

        /**
         * Both back methods receive this fragment's tag, so the host can tell which fragment is
         * asking.
         */
        public boolean canNavigateBack(String tag);

        public boolean navigateBack(String tag);

        /**
         * popHistory checks this before restoring a sub-navigation index; a count of zero skips
         * the restore.
         */
        public int getSubNaviCount();
    }

    private FragmentCallback callback;
    private DashboardContentView contentView = null;
    /**
     * Receives every page command. onCreateView registers it on the content view's command
     * interface.
     */
    private CommandInterface.OnCommandListenerAdapter commandListener = new DashboardCommandListener();
    /**
     * Created with the fragment object, so posted runnables run on the looper of the thread that
     * constructed it.
     */
    private Handler handler = new Handler();
    /**
     * Params of the last onShowInputView request. They are kept until the text input result
     * returns so they can go along with the callback, and onInputSuccess clears them.
     */
    private JSONObject pendingParams = null;
    /**
     * Set by navigateTo and used once by the next setSubNavi command, which then resets it to
     * false.
     */
    private boolean resetSubNavi = false;
    private ImageLoader imageLoader = null;
    /**
     * The URL last passed to navigateTo or restored by popHistory. pushHistory falls back to it
     * for hash-navigation URLs that contain no #.
     */
    private String currentUrl = null;
    /**
     * Completed history entries; the top one is the next to undo once the pending entry is used
     * up.
     */
    private Stack<HistoryEntry> historyStack = new Stack<HistoryEntry>();
    /**
     * Entry being built for the current page. selectSubNavi adds indices to it, pushHistory fills
     * in its URL and moves it onto the stack, and popHistory uses it before popping the stack.
     */
    private HistoryEntry pendingEntry = null;
    /**
     * The input bar, head or footer, chosen by the last onShowInputTrigger. Every navigation and
     * back step hides it.
     */
    InputWindowView inputWindow = null;
    RelativeLayout rootLayout = null;
    private FragmentActivity activity;

    private AuthService authManager;

    private TaskEventDispatcher eventTracker;
    /**
     * Shared params for each dispatchEvent call. closeWithResult adds the close params under
     * results, so events dispatched later carry them.
     */
    private TreeMap<String, Object> paramsMap;

    /**
     * Sets up the services and the content view, then opens the first page. Saved state takes
     * precedence over the arguments bundle, so a restored fragment reopens the URL saved in
     * onSaveInstanceState rather than the one it was created with.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(LOG_TAG, "onCreateView");

        // Initialize resources
        activity = getActivity();
        // Both services come from DependencyInjector. onLogout uses authManager, and eventTracker
        // is used by the lifecycle event calls.
        authManager = DependencyInjector.get(AuthService.class);
        
        eventTracker = DependencyInjector.get(TaskEventDispatcher.class);
        paramsMap = new TreeMap<String, Object>();
        // All dispatchEvent calls pass 1 as the first argument. The second argument is 1 here, 2
        // in onStop and 5 in onDestroyView, and each call shares paramsMap.
        eventTracker.dispatchEvent(
                1,
                1,
                activity,
                paramsMap
        );

        // Inflated with no parent; the fragment manager attaches the returned root.
        rootLayout = (RelativeLayout) inflater.inflate(
                ResourceIds.getLayoutId("gree_dashboard_content_layout"), null
        );
        contentView = (DashboardContentView) rootLayout
                .findViewById(ResourceIds.getIdResId("gree_dashboard_content_view"));
        // The listener is registered before any page loads, so early commands such as
        // contents-ready are not missed.
        contentView.getCommandInterface().addOnCommandListener(commandListener);
        contentView.setBaseUrl(ApiEndpoints.getBaseUrl());
        contentView.getWebView().setBackgroundColor(
                ContextCompat.getColor(getContext(),
                        ResourceIds.getColorId("gree_webview_background")));
        // Back navigation from inside the content view defers to the host and passes this
        // fragment's tag. Sub-navigation is cleared and the input bar hidden before the host
        // navigates.
        contentView.setNavigationCallback(new DashboardContentView.NavigationCallback() {
            @Override
            public boolean canNavigateBack() {
                final String tag = getTag();
                return callback.canNavigateBack(tag);
            }

            @Override
            public boolean navigateBack() {
                final String tag = getTag();
                callback.clearSubNavi();
                if (null != inputWindow) {
                    inputWindow.hide();
                }
                return callback.navigateBack(tag);
            }
        });
        // Receives the image picker and camera results that onActivityResult forwards, and takes
        // photos on onTakePhoto.
        imageLoader = new ImageLoader(activity, this);

        contentView.getEventNotifier().record(contentView.getNotifierKey(), "dashboard_start");

        // With no saved state the creation arguments are used. If both are null, openFromBundle
        // falls back to the default dashboard URL because it is called with true.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        openFromBundle(savedInstanceState, true);
        logInitialPageView(savedInstanceState);

        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.debug(LOG_TAG, "onActivityCreated");
    }

    /**
     * Routes activity results by request code. Code 370 with RESULT_OK only reloads the page. The
     * other codes are compared with integer resources, and only RESULT_OK results are handled. The
     * preview codes chain into ImagePreviewActivity, which reports back later under the plain
     * get-image or capture-image code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (contentView == null) {
            return;
        }
        CommandInterface cmdInterface = contentView.getCommandInterface();
        if ((requestCode == 370) && (resultCode == Activity.RESULT_OK)) {
            contentView.reload();
            return;
        }
        // Request codes are integer resources, so they are read from the activity's resources on
        // each result.
        Resources res = activity.getResources();
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == res.getInteger(ResourceIds.getIntegerId("gree_request_code_get_image"))) {
                imageLoader.onImageSelected(cmdInterface, intent);

            } else if (requestCode == res.getInteger(ResourceIds
                    .getIntegerId("gree_request_code_capture_image"))) {
                imageLoader.onImageCaptured(cmdInterface, intent);

            } else if (requestCode == res.getInteger(ResourceIds
                    .getIntegerId("gree_request_code_get_image_with_preview"))) {
                // The picked image's URI goes to the preview screen. Its result returns with the
                // get-image code and reaches imageLoader.onImageSelected.
                Intent previewIntent = new Intent(activity, ImagePreviewActivity.class);
                previewIntent.putExtra("uri", intent.getData());
                startActivityForResult(previewIntent, getResources()
                        .getInteger(ResourceIds.getIntegerId("gree_request_code_get_image")));

            } else if (requestCode == res.getInteger(ResourceIds
                    .getIntegerId("gree_request_code_capture_image_with_preview"))) {
                Intent previewIntent = new Intent(activity, ImagePreviewActivity.class);
                // The camera returns a thumbnail bitmap in the data extra. The preview screen
                // reports back under the capture code and reaches imageLoader.onImageCaptured.
                previewIntent.putExtra("bmp", (Bitmap) intent.getExtras().get("data"));
                startActivityForResult(previewIntent, getResources()
                        .getInteger(ResourceIds.getIntegerId("gree_request_code_capture_image")));

            } else if (requestCode == res.getInteger(ResourceIds.getIntegerId("gree_request_show_modal_dialog"))
                    || requestCode == res.getInteger(ResourceIds.getIntegerId("gree_request_show_photo_view"))) {
                // A result from the photo viewer records the current page in history before
                // opening the view it asked for, so back returns here. A modal dialog result opens
                // its view without adding a history entry.
                if (requestCode == res.getInteger(ResourceIds.getIntegerId("gree_request_show_photo_view"))) {
                    pushHistory();
                }
                loadViewFromIntent(intent);
            } else if (requestCode == res.getInteger(ResourceIds.getIntegerId("gree_request_show_text_input_view"))) {
                if (intent != null) {
                    try {
                        final String callbackId = intent.getStringExtra("callbackId");
                        // Without a callback id there is no page callback to answer, so the result
                        // is dropped.
                        if (callbackId == null) {
                            return;
                        }
                        final String text = intent.getStringExtra("text");
                        if (text != null) {
                            JSONObject params = null;
                            // A params extra that is not valid JSON becomes an empty object, so
                            // the callback still runs.
                            if (intent.getStringExtra("params") != null) {
                                try {
                                    params = new JSONObject(intent.getStringExtra("params"));
                                } catch (JSONException e) {
                                    params = new JSONObject();
                                }
                            } else {
                                params = new JSONObject();
                            }

                            params.put("text", text);
                            params.put("title", intent.getStringExtra("title"));
                            // Images attached on the input screen are handed over through
                            // ImageCache under image0 to image4. Each path found is copied into
                            // params and removed from the cache, so a later result cannot send it
                            // again.
                            for (int idx = 0; idx < MAX_IMAGE_COUNT; idx++) {
                                String key = "image" + idx;
                                String path = ImageCache.get(getActivity(), key);
                                if (path != null) {
                                    params.put(key, path);
                                    ImageCache.remove(getActivity(), key);
                                }
                            }
                            intent.getStringExtra("title");

                            // pendingParams is the request saved by onShowInputView. If it is
                            // already null, for example after onInputSuccess, no callback runs,
                            // but the input is still marked finished.
                            if (pendingParams != null) {
                                cmdInterface.executeCallback(callbackId, params, pendingParams);
                            }

                            contentView.onInputFinished();
                        }
                    } catch (JSONException e) {
                        Logger.printStackTrace(LOG_TAG, e);
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Logger.debug(LOG_TAG, "onAttach");
        // callback is reset first, so re-attaching to an activity without FragmentCallback leaves
        // it null instead of pointing at the previous host.
        callback = null;
        if (!(activity instanceof FragmentCallback)) {
            Logger.error(LOG_TAG, "FragmentCallback is not implemented.");
            return;
        }
        callback = (FragmentCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(LOG_TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.debug(LOG_TAG, "onDestroy");
    }

    /**
     * Dispatches the last lifecycle event, then drops the host and activity references. Posted
     * runnables check activity or contentView and do nothing once these are null.
     */
    @Override
    public void onDestroyView() {
        Logger.debug(LOG_TAG, "onDestroyView");

        eventTracker.dispatchEvent(
                1,
                5,
                activity,
                paramsMap
        );

        callback = null;
        activity = null;
        super.onDestroyView();
        // The view is destroyed after super and set to null. The public methods below check for
        // that null before touching the view.
        if (contentView != null) {
            contentView.destroy();
            contentView = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Logger.debug(LOG_TAG, "onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.debug(LOG_TAG, "onPause");

        if (contentView != null) {
            contentView.pause();
        }
    }

    /**
     * Loads the content on resume only if the view reports it is not loaded yet, so a normal
     * resume keeps the current page.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.debug(LOG_TAG, "onResume");
        if (contentView != null) {
            contentView.resume();
            if (!contentView.isContentLoaded()) {
                contentView.loadContent();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved URL is what openFromBundle reopens when onCreateView runs with this state.
        if (contentView != null && contentView.getWebView() != null) {
            outState.putString(DASHBOARD_URL_KEY, contentView.getWebView().getUrl());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger.debug(LOG_TAG, "onStart");
    }

    /**
     * Sends "dismiss" and flushes the recorded events on every stop. This happens before
     * super.onStop.
     */
    @Override
    public void onStop() {
        if (contentView != null) {
            contentView.getEventNotifier().record(contentView.getNotifierKey(), "dismiss");
            contentView.getEventNotifier().flush(contentView.getNotifierKey());

            // Sent only while the view exists, together with the notifier flush above.
            eventTracker.dispatchEvent(
                    1,
                    2,
                    activity,
                    paramsMap
            );
        }
        super.onStop();

        Logger.debug(LOG_TAG, "onStop");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Logger.debug(LOG_TAG, "onViewCreated");
    }

    /**
     * Opens the view named in the result's view extra, with its params extra parsed as JSON. A
     * missing or invalid params extra becomes an empty object, and a null intent or a missing view
     * extra does nothing.
     */
    private void loadViewFromIntent(Intent intent) {
        if (contentView == null) {
            return;
        }
        CommandInterface cmdInterface = contentView.getCommandInterface();
        if (intent != null && intent.getStringExtra("view") != null) {
            JSONObject params = null;
            if (intent.getStringExtra("params") != null) {
                try {
                    params = new JSONObject(intent.getStringExtra("params"));
                } catch (JSONException e) {
                    params = new JSONObject();
                }
            } else {
                params = new JSONObject();
            }
            if (contentView != null) {
                contentView.openView(intent.getStringExtra("view"), params);
            } else {
                cmdInterface.loadView(intent.getStringExtra("view"), params);
            }
        }
    }

    /**
     * Handles page commands. Handlers that change views post to the handler. Others, such as
     * onGetValue, onSetValue, onShowInputView and the modal and photo views, run directly on the
     * thread that delivers the command.
     */
    private class DashboardCommandListener extends CommandInterface.OnCommandListenerAdapter {

        @Override
        public void onClose(CommandInterface cmdInterface, JSONObject params) {
            closeWithResult(cmdInterface, params);
        }

        @Override
        public void onContentsReady(CommandInterface cmdInterface, JSONObject params) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (contentView != null) {
                        contentView.hideLoadingView();
                        callback.onContentReady();
                        contentView.showContentView();
                        CommandInterfaceWebView webView = getWebView();
                        if (webView != null) {
                            try {
                                webView.requestFocus(View.FOCUS_DOWN);
                            } catch (Exception e) {
                                Logger.printStackTrace(LOG_TAG, e);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Looks up the requested key in the parametersForDeletingCookie config, a JSON array of
         * objects that each have key, domain and names. For the first matching object, each named
         * cookie on the resolved domain is blanked and the store synced. The optional page
         * callback gets result success on a match. It gets error when the config is missing, the
         * key is not found or a JSON read fails.
         */
        @Override
        public void onDeleteCookie(CommandInterface cmdInterface, JSONObject params) {
            try {
                String data = ConfigStore.get("parametersForDeletingCookie", null);
                if (data == null) {
                    Logger.error(LOG_TAG, "onDeleteCookie: ParametersForDeletingCookie configuration not found.");
                    if (params.has("callback")) {
                        String callback = params.getString("callback");
                        JSONObject result = new JSONObject();
                        result.put("result", "error");
                        cmdInterface.executeCallback(callback, result);
                    }
                    return;
                }
                JSONArray parametersForDeletingCookie = new JSONArray(data);
                int size = parametersForDeletingCookie.length();

                // A missing key throws here and ends in the error callback through the catch
                // below.
                String inputKey = params.getString("key");
                for (int idx = 0; idx < size; idx++) {
                    JSONObject obj = parametersForDeletingCookie.getJSONObject(idx);
                    String key = obj.getString("key");
                    if (inputKey.equals(key)) {
                        String domain = obj.getString("domain");
                        domain = ApiEndpoints.resolveDomain(domain);
                        JSONArray names = obj.getJSONArray("names");
                        for (int j = 0; j < names.length(); j++) {
                            String name = names.getString(j);
                            // For example, names [a, b] write a=; and b=; on the entry's domain,
                            // blanking both values. Cookies on other domains are untouched.
                            CookieHelper.setCookie(domain, name + "=;");
                        }
                        // Synced once after all the names so the changes are written out together.
                        CookieHelper.sync();

                        if (params.has("callback")) {
                            String callback = params.getString("callback");
                            JSONObject result = new JSONObject();
                            result.put("result", "success");
                            cmdInterface.executeCallback(callback, result);
                        }
                        // Returning here means later config entries with the same key are never
                        // applied.
                        return;
                    }
                }
                Logger.error(LOG_TAG, "onDeleteCookie: Target key is not exist. key:" + params.getString("key"));
                if (params.has("callback")) {
                    String callback = params.getString("callback");
                    JSONObject result = new JSONObject();
                    result.put("result", "error");
                    cmdInterface.executeCallback(callback, result);
                }
            } catch (JSONException e) {
                Logger.warn(LOG_TAG, "onDeleteCookie: error occured.");
                try {
                    if (params.has("callback")) {
                        String callback = params.getString("callback");
                        JSONObject result = new JSONObject();
                        result.put("result", "error");
                        cmdInterface.executeCallback(callback, result);
                    }
                } catch (JSONException e1) {
                    Logger.printStackTrace(LOG_TAG, e1);
                }
            }

        }

        @Override
        public void onGetDeviceInfo(CommandInterface cmdInterface, JSONObject params) {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            boolean hasLocationService = !locationManager.getAllProviders().isEmpty();

            try {
                final String callback = params.getString("callback");
                JSONObject callbackParams = new JSONObject();
                JSONObject result = new JSONObject();
                result.put("has_location_service", hasLocationService);
                callbackParams.put("result", result);
                cmdInterface.executeCallback(callback, callbackParams);
            } catch (JSONException e) {
                Logger.printStackTrace(LOG_TAG, e);
            }
        }

        @Override
        public void onGetValue(CommandInterface cmdInterface, JSONObject params) {
            String value = getWebView().getLocalStorage().getItem(params.optString("key"));
            try {
                final String callback = params.getString("callback");
                JSONObject callbackParams = new JSONObject();
                callbackParams.put("value", value);
                cmdInterface.executeCallback(callback, callbackParams);
            } catch (JSONException e) {
                Logger.printStackTrace(LOG_TAG, e);
            }
        }

        @Override
        public void onInputFailure(CommandInterface cmdInterface, JSONObject params) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (contentView != null) {
                        contentView.hideProgress();
                    }
                }
            });
            String error;
            try {
                error = params.getString("error");
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity()).setMessage(error)
                                .setPositiveButton(android.R.string.ok, null);
                builder.show();
            } catch (JSONException e) {
                Logger.printStackTrace(LOG_TAG, e);
            }

            try {
                String key = params.getJSONObject("params").getString("post_cache_key");
                // Mode 0 is Context.MODE_PRIVATE; commit writes synchronously before returning.
                SharedPreferences pref = getActivity().getSharedPreferences(key, 0);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("isFailed", true);
                editor.commit();
            } catch (JSONException e) {
                Logger.printStackTrace(LOG_TAG, e);
            }

        }

        @Override
        public void onInputSuccess(CommandInterface cmdInterface, JSONObject params) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (contentView != null) {
                        contentView.hideProgress();
                    }
                }

            });

            try {
                // getString throws when view is absent, so the catch below handles the no-view
                // case.
                String view = params.getString("view");
                if (view != null) {
                    if (contentView != null) {
                        contentView.openView(params.getString("view"), params);
                    } else {
                        cmdInterface.loadView(params.getString("view"), params);
                    }
                }
            } catch (JSONException e) {
                Logger.printStackTrace(LOG_TAG, e);
            }

            pendingParams = null;

            try {
                String key = params.getString("post_cache_key");
                SharedPreferences pref = getActivity().getSharedPreferences(key, 0);
                SharedPreferences.Editor editor = pref.edit();
                editor.clear();
                editor.commit();
            } catch (JSONException e) {
                Logger.printStackTrace(LOG_TAG, e);
            }
        }

        @Override
        public void onInviteExternalUser(CommandInterface cmdInterface, final JSONObject params) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Logger.debug("GDB", params.toString());
                    if (params.has("URL")) {
                        try {
                            String url = params.getString("URL");
                            if (!isAllowedUrl(url)) {
                                Logger.error(LOG_TAG, "invalid url : " + url);
                                return;
                            }
                            if (contentView != null) {
                                contentView.loadUrl(url);
                            } else {
                                cmdInterface.loadUrl(url);
                            }
                        } catch (Exception e) {
                            Logger.printStackTrace(LOG_TAG, e);
                        }
                    }
                }

            });
        }

        /**
         * Starts the restart intent from ConnectivityChecker and asks the host for a normal
         * transition.
         */
        private void relaunchApp() {
            Intent intent = ConnectivityChecker.getRestartIntent(activity.getApplicationContext());
            startActivity(intent);
            if (callback instanceof FragmentCallback) {
                callback.setTransitionMode(TransitionMode.NORMAL, null);
            }
        }

        @Override
        public void onLogout(CommandInterface cmdInterface, JSONObject params) {
            final Authorization.AuthorizeFlowListener flowListener = new Authorization.AuthorizeFlowListener() {

                @Override
                public void onStart() {
                    View dummyView = activity.findViewById(ResourceIds.getIdResId("gree_u_dummy_view"));
                    if (dummyView instanceof View) {
                        dummyView.setVisibility(View.VISIBLE);
                    }
                    JsonStorage storage = DependencyInjector.get(JsonStorage.class);
                    // Dropping and then creating leaves an empty table for the next session.
                    storage.dropTable();
                    storage.createTable();
                }

                @Override
                public void onSkip() {
                }

                @Override
                public void onComplete() {
                }
            };
            final Authorization.AuthorizationListener authListener = new Authorization.AuthorizationListener() {

                @Override
                public void onAuthorized() {
                    relaunchApp();
                }

                @Override
                public void onCancel() {
                    relaunchApp();
                }

                @Override
                public void onDenied() {
                    relaunchApp();
                }

                @Override
                public void onError() {
                    relaunchApp();
                }
            };

            authManager.setupAuthorization(activity, flowListener, authListener, null);
        }

        @Override
        public void onOpenExternalView(CommandInterface cmdInterface, JSONObject params) {
            try {
                String url = params.getString("url");
                Intent intent = new Intent(activity, SubBrowserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("url", url);
                startActivity(intent);
            } catch (JSONException e) {
                Logger.printStackTrace(LOG_TAG, e);
            }
        }

        @Override
        public void onPageLoaded(CommandInterface cmdInterface, JSONObject params) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (contentView != null) {
                        contentView.hideLoadingView();
                        callback.onContentReady();
                        contentView.showContentView();
                        contentView.getWebView().requestFocus(View.FOCUS_DOWN);
                    }
                }

            });
        }

        @Override
        public void onPopView(CommandInterface cmdInterface, JSONObject params) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (contentView != null) {
                        if (ErrorDialogHelper.shouldShowError(contentView.getContext())) {
                            new ErrorDialogHelper(contentView.getContext()).show();
                        } else {
                            contentView.getEventNotifier().record(contentView.getNotifierKey(), "start_pop_view");
                            if (hasHistory()) {
                                popHistory();
                            } else {
                                logCurrentPage();
                                if (callback instanceof FragmentCallback) {
                                    callback.setTransitionMode(TransitionMode.NORMAL, null);
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onPushView(CommandInterface cmdInterface, final JSONObject params) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (contentView != null) {
                        if (ErrorDialogHelper.shouldShowError(contentView.getContext())) {
                            new ErrorDialogHelper(contentView.getContext()).show();
                        } else {
                            contentView.getEventNotifier().record(contentView.getNotifierKey(), "start_push_view");
                            navigateTo(
                                    CommandInterface.makeViewUrl(cmdInterface.getBaseUrl(), params), false);
                        }
                    }
                }

            });
        }

        @Override
        public void onPushViewWithUrl(CommandInterface commandInterface, final JSONObject params) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (contentView != null) {
                        if (ErrorDialogHelper.shouldShowError(contentView.getContext())) {
                            new ErrorDialogHelper(contentView.getContext()).show();
                        } else {
                            contentView.getEventNotifier().record(contentView.getNotifierKey(), "start_push_view");
                            String url = params.optString("url");
                            // An empty or missing url is ignored, even though the push event was
                            // already recorded above.
                            if (url.length() == 0) {
                                return;
                            }
                            navigateTo(url, false);
                        }
                    }
                }

            });
        }

        @Override
        public void onSetSubNavi(CommandInterface cmdInterface, JSONObject params) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (contentView != null) {
                        // Passes the flag set by the last navigateTo and then resets it, so only
                        // the first sub-navigation after a navigation receives true.
                        callback.setSubNavi(params, resetSubNavi);
                        resetSubNavi = false;
                    }
                }

            });
        }

        @Override
        public void onSetValue(CommandInterface cmdInterface, JSONObject params) {
            // A missing key or value is stored as the empty string through optString.
            getWebView().getLocalStorage().setItem(params.optString("key"), params.optString("value"));
        }

        @Override
        public void onShowInputTrigger(CommandInterface cmdInterface, final JSONObject params) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (rootLayout != null) {
                        try {
                            String type = params.getString("type");
                            String callback = params.getString("callback");
                            String position = params.optString("position");
                            boolean enable = params.optBoolean("enable");
                            boolean showPhotoIcon = params.optBoolean("showPhotoIcon");
                            boolean showSpotIcon = params.optBoolean("showSpotIcon");
                            String placeholder = params.optString("placeholder");
                            String profileImageUrl = params.optString("profileImageUrl");

                            InputWindowView footer =
                                    (InputWindowView) rootLayout.findViewById(ResourceIds
                                            .getIdResId("gree_dashboard_input_window_foot"));
                            InputWindowView head =
                                    (InputWindowView) rootLayout.findViewById(ResourceIds
                                            .getIdResId("gree_dashboard_input_window_head"));
                            footer.setVisibility(View.GONE);
                            head.setVisibility(View.GONE);
                            // Any value other than footer, including a missing one, selects the
                            // head bar.
                            if (!TextUtils.isEmpty(position) && "footer".equals(position)) {
                                inputWindow = footer;
                            } else {
                                inputWindow = head;
                            }

                            inputWindow.withType(type)
                            .withCallback(callback)
                                    .withEnabled(enable)
                                    .withPhotoIcon(showPhotoIcon)
                                    .withSpotIcon(showSpotIcon)
                                    .withPlaceholder(placeholder)
                                    .withProfileImageUrl(profileImageUrl);
                            if (inputWindow.hasContent()) {
                                inputWindow.clear();
                            }
                            inputWindow.show();

                            inputWindow
                                    .setOnInputListener(new InputWindowView.OnInputListener() {
                                        @Override
                                        public void onInput(String callbackId,
                                                boolean willShowTextInputView) {
                                            if (willShowTextInputView) {
                                                try {
                                                    cmdInterface.executeCallback(callbackId, (new JSONObject())
                                                            .put("callbackType", "input"));
                                                } catch (JSONException e) {
                                                    Logger.printStackTrace(LOG_TAG, e);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onProfile(String callbackId) {
                                            try {
                                                cmdInterface.executeCallback(callbackId, (new JSONObject())
                                                        .put("callbackType", "profile"));
                                            } catch (JSONException e) {
                                                Logger.printStackTrace(LOG_TAG, e);
                                            }
                                        }
                                    });
                        } catch (JSONException e) {
                            Logger.printStackTrace(LOG_TAG, e);
                        }

                    }
                }
            });
        }

        @Override
        public void onShowInputView(CommandInterface cmdInterface, final JSONObject params) {
            Logger.debug("params", params.toString());

            Intent intent = null;
            try {
                if (params.getString("type").equals("form")) {
                    intent = new Intent(activity, PostingMultipleActivity.class);
                } else {
                    intent = new Intent(activity, PostingActivity.class);
                }
            } catch (JSONException e1) {
                intent = new Intent(activity, PostingActivity.class);
                Logger.printStackTrace(LOG_TAG, e1);
            }
            try {
                intent.putExtra("callback", params.getString("callback"));
            } catch (JSONException e) {
            }
            try {
                intent.putExtra("title", params.getString("title"));
            } catch (JSONException e) {
            }
            try {
                intent.putExtra("placeholder", params.getString("placeholder"));
            } catch (JSONException e) {
            }

            try {
                intent.putExtra("button", params.getString("button"));
            } catch (JSONException e) {
            }
            try {
                intent.putExtra("titlelabel", params.getString("titlelabel"));
            } catch (JSONException e) {
            }
            try {
                intent.putExtra("titlevalue", params.getString("titlevalue"));
            } catch (JSONException e) {
            }
            try {
                intent.putExtra("titleplaceholder", params.getString("titleplaceholder"));
            } catch (JSONException e) {
            }
            try {
                intent.putExtra("singleline", params.getBoolean("singleline"));
            } catch (JSONException e) {
            }
            try {
                intent.putExtra("useEmoji", params.getBoolean("useEmoji"));
            } catch (JSONException e) {
            }
            try {
                intent.putExtra("usePhoto", params.getBoolean("usePhoto"));
            } catch (JSONException e) {
            }
            try {
                intent.putExtra("photoCount", params.getInt("photoCount"));
            } catch (JSONException e) {
            }
            try {
                intent.putExtra("limit", params.getInt("limit"));
            } catch (JSONException e) {
            }
            try {
                intent.putExtra("value", params.getString("value"));
            } catch (JSONException e) {
            }
            try {
                intent.putExtra("image", params.getString("image"));
            } catch (JSONException e) {
            }
            try {
                intent.putExtra("titleRequired", params.getBoolean("titleRequired"));
            } catch (JSONException e) {
            }
            try {
                intent.putExtra("textRequired", params.getBoolean("textRequired"));
            } catch (JSONException e) {
            }
            try {
                intent.putExtra("photoRequired", params.getBoolean("photoRequired"));
            } catch (JSONException e) {
            }
            // Copies image0 through image5 when present.
            for (int i = 0; i <= 5; i++) {
                String imageName = "image" + i;
                try {
                    intent.putExtra(imageName, params.getString(imageName));
                } catch (JSONException e) {
                }
            }

            try {
                intent.putExtra("useSpot", params.getBoolean("useSpot"));
            } catch (JSONException e) {
            }
            try {
                intent.putExtra("spotView", params.getString("spotView"));
            } catch (JSONException e) {
            }


            // Saved before the screen starts so onActivityResult can pass it back along with the
            // callback.
            pendingParams = params;
            startActivityForResult(intent, getResources().getInteger(ResourceIds
                    .getIntegerId("gree_request_show_text_input_view")));
        }

        @Override
        public void onShowModalView(CommandInterface cmdInterface, final JSONObject params) {
            Intent intent = new Intent(activity, ModalActivity.class);
            intent.putExtra("params", params.toString());
            intent.putExtra("base_url", ApiEndpoints.getBaseUrl());
            startActivityForResult(intent, getResources().getInteger(ResourceIds
                    .getIntegerId("gree_request_show_modal_dialog")));
        }

        @Override
        public void onShowPhotoView(CommandInterface cmdInterface, final JSONObject params) {
            Intent intent = new Intent(activity, ImageViewActivity.class);
            intent.putExtra("params", params.toString());
            startActivityForResult(intent, getResources().getInteger(ResourceIds
                    .getIntegerId("gree_request_show_photo_view")));
        }

        @Override
        public void onTakePhoto(final CommandInterface cmdInterface, final JSONObject obj) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Posted so the photo request starts on the handler's thread; the result
                    // arrives later through onActivityResult.
                    imageLoader.takePhoto(cmdInterface, obj);
                }
            });
        }

        @Override
        public void onUpdateUser(final CommandInterface cmdInterface, final JSONObject request) {
            Core.getInstance().updateLocalUser(new GreeUser.GreeUserListener() {

                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headers,
                        String response) {
                    try {
                        if (request.has("callback")) {
                            String callback = request.getString("callback");
                            JSONObject result = new JSONObject();
                            result.put("result", "error");
                            cmdInterface.executeCallback(callback, result);
                        }
                    } catch (JSONException e) {
                        Logger.printStackTrace(LOG_TAG, e);
                    }
                }

                @Override
                public void onSuccess(int statusCode, int totalResults, GreeUser[] entry) {
                    try {
                        if (request.has("callback")) {
                            String callback = request.getString("callback");
                            JSONObject result = new JSONObject();
                            result.put("result", "success");
                            cmdInterface.executeCallback(callback, result);
                        }
                    } catch (JSONException e) {
                        Logger.printStackTrace(LOG_TAG, e);
                    }
                }

            });
        }

    }

    public void reload() {
        if (contentView == null) {
            return;
        }
        contentView.reload();
    }

    /**
     * Accepts only URLs whose scheme starts with http and that ApiEndpoints.isTrustedUrl accepts.
     * For example, a javascript: URL fails the scheme test, and a relative path has no scheme and
     * fails before that.
     */
    private boolean isAllowedUrl(String url) {
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }

        final String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            return false;
        }

        if (!scheme.startsWith("http") && !scheme.startsWith("https")) {
            return false;
        }

        if (!ApiEndpoints.isTrustedUrl(url)) {
            return false;
        }

        return true;
    }

    // The first navigation has no previous page to remember.
    private boolean skipHistoryPush = true;

    /**
     * Records the page being left. The first call only clears skipHistoryPush, so the initial page
     * load leaves the stack empty. The URL comes from the web view. For hash-navigation URLs, the
     * part after # becomes a query on the base URL, so the base URL with #view=top gives
     * base?view=top; with no #, currentUrl is used. The pending entry, with any sub-navigation
     * indices, is then pushed and cleared.
     */
    private void pushHistory() {
        if (skipHistoryPush) {
            skipHistoryPush = false;
            return;
        }
        if (pendingEntry == null) {
            pendingEntry = new HistoryEntry();
        }
        String url = contentView.getCommandInterface().getWebView().getUrl();
        if (ApiEndpoints.usesHashNavigation(url)) {
            int i = url.indexOf("#");
            if (i != -1) {
                String param = url.substring(i + 1);
                url = contentView.getCommandInterface().getBaseUrl() + "?" + param;
            } else {
                url = currentUrl;
            }
        }
        pendingEntry.url = url;
        historyStack.push(pendingEntry);
        pendingEntry = null;
    }

    /**
     * True when the pending entry still has a URL or sub-navigation indices to undo, or the stack
     * is not empty.
     */
    private boolean hasHistory() {
        if (pendingEntry != null && (pendingEntry.url != null || !pendingEntry.subNaviIndices.empty())) {
            return true;
        } else if (!historyStack.empty()) {
            return true;
        }
        return false;
    }

    /**
     * Undoes one step, using the pending entry before the stack. A URL is loaded first and then
     * cleared, and later calls pop its indices newest first, each given to the host if it has
     * sub-navigation items. The entry is dropped once both parts are used up. For example, an
     * entry with URL U and indices [0, 2] loads U, then restores 2, then restores 0.
     */
    private void popHistory() {
        if (contentView == null) {
            return;
        }
        if (pendingEntry == null) {
            // Both callers check hasHistory first, so an entry is available here when the pending
            // one is null.
            pendingEntry = historyStack.pop();
        }

        if (pendingEntry.url != null) {
            contentView.loadUrl(pendingEntry.url);
            callback.clearSubNavi();
            if (null != inputWindow) {
                inputWindow.hide();
            }
            currentUrl = pendingEntry.url;
            pendingEntry.url = null;
            if (pendingEntry.subNaviIndices.empty()) {
                pendingEntry = null;
            }
        } else if (callback.getSubNaviCount() > 0 && !pendingEntry.subNaviIndices.isEmpty()) {
            int index = pendingEntry.subNaviIndices.pop();
            if (pendingEntry.subNaviIndices.empty()) {
                pendingEntry = null;
            }
            callback.restoreSubNavi(index);
        }
    }

    /**
     * Records a sub-navigation choice on the pending entry. Repeating the index already on top
     * adds nothing, so selecting 1, 1, 2 stores [1, 2]. Back steps later hand these indices to the
     * host in reverse order.
     */
    public void selectSubNavi(int index, int modal) {
        if (contentView == null) {
            return;
        }
        int topIndex = -1;
        if (pendingEntry != null && !pendingEntry.subNaviIndices.empty()) {
            topIndex = pendingEntry.subNaviIndices.peek();
        }
        if (topIndex != index) {
            if (pendingEntry == null) {
                pendingEntry = new HistoryEntry();
            }
            pendingEntry.subNaviIndices.push(index);

            contentView.getEventNotifier().record(contentView.getNotifierKey(), "select_subnavi");
        }
    }

    /**
     * The URL last requested through navigateTo or popHistory, which is not necessarily what the
     * web view shows after in-page navigation.
     */
    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * A bundle without a dashboard URL is ignored here, unlike at creation. With a URL, the
     * fragment navigates and records the current page in history.
     */
    public void handleNewIntent(Bundle intent) {
        openFromBundle(intent, false);
        Logger.debug(LOG_TAG, "onNewIntent");
    }

    /**
     * clearHistory decides only whether a missing URL falls back to the default dashboard page
     * (true) or makes the call do nothing (false). The fallback page depends on Core.isGreeApp().
     */
    private void openFromBundle(Bundle bundle, boolean clearHistory) {
        String url = null;
        if (bundle != null) {
            url = bundle.getString(DASHBOARD_URL_KEY);
        }
        if (url == null) {
            if (!clearHistory) {
                return;
            }
            if (Core.isGreeApp()) {
                url = ApiEndpoints.getGreeAppDashboardUrl();
            } else {
                url = ApiEndpoints.getDashboardUrl();
            }
        }
        navigateTo(url, false);
    }

    /**
     * Tracks a page view for the starting URL, chosen the same way as in openFromBundle. It reads
     * the bundle itself, so a URL that navigateTo later replaces is still logged as given.
     */
    private void logInitialPageView(Bundle bundle) {
        String url = null;
        if (bundle != null) {
            url = bundle.getString(DASHBOARD_URL_KEY);
        }
        if (url == null) {
            if (Core.isGreeApp()) {
                url = ApiEndpoints.getGreeAppDashboardUrl();
            } else {
                url = ApiEndpoints.getDashboardUrl();
            }
        }

        Analytics.track("pg", url,
                "game", null);
    }

    /**
     * Logs the web view's URL without its query, so a URL ending in /p?x=1 is logged up to /p.
     * Nothing is logged when there is no web view or no URL.
     */
    private void logCurrentPage() {
        CommandInterfaceWebView webView = getWebView();
        String url = null;
        if (webView != null) {
            url = webView.getUrl();
        }
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }
            Analytics.track("pg", "game", url, null);
        }
    }

    public void sendEvent(String name) {
        if (contentView == null) {
            return;
        }
        contentView.getEventNotifier().record(contentView.getNotifierKey(), name);
    }

    /**
     * Loads through the content view directly, so no history entry is recorded and sub-navigation
     * is left as it is.
     */
    public void loadView(String view, JSONObject params) {
        if (contentView != null) {
            contentView.loadView(view, params);
        }
    }

    /**
     * Main navigation path. A URL that fails isAllowedUrl, including an empty one, is replaced by
     * the default dashboard URL rather than refused. The flag is stored for the next setSubNavi,
     * history is pushed, the URL is loaded, sub-navigation is cleared, the input bar is hidden and
     * currentUrl is updated.
     */
    public void navigateTo(String url, boolean clearSubNavi) {
        if (contentView == null) {
            Logger.error(LOG_TAG, "content view is null");
            return;
        }

        if (!isAllowedUrl(url)) {
            if (TextUtils.isEmpty(url)) {
                Logger.error(LOG_TAG, "invalid url : null");
            } else {
                Logger.error(LOG_TAG, "invalid url : " + url);
            }
            if (Core.isGreeApp()) {
                url = ApiEndpoints.getGreeAppDashboardUrl();
            } else {
                url = ApiEndpoints.getDashboardUrl();
            }
            Logger.error(LOG_TAG, "open with " + url);
        }


        resetSubNavi = clearSubNavi;
        // Runs before loadUrl so that pushHistory reads the old page's URL from the web view.
        pushHistory();
        contentView.loadUrl(url);
        callback.clearSubNavi();
        callback.clearSubNavi();
        if (null != inputWindow) {
            inputWindow.hide();
        }
        currentUrl = url;
    }

    /**
     * Overrides the host found in onAttach; onAttach and onDestroyView reset it later.
     */
    public void setCallback(FragmentCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs on the handler's thread. The activity result is set before the page callback runs, so
     * the caller gets the CloseMessage JSON even if reading "callback" throws afterward. Once the
     * view is destroyed there is no activity left to close, and nothing is done.
     */
    public void closeWithResult(final CommandInterface cmdInterface, final JSONObject params) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (activity == null) {
                    return;
                }
                try {
                    CloseMessage message = new CloseMessage();
                    String json = params.toString();
                    message.setJson(json);
                    Intent intent = new Intent();
                    intent.putExtra("CloseMessage", message);
                    activity.setResult(Activity.RESULT_OK, intent);

                    logCurrentPage();

                    if (null != params) {
                        // Stored in the shared event params, so the stop and destroy events
                        // dispatched afterward include the close params.
                        paramsMap.put("results", params);
                    }

                    if (callback instanceof FragmentCallback) {
                        callback.setTransitionMode(
                                TransitionMode.NORMAL, null);
                    }
                    final String callback = params.getString("callback");
                    JSONObject callbackParams = new JSONObject();
                    cmdInterface.executeCallback(callback, callbackParams);
                } catch (JSONException e) {
                    Logger.printStackTrace(LOG_TAG, e);
                }
            }

        });
    }

    /**
     * Consumes the back key whenever the view exists and returns false only once it is gone. With
     * history, one step is undone. Without history, the host is asked for a pending-transition
     * mode, and the key is still reported as handled.
     */
    public boolean handleBackKey(int keyCode, KeyEvent event) {
        if (contentView == null) {
            return false;
        }

        if (hasHistory()) {
            popHistory();
            return true;
        } else if (callback instanceof FragmentCallback) {
            callback.setTransitionMode(TransitionMode.NORMAL_PENDING_TRANSITION, null);
        }
        return true;
    }

    public void hideProgress() {
        if (contentView == null) {
            return;
        }
        contentView.hideProgress();
    }

    /**
     * Returns null after onDestroyView; callers such as logCurrentPage check for that.
     */
    protected CommandInterfaceWebView getWebView() {
        return contentView != null ? contentView.getWebView() : null;
    }

    /**
     * Returns null once the view has been destroyed.
     */
    public CommandInterface getCommandInterface() {
        if (contentView == null) {
            return null;
        }
        return contentView.getCommandInterface();
    }

    /**
     * One group of back steps: the URL of a page that was left, plus the sub-navigation indices
     * selected while on it. popHistory undoes the URL first, then the indices newest first.
     */
    private class HistoryEntry {

        Stack<Integer> subNaviIndices = new Stack<Integer>();

        String url;
    }
}
