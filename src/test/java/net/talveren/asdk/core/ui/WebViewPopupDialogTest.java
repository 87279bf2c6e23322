/*
 * Robolectric test that drives one WebViewPopupDialog subclass through three ways of closing: the
 * page's close command, navigation to the application's close URL, and the dismiss button.
 * NoticeDialog supplies the end point, a web view client that records the close URL, a command
 * listener that records see_more, and the event codes. The handler collects each event's
 * message.what in order. Commands are sent through the JavascriptBridge that the shadow web view
 * holds.
 */
package net.talveren.asdk.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.talveren.asdk.R;
import net.talveren.stub.Wait;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A platform page in a popup: it opens on its end point, its page's commands reach the popup's
 * listener, and each way of closing it sends its event.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewPopupDialogTest {

    /**
     * Event codes the dialog sends to its handler as message.what. Only their order in the final
     * list is checked.
     */
    static final int OPENED = 1;
    static final int CLOSED = 2;
    static final int CANCELLED = 3;

    /**
     * A popup as the SDK's screens make them.
     */
    static class NoticeDialog extends WebViewPopupDialog {
        /**
         * Created in createWebViewClient and handed back by getWebViewClient. Its onDialogClose
         * keeps the URL for the test.
         */
        private PopupDialogWebViewClient client;
        String closeUrl;
        JSONObject seeMore;

        NoticeDialog(Context context) {
            super(context);
        }

        @Override
        protected void createWebViewClient() {
            client = new PopupDialogWebViewClient(getContext()) {
                @Override
                protected void onDialogClose(String url) {
                    closeUrl = url;
                }
            };
        }

        @Override
        protected PopupDialogWebViewClient getWebViewClient() {
            return client;
        }

        @Override
        protected OnCommandListenerAdapter getOnCommandListener() {
            // Each call returns a new listener. Only onSeeMore is overridden, and it keeps the
            // parameters the page sent.
            return new OnPopupCommandListener() {
                @Override
                public void onSeeMore(CommandInterface ci, JSONObject params) {
                    seeMore = params;
                }
            };
        }

        @Override
        protected int getOpenedEvent() {
            return OPENED;
        }

        @Override
        protected int getClosedEvent() {
            return CLOSED;
        }

        @Override
        protected int getCancelEvent() {
            return CANCELLED;
        }

        @Override
        protected String getEndPoint() {
            // Loaded when the dialog is shown, as the first assertion checks.
            return "https://games.platform.example/notice";
        }
    }

    @Test
    public void popupShowsItsPageTakesItsCommandsAndClosesWithItsEvents() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> events = new ArrayList<Integer>();
        NoticeDialog dialog = new NoticeDialog(host);
        // Collects events on the main looper, so they arrive only as that looper runs. The final
        // check therefore waits for all six.
        dialog.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                events.add(message.what);
            }
        });
        GreeWebView web = dialog.getWebView();
        // The object the page would call. send plays a command with its JSON parameters.
        CommandInterface.JavascriptBridge page = (CommandInterface.JavascriptBridge) shadowOf(web)
                .getJavascriptInterface(CommandInterface.JS_OBJECT_NAME);

        dialog.show();
        assertEquals("https://games.platform.example/notice", shadowOf(web).getLastLoadedUrl());
        // Sends see_more with offset 20 and limit 10, which should reach onSeeMore parsed.
        page.send("see_more", "{\"offset\":20,\"limit\":10}");
        Wait.until(() -> dialog.seeMore != null);
        assertEquals(20, dialog.seeMore.getInt("offset"));
        // The close command carries no parameters and closes the dialog.
        page.send("close", null);
        Wait.until(() -> !dialog.isShowing());

        // The page moves to the application's close URL.
        dialog.show();
        // The web view client takes over the close URL, returning true, records it and closes the
        // dialog.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "greeapp10001://close?result=ok"));
        assertEquals("greeapp10001://close?result=ok", dialog.closeUrl);
        assertFalse(dialog.isShowing());

        // The player closes it with the dismiss button.
        dialog.show();
        dialog.findViewById(R.id.webview_popup_dismiss).performClick();
        assertFalse(dialog.isShowing());
        Wait.until(() -> events.size() == 6);
        // Each show sends OPENED. The command close and the URL close each send CLOSED, while the
        // dismiss button sends CANCELLED.
        assertEquals(Arrays.asList(OPENED, CLOSED, OPENED, CLOSED, OPENED, CANCELLED), events);
    }
}
