package net.talveren.asdk.core.ui;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.session.ApiEndpoints;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge between a page and the SDK. The page sends a command as a name and a JSON object of
 * parameters; every registered listener gets it, and a listener answers through executeCallback.
 * <p>
 * How a page sends a command: the web view carries this object's bridge as the JavaScript object
 * {@value #JS_OBJECT_NAME} (added with addJavascriptInterface), and the page calls
 * <code>CommandInterface.send("control_sound", JSON.stringify({type: "BGM", ..., callback:
 * "onSound"}))</code>. The "callback" parameter names a function of the page;
 * executeCallback calls it with the result object.
 * <p>
 * Commands are handed to the listeners on the main thread, in the order they came; answers are
 * run in the page on the main thread too.
 */
public class CommandInterface {
    private static final String TAG = "CommandInterface";

    /**
     * The name under which the page finds the bridge.
     */
    public static final String JS_OBJECT_NAME = "CommandInterface";

    /**
     * Both the commands on their way to the listeners and the answers on their way to the page
     * wait here; PostQueueHelper.clear drops what is still waiting.
     */
    private static final Handler postQueue = new Handler(Looper.getMainLooper());

    private final WebView webView;
    /**
     * Guarded by its own lock, since listeners may be added from any thread while dispatch runs on
     * the main thread.
     */
    private final List<OnCommandListenerAdapter> listeners = new ArrayList<OnCommandListenerAdapter>();
    /**
     * Taken once, when the interface is made; only setBaseUrl changes it afterwards.
     */
    private String baseUrl = ApiEndpoints.getBaseUrl();

    public CommandInterface(WebView webView) {
        this.webView = webView;
    }

    /**
     * Handlers for the commands a page sends. Every handler does nothing here; a listener
     * overrides the ones it serves. onCommand is called first for every command and hands the
     * known names to their handlers, so a listener that overrides it for a command of its own
     * calls super.onCommand for the others.
     */
    public static class OnCommandListenerAdapter {

        /**
         * Names are matched exactly and case-sensitively. A name that is not listed reaches no
         * handler.
         */
        public void onCommand(CommandInterface ci, String command, JSONObject params) {
            if ("close".equals(command)) {
                onClose(ci, params);
            } else if ("contents_ready".equals(command)) {
                onContentsReady(ci, params);
            } else if ("delete_cookie".equals(command)) {
                onDeleteCookie(ci, params);
            } else if ("get_device_info".equals(command)) {
                onGetDeviceInfo(ci, params);
            } else if ("get_value".equals(command)) {
                onGetValue(ci, params);
            } else if ("input_failure".equals(command)) {
                onInputFailure(ci, params);
            } else if ("input_success".equals(command)) {
                onInputSuccess(ci, params);
            } else if ("invite_external_user".equals(command)) {
                onInviteExternalUser(ci, params);
            } else if ("logout".equals(command)) {
                onLogout(ci, params);
            } else if ("open_external_view".equals(command)) {
                onOpenExternalView(ci, params);
            } else if ("page_loaded".equals(command)) {
                onPageLoaded(ci, params);
            } else if ("pop_view".equals(command)) {
                onPopView(ci, params);
            } else if ("push_view".equals(command)) {
                onPushView(ci, params);
            } else if ("push_view_with_url".equals(command)) {
                onPushViewWithUrl(ci, params);
            } else if ("set_sub_navi".equals(command)) {
                onSetSubNavi(ci, params);
            } else if ("set_value".equals(command)) {
                onSetValue(ci, params);
            } else if ("show_input_trigger".equals(command)) {
                onShowInputTrigger(ci, params);
            } else if ("show_input_view".equals(command)) {
                onShowInputView(ci, params);
            } else if ("show_modal_view".equals(command)) {
                onShowModalView(ci, params);
            } else if ("show_photo_view".equals(command)) {
                onShowPhotoView(ci, params);
            } else if ("take_photo".equals(command)) {
                onTakePhoto(ci, params);
            } else if ("update_user".equals(command)) {
                onUpdateUser(ci, params);
            } else if ("confirm_deposit_order_sending".equals(command)) {
                onConfirmDepositOrderSending(ci, params);
            } else if ("need_upgrade".equals(command)) {
                onNeedUpgrade(ci, params);
            } else if ("show_deposit_product_dialog".equals(command)) {
                onShowDepositProductDialog(ci, params);
            } else if ("contact_for_deposit".equals(command)) {
                onContactForDeposit(ci, params);
            } else if ("see_more".equals(command)) {
                onSeeMore(ci, params);
            } else {
                // An unknown command is only logged; nothing answers the page.
                Logger.debug(TAG, "unknown command: " + command);
            }
        }

        public void onClose(CommandInterface ci, JSONObject params) {
        }

        public void onContentsReady(CommandInterface ci, JSONObject params) {
        }

        public void onDeleteCookie(CommandInterface ci, JSONObject params) {
        }

        public void onGetDeviceInfo(CommandInterface ci, JSONObject params) {
        }

        public void onGetValue(CommandInterface ci, JSONObject params) {
        }

        public void onInputFailure(CommandInterface ci, JSONObject params) {
        }

        public void onInputSuccess(CommandInterface ci, JSONObject params) {
        }

        public void onInviteExternalUser(CommandInterface ci, JSONObject params) {
        }

        public void onLogout(CommandInterface ci, JSONObject params) {
        }

        public void onOpenExternalView(CommandInterface ci, JSONObject params) {
        }

        public void onPageLoaded(CommandInterface ci, JSONObject params) {
        }

        public void onPopView(CommandInterface ci, JSONObject params) {
        }

        public void onPushView(CommandInterface ci, JSONObject params) {
        }

        public void onPushViewWithUrl(CommandInterface ci, JSONObject params) {
        }

        public void onSetSubNavi(CommandInterface ci, JSONObject params) {
        }

        public void onSetValue(CommandInterface ci, JSONObject params) {
        }

        public void onShowInputTrigger(CommandInterface ci, JSONObject params) {
        }

        public void onShowInputView(CommandInterface ci, JSONObject params) {
        }

        public void onShowModalView(CommandInterface ci, JSONObject params) {
        }

        public void onShowPhotoView(CommandInterface ci, JSONObject params) {
        }

        public void onTakePhoto(CommandInterface ci, JSONObject params) {
        }

        public void onUpdateUser(CommandInterface ci, JSONObject params) {
        }

        public void onConfirmDepositOrderSending(CommandInterface ci, JSONObject params) {
        }

        public void onNeedUpgrade(CommandInterface ci, JSONObject params) {
        }

        public void onShowDepositProductDialog(CommandInterface ci, JSONObject params) {
        }

        public void onContactForDeposit(CommandInterface ci, JSONObject params) {
        }

        public void onSeeMore(CommandInterface ci, JSONObject params) {
        }
    }

    /**
     * The object the page calls. Its method runs on the web view's script thread, so the command
     * is posted on to the main thread.
     */
    public class JavascriptBridge {

        /**
         * @param params a JSON object as text; null or "" stands for no parameters
         */
        @JavascriptInterface
        public void send(final String command, String params) {
            final JSONObject json;
            try {
                // Text that is not a JSON object, such as "[1]", throws here.
                json = TextUtils.isEmpty(params) ? new JSONObject() : new JSONObject(params);
            } catch (JSONException e) {
                Logger.warn(TAG, "invalid parameters for " + command + ": " + params);
                // A command with bad parameters is dropped before it is posted, so no listener
                // sees it and the page gets no answer.
                return;
            }
            // The JSON object is built on the script thread and from here on only read on the main
            // thread.
            postQueue.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(command, json);
                }
            });
        }
    }

    JavascriptBridge createBridge() {
        return new JavascriptBridge();
    }

    private void dispatch(String command, JSONObject params) {
        // The page may call send with null or undefined as the name; such a command reaches no
        // listener.
        if (command == null) {
            return;
        }
        List<OnCommandListenerAdapter> targets;
        synchronized (listeners) {
            // Copied under the lock so a listener that adds another listener inside onCommand does
            // not change the list being walked. The new listener gets commands from the next one
            // on.
            targets = new ArrayList<OnCommandListenerAdapter>(listeners);
        }
        for (OnCommandListenerAdapter listener : targets) {
            listener.onCommand(this, command, params);
        }
    }

    public void addOnCommandListener(OnCommandListenerAdapter listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Calls the page's function named callback with params. An empty name does nothing.
     */
    public void executeCallback(String callback, JSONObject params) {
        // String.valueOf turns a null params into "null", so the function is then called with
        // null.
        runInPage(callback, String.valueOf(params));
    }

    /**
     * Like executeCallback(String, JSONObject), with the parameters of the command being answered
     * as the function's second argument.
     */
    public void executeCallback(String callback, JSONObject params, JSONObject original) {
        // For example {"result":"ok"} and {"type":"BGM"} give
        // onSound({"result":"ok"},{"type":"BGM"}). A null on either side is written as null.
        runInPage(callback, params + "," + original);
    }

    private void runInPage(String callback, String arguments) {
        if (TextUtils.isEmpty(callback)) {
            return;
        }
        // The name is put in as written, so "onSound" with {"a":1} runs onSound({"a":1});.
        final String script = callback + "(" + arguments + ");";
        // Posted because WebView calls belong on the main thread, while executeCallback may be
        // called from any thread.
        postQueue.post(new Runnable() {
            @Override
            public void run() {
                // The function's return value is not read.
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Drops the commands and answers that are still waiting to be delivered.
     */
    public static void clearPendingPosts() {
        // postQueue is static, so this drops what is waiting for every CommandInterface, not only
        // this one.
        postQueue.removeCallbacksAndMessages(null);
    }

    /**
     * Opens a view of the pages under the base URL.
     */
    public void loadView(String view, JSONObject params) {
        JSONObject viewParams = new JSONObject();
        try {
            // "view" goes in first, and a "view" key in params is skipped, so the argument always
            // wins.
            viewParams.put("view", view);
            if (params != null) {
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!"view".equals(key)) {
                        viewParams.put(key, params.get(key));
                    }
                }
            }
        } catch (JSONException e) {
            // After a failed put the view still loads, with the parameters copied so far.
            Logger.printStackTrace(TAG, e);
        }
        loadUrl(makeViewUrl(baseUrl, viewParams));
    }

    public void loadUrl(String url) {
        // Like every WebView call, this must run on the main thread.
        webView.loadUrl(url);
    }

    /**
     * The view's URL: the base URL and, after "#", every parameter as name=value, "view" first.
     * For example "https://h/" and {"view":"ranking","page":2} give "https://h/#view=ranking&page=2".
     * Object and array values are written as JSON.
     */
    public static String makeViewUrl(String baseUrl, JSONObject params) {
        StringBuilder fragment = new StringBuilder();
        // Without "view" the fragment starts at the first other key; the length check below keeps
        // a leading "&" out.
        if (params.has("view")) {
            fragment.append("view=").append(Uri.encode(params.optString("view")));
        }
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if ("view".equals(key)) {
                continue;
            }
            if (fragment.length() > 0) {
                fragment.append("&");
            }
            // Uri.encode escapes "&", "=" and "#", so a value cannot split the fragment: "a b&c"
            // becomes "a%20b%26c". A JSON null value is written as "null".
            fragment.append(Uri.encode(key)).append("=").append(Uri.encode(params.opt(key).toString()));
        }
        // The "#" is always added, so empty params give the base URL followed by "#".
        return baseUrl + "#" + fragment;
    }

    /**
     * @return the URL that view URLs are made from, ApiEndpoints.getBaseUrl unless set
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public WebView getWebView() {
        return webView;
    }
}
