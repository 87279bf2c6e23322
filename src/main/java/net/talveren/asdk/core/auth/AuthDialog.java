/*
 * Shows the authorization page in a popup WebView and reports the outcome to an AuthListener. Page
 * loads are checked against AppInfo's cancel and success URL prefixes. The cancel prefix gives
 * onResult(false), closes the dialog and cancels the authorization. The success prefix gives
 * onResult(true) and closes it. All other URLs go to the parent client. Back navigates inside the
 * page history instead of closing the dialog.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;

import net.talveren.asdk.core.session.AppInfo;
import net.talveren.asdk.core.ui.WebViewPopupDialog;

public class AuthDialog extends WebViewPopupDialog {
	public static final int EVENT_OPENED = 1;
    public static final int EVENT_CLOSED = 2;
    public interface AuthListener{
    	public void onResult(boolean result);
    }
    private AuthListener listener = null;
    
    private AuthWebViewClient webViewClient;
    /**
     * The start URL handed to the parent through getEndPoint.
     */
    protected String endPoint;
    
    public AuthDialog(Context context, String startUrl, AuthListener listener) {
        super(context);
        switchDismissButton(false);
        this.endPoint = startUrl;
        this.listener = listener;
    }

    @Override
    protected void createWebViewClient() {
    	// getWebViewClient returns null until this has run, so the parent must call this first.
    	webViewClient = new AuthWebViewClient(getContext());
    }
    
    @Override
	protected int getClosedEvent() {
		return EVENT_CLOSED;
	}

	@Override
	protected String getEndPoint() {
		return endPoint;
	}

	@Override
	protected int getOpenedEvent() {
		return EVENT_OPENED;
	}

	@Override
	protected PopupDialogWebViewClient getWebViewClient() {
		return webViewClient;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: with no page history left it does nothing, so Back alone never
		// closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			WebView webView = getWebView();
			if(webView.canGoBack()){
				webView.goBack();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	class AuthWebViewClient extends PopupDialogWebViewClient{

		public AuthWebViewClient(Context context) {
			super(context);
		}

		private boolean handleCancelUrl(String url){
			if(url.startsWith(AppInfo.getCancelUrl())){
				if(listener != null){
					// cancelled
					listener.onResult(false);
				}
				dismiss();
				mAuthorizer.cancelAuthorization();
				return true;
			}
			return false;
		}

		private boolean handleSuccessUrl(String url){
			if(url.startsWith(AppInfo.getSuccessUrl())){
				if(listener != null){
					// succeeded
					listener.onResult(true);
				}
				dismiss();
				return true;
			}
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Cancel is checked first, so a URL matching both prefixes counts as a cancel.
			if(handleCancelUrl(url) || handleSuccessUrl(url)){
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		protected void onDialogClose(String url) {

		}
		
		/**
		 * Holds a declined resubmission message so that a later resubmission prompt can be
		 * answered the same way.
		 */
		private Message pendingMessage;
		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			// With a pending message, that stored dontResend is sent again and this call's
			// messages are left unused.
			if(pendingMessage != null){
				pendingMessage.sendToTarget();
				return;
			}
			// When resend is present it is sent at once and nothing stays pending; with a null
			// resend, dontResend is kept for the next prompt.
			pendingMessage = dontResend;
			if(resend != null){
				resend.sendToTarget();
				pendingMessage = null;
			}
		}
		
	}
}
