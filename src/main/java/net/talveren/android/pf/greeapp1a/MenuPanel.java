/*
 * Shows a web-view menu built from a raw HTML template, turns chosen URLs into app actions, and
 * turns QR codes read from camera frames into URLs. loadMenu fills the template's placeholders and
 * loads the page, while handleUrl dispatches a URL to the activity, either directly or after the
 * QR confirm dialog. The dialog helpers store their text in shared fields and post the dialog to
 * mainHandler, where the confirm dialog's positive button feeds the message back into handleUrl.
 * menuLoaded, set by loadMenu, decides whether Back closes the menu. onCreateView must run before
 * the other view methods, which use the webView it finds.
 */
package net.talveren.android.pf.greeapp1a;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.regex.Matcher;

import net.talveren.asdk.core.deposit.UncommittedOrderChecker;

import qrcode.QrDecoder;
import qrcode.QrDetector;

public class MenuPanel extends ViewController {
	private Button cancelButton;
	private WebView webView;
    /**
     * Static, so it is shared by every MenuPanel; loadMenu reassigns it on each call.
     */
    private static volatile PreferenceStore sharedSettings;

    /**
     * Handles share-dialog events: what 1 means opened, 2 means closed with an optional result in
     * obj; any other code returns before the toast.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Toast t;
	        switch(msg.what) {
	        case 1:
	    		t = Toast.makeText(activity, "Share Dialog opened.", Toast.LENGTH_SHORT);
	            break;
	        case 2:
	        	// A non-null result is shown through its toString.
	        	if(msg.obj != null){
	        		t = Toast.makeText(activity, "Share Dialog closed. result:[" + msg.obj.toString() + "]", Toast.LENGTH_SHORT);
	        	}else{
	        		t = Toast.makeText(activity, "Share Dialog closed. result:[Nothing]", Toast.LENGTH_SHORT);
	        	}
	            break;
	        default:
	            // Returning here rather than breaking skips show, since t has no value for other
	            // codes.
	            return;
	        }
			t.show();
        }
    };	
	
	public MenuPanel(LauncherActivity activity) {
		super(activity);
	}
	
	static final int ACTION_CODE = 99;
	
	/**
	 * Only code 0 does anything, switching to page 1; any other code falls through the switch and
	 * is ignored.
	 */
	private void handleAction(int actionCode) {
		switch (actionCode) {
		case 0:
			activity.showPage(1);
			break;
		}
	}

	private void showConfirmDialog(String title, String message) {
		this.dialogTitle = title;
		this.dialogMessage = message;

		// The thread only posts to mainHandler, so the builder runs on mainHandler's looper
		// thread, and it reads dialogTitle and dialogMessage when it runs rather than when it was
		// posted.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				mainHandler.post(new Runnable() {
			        public void run() {
			        	try {
							new AlertDialog.Builder(activity)
							.setTitle(dialogTitle)
							.setMessage(dialogMessage)
							.setCancelable(false)
							.setNegativeButton("\u30ad\u30e3\u30f3\u30bb\u30eb", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									activity.showPage(0);
								}
							})
							.setPositiveButton("\u958b\u304f", new DialogInterface.OnClickListener() {
								// The positive button passes the shown message, such as a decoded
								// QR text, to handleUrl.
								public void onClick(DialogInterface dialog, int which) {
									handleUrl(dialogMessage);
								}
							})
							.show();
			        	} catch (final Exception ex) {
			        		
			        	}
			        }
			    });
			}
		});
		thread.start();
	}
	
	private void showAlertDialog(String title, String message) {
		this.dialogTitle = title;
		this.dialogMessage = message;

		Thread thread = new Thread(new Runnable() {
			public void run() {
				mainHandler.post(new Runnable() {
			        public void run() {
			        	try {
							new AlertDialog.Builder(activity)
							.setTitle(dialogTitle)
							.setMessage(dialogMessage)
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Unlike showMessageDialog, closing this alert also sends the
									// activity back to page 0.
									activity.showPage(0);
								}
							})
							.show();
			        	} catch (final Exception ex) {
			        		
			        	}
			        }
			    });
			}
		});
		thread.start();
	}
	
	private void showMessageDialog(String title, String message) {
		this.dialogTitle = title;
		this.dialogMessage = message;

		Thread thread = new Thread(new Runnable() {
			public void run() {
				mainHandler.post(new Runnable() {
			        public void run() {
			        	try {
							// A null listener means OK only dismisses the dialog, with no page
							// change.
							new AlertDialog.Builder(activity)
							.setTitle(dialogTitle)
							.setMessage(dialogMessage)
							.setCancelable(false)
							.setPositiveButton("OK", null)
							.show();
			        	} catch (final Exception ex) {
			        		
			        	}
			        }
			    });
			}
		});
		thread.start();
	}
		
	/**
	 * FEATURE_CAMERA reports a back-facing camera, so a device with only a front camera gets false
	 * here.
	 */
	private boolean hasCamera() {
		return activity.getPackageManager().
			    hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	private String currentUrl;
	private String dialogTitle;
	private String dialogMessage;
	/**
	 * True when the latest loadMenu call got menu HTML, which also adds the top button.
	 */
	private boolean hasCustomMenu = false;
	public boolean menuLoaded = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreateView() {
		// The layout must contain views with ids menu_cancel and menu_webview, since both are used
		// right away.
		LinearLayout layout = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.menu, null);

		cancelButton = (Button) layout.findViewById(R.id.menu_cancel);
		cancelButton.setOnClickListener(this);
		
		webView = (WebView)layout.findViewById(R.id.menu_webview);
		activity.setProgressBarIndeterminateVisibility(true);

		webView.setWebViewClient(new PageLoadViewClient(this, webView));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollbarOverlay(true);
		// An empty page gives the view a document before loadMenu supplies the real one.
		webView.loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "UTF-8", null);
		webView.setSoundEffectsEnabled(false);
		
		//キャッシュの設定
		WebSettings settings = webView.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
		// With LOAD_NO_CACHE, loads made from the menu page skip the cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		view = layout;
		// A new view starts with no menu loading, so Back closes it right away.
		menuLoaded = false;
	}
	
	public void loadMenu(String menuHtml)
	{
		// The store is fetched again on every call and kept in a static field; baseUri and
		// menuHtml are quoted as replacements, so a '$' or '\' in them is copied as it is.
		sharedSettings = PreferenceStore.getInstance(activity);
		String baseUri = sharedSettings.getString("app_uri");
		String result;

		//ロードチェック
		if (currentUrl != null) {
			if(menuHtml != null && menuHtml.equals(currentUrl)) {
			    return;
			}
		}

		String menuHeader = "";
		try {
			// If the template can't be read, the error is dropped and menuHeader stays empty, so
			// the menu loads as a blank page.
			menuHeader = AppUtils.readRawResource(activity, R.raw.menu, "menu.html");
		} catch (Exception e) {
		}
		
		// Each placeholder is a regex with its braces and $ escaped; for example {$scheme} in the
		// template becomes dracolleapp, the prefix that handleUrl checks.
		result = menuHeader.replaceAll("\\{\\$coin_name\\}", "GREE\u30b3\u30a4\u30f3");
		result = result.replaceAll("\\{\\$base_uri\\}", Matcher.quoteReplacement(baseUri));
		result = result.replaceAll("\\{\\$scheme\\}", "dracolleapp");
	    // Each call decides anew: a later call with null gives the plain menu again.
	    hasCustomMenu = menuHtml != null;
	    
	    if(!hasCustomMenu) {
			result = result.replaceAll("\\{\\$menu_html\\}", "");
			result = result.replaceAll("\\{\\$top_button\\}", "");
	    } else {
	    	result = result.replaceAll("\\{\\$menu_html\\}", Matcher.quoteReplacement(menuHtml));
	    	// The link is baseUri with top.php appended directly, so a baseUri of abc/ gives href
	    	// abc/top.php.
	    	String topButton = "<div class='menu'><a href='"
	    			+ baseUri + "top.php' class='appbutton' style='color:#ffffff; background-color:#339999; width:200px; margin:12px 0px 0px 0px;'>"
	    			+ "\u30c8\u30c3\u30d7\u30da\u30fc\u30b8"
	    			+ "</a></div>";
	    	result = result.replaceAll("\\{\\$top_button\\}", Matcher.quoteReplacement(topButton));
	    }
		// Set before loading and cleared when the page finishes or fails, so onBackPressed leaves
		// the menu open only while its content loads.
		menuLoaded = true;
    	
		webView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
		webView.setVisibility(View.VISIBLE);
	}
	
	void setTouchBlocked(boolean value) {
		if (value) {
			webView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		} else {
			webView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}

	}
	
	/**
	 * Looks for a QR code in a camera frame. When one is decoded, the confirm dialog offers to open
	 * its text and true is returned, which stops the camera; a frame without one returns false.
	 * The detector recycles the bitmap when it finds a code.
	 */
	public boolean findQrCode(Bitmap bitmap, boolean isStart) {
		try {
			// A new detector and decoder are created for each frame, so no state carries over
			// between frames.
			QrDetector detector = new QrDetector(activity);
			if (!detector.detect(bitmap)) {
				return false;
			}
			QrDecoder decoder = new QrDecoder();
			if (!decoder.decode(detector.getBits())) {
				return false;
			}
			showConfirmDialog("QR\u30b3\u30fc\u30c9", decoder.getText());
			return true;
		} catch (Exception e) {
			// A frame the decoder cannot read counts as a frame without a code.
			AppUtils.log("MenuPanel:findQrCode:" + e);
			return false;
		}
    }
	
	/**
	 * Nothing to do on show; the view is made visible in onStart and loadMenu.
	 */
	@Override
	public void onShow() {		
	}
	
	void handleUrl(String url) {
		// handleBackKey runs for every URL, even one that matches no branch below and so triggers
		// nothing else.
		activity.handleBackKey();
		if (url.startsWith("https://")) {
			activity.finishWithUrl(url);
		} else if (url.startsWith("dracolleapp")) {
			if (url.endsWith("qrreader")) {
				if (hasCamera()) {
					activity.showPage(1);							
				} else {
					showAlertDialog("\u5229\u7528\u3067\u304d\u307e\u305b\u3093", "\u30ab\u30e1\u30e9\u304c\u642d\u8f09\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002");
				}
			} else if (url.endsWith("item.list")) {
				UncommittedOrderChecker.launchUncommittedOrder(activity);
			} else if (url.endsWith("item.history")) {
				UncommittedOrderChecker.launchAlternate(activity);
			} else if (url.endsWith("setting_menu")) {
				activity.openSettingMenu();
			} else if (url.endsWith("push_notification")) {
				activity.openNotificationSettings();
			}
		}
	}
	
	@Override
	public void onHide() {
		webView.setVisibility(View.GONE);
	    int count = webView.getChildCount();
	    for (int i = 0; i < count; i++) {
	      View child = webView.getChildAt(i);
	      // Children are matched by exact class name and hidden along with the web view; onStart
	      // shows the same children again.
	      if (child.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")) {
	        child.setVisibility(View.GONE);
	      }
	    }		
	}
	
	@Override
	public void onStart() {
		webView.setVisibility(View.VISIBLE);
	    int count = webView.getChildCount();
	    for (int i = 0; i < count; i++) {
	      View child = webView.getChildAt(i);
	      if (child.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")) {
	        child.setVisibility(View.VISIBLE);
	      }
	    }
	}
	
	@Override
	public boolean onBackPressed() {
		// Back closes the menu unless its content is loading; while it loads, Back is consumed and
		// does nothing.
		if(!menuLoaded) {
			closeMenu();
		}
		// Back is always reported as handled, so it never reaches the activity's default handling.
		return true;
	}
	
	void closeMenu() {
		// Same activity calls as an https URL in handleUrl, but with a null URL.
		activity.handleBackKey();
		activity.finishWithUrl(null);
	}
	
	/**
	 * Created with the looper of the thread that constructs the panel, so the dialog helpers'
	 * posts run on that thread.
	 */
	private final Handler mainHandler = new Handler();
	
	@Override
	public void onClick(View v) {
		if (v == cancelButton) {
			closeMenu();
		}
	}
	

}
