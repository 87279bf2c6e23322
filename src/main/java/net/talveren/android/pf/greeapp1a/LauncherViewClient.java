/*
 * Intercepts navigations in the main game WebView. URLs starting with "dracolleapp" are read as
 * commands from page script. They go either to the host activity (sound, vibration, menu, local
 * notification, movie) or to code here (popups, the external browser, the iframe domain). Other
 * URLs are checked against the stored "app_uri" through WebViewAppDraActivity.isAllowedUrl, both
 * when loading and when history updates, and go to the external browser when not allowed. The
 * iframe.use command writes "app_domain" and "app_uri" into the shared PreferenceStore and sets
 * the activity's containerMode, which later decides how a popup choice is sent back. Popups and
 * the form-resubmission notice share the activity's dialog field, so only one of them shows at a
 * time.
 */
package net.talveren.android.pf.greeapp1a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

import net.talveren.asdk.api.webviewapp.WebViewAppClient;

// 主にJSからのイベントを受け取るための処理
class LauncherViewClient extends WebViewAppClient {

	/**
	 * Shared by every instance and reassigned by each constructor; holds the app_domain and
	 * app_uri values that iframe.use writes and the URL checks and popup replies read.
	 */
	private static volatile PreferenceStore settings;

	// activity
	private WebViewAppDraActivity activity;

	private boolean suppressed = false;

	private Message pendingMessage;

	// host = activity
	public LauncherViewClient(Context context, ProgressBar progress,
			WebViewAppDraActivity host) {
		super(context, progress);
		AppUtils.logTagged("LauncherViewClient-constructor", "dragon", 1);
		this.activity = host;
		// Must be set before any callback runs, because handleUrlLoading and
		// doUpdateVisitedHistory read app_uri from it.
		settings = PreferenceStore.getInstance(activity);

	}

	/*
	 * ipv4アドレスの取得
	 */
	public String getLocalIpv4Address() {
		// Walks interfaces and their addresses in enumeration order and returns the first
		// non-loopback address whose text form is IPv4; returns null when none is found or the
		// interface list cannot be read.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(inetAddress
									.getHostAddress())) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException e) {
			Log.e("getLocalIpv4Address", e.toString());
		}
		return null;
	}

	/**
	 * Drops animation, disappearing children and the drawing cache, then frees memory; the view
	 * itself, its page and its history are kept.
	 */
	void clearWebView(WebView webView) {
		webView.clearAnimation();
		webView.clearDisappearingChildren();
		webView.destroyDrawingCache();
		// releases audio, video, or canvas memory that belongs to this webview.
		webView.freeMemory();
	}

	// 外部ブラウザでURLを開く
	protected void openExternal(String url) {
		// A null URL comes from safari.open when it has no url query parameter; nothing is
		// launched then.
		if (url == null) {
			return;
		}
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		// Started through the activity with ACTION_VIEW, so the system picks the app that handles
		// the URI's scheme.
		activity.startActivity(i);
	}

	/**
	 * Returns true when the URL is consumed here and false to let the WebView load it. It is
	 * synchronized on this client, so command URLs are dispatched one at a time.
	 */
	@Override
	public synchronized boolean handleUrlLoading(WebView view, String url) {
		AppUtils.logTagged("LauncherViewClient-urlLoadingImpl  url:(" + url
				+ ")", "dragon", 1);

		// A null URL is swallowed instead of being loaded.
		if (url == null) {
			return true;
		} else if (url.startsWith("dracolleapp")) {
			// パラメータ用のURLの場合
			int paramIdx = url.indexOf("?");// パラメータ判断
			// 文字列の処理
			String[] segments = url.split("/");
			if (segments.length < 3) {
				return true;
			}
			// コマンドだけ取り出す
			String commandStr = segments[2];
			// JSから送られたパラメータをkey valueにわけてmapにいれていく
			Map<String, String> params = new HashMap<String, String>();
			// paramIdx > 0 means a '?' is present. The query is split on '&' and each pair on '='.
			// Only pairs with a non-empty value are kept, so "a=1&b=&c" yields just a=1, and a
			// repeated key keeps its last value.
			if (paramIdx > 0) {
				String[] paramSets = url.substring(paramIdx + 1).split(
						"&");
				for (String paramset : paramSets) {
					// キーを取得
					String key = paramset.split("=")[0];
					// 中身があるか確認
					if (paramset.split("=").length > 1
							&& paramset.split("=")[1] != null) {
						params.put(key, paramset.split("=")[1]);
					}
				}
			}
			AppUtils.logTagged("xxxxx :  urlLoadingImpl urlStr:" + url, // 2
					"WebViewAppDraActivity", 2);
			// Each handler gets the whole URL and reads its own parameters from it; an unknown
			// command matches no branch and is still consumed by the return below.
			if (commandStr.equalsIgnoreCase("music.play")) {
				// BGMの再生
				activity.playBgm(url);
			} else if (commandStr.equalsIgnoreCase("music.stop")) {
				// BGMの停止
				activity.stopBgm(url);

			} else if (commandStr.equalsIgnoreCase("se.play")) {
				// SEの再生
				activity.playSe(url);
			} else if (commandStr.equalsIgnoreCase("se.stop")) {
				// SEの停止
				activity.stopAllSe();
			} else if (commandStr.equalsIgnoreCase("voice.play")) {
				// ボイス再生
				activity.playVoice(url);
			} else if (commandStr.equalsIgnoreCase("voice.stop")) {
				// ボイス停止
				activity.stopVoice();

			} else if (commandStr.equalsIgnoreCase("vibration.play")) {
				// バイブレーション
				activity.vibrate();

			} else if (commandStr.equalsIgnoreCase("menu.show")) {
				// メニュー表示
				activity.updateMenu(url);

			} else if (commandStr.equalsIgnoreCase("popup.show")) {
				// ポップアップ表示
				showPopup(view, url);

			} else if (commandStr.equalsIgnoreCase("safari.open")) {
				// ブラウザ起動
				openExternal(Uri.parse(url).getQueryParameter("url"));
			} else if (commandStr.equalsIgnoreCase("iframe.use")) {
				// iframe利用の設定
				Uri uri = Uri.parse(url);

				String iframeflag = uri.getQueryParameter("flag");

				String appDomain = uri.getQueryParameter("uri");

				Pattern p = Pattern.compile("^https://[^/]+/");
				Matcher m = p.matcher(appDomain);
				String ret = "https://game.platform.example/";
				if (m.find()) {
					AppUtils.logTagged(m.group(), "match", 2);
					ret = m.group();
				}
				settings.putString("app_domain", ret);
				// The full value is kept as app_uri and becomes the reference that isAllowedUrl
				// compares later navigations against.
				settings.putString("app_uri", appDomain);
				// containerMode is true only for flag "1"; popup replies are then posted into the
				// iframe instead of running in the top page.
				activity.containerMode = iframeflag.equals("1");

			} else if (commandStr.equalsIgnoreCase("localnotification.set")) {
				activity.scheduleLocalNotification(url);
			} else if (commandStr.equalsIgnoreCase("movie")) {
				activity.openOpeningMovie();
			}
			// Command URLs are never loaded, whether or not the command was recognised.
			return true;

		}

		// An ordinary URL that is not allowed against the stored app_uri is sent to the external
		// browser and blocked here; an allowed one returns false so the WebView loads it.
		if (!WebViewAppDraActivity.isAllowedUrl(url, settings.getString("app_uri"))) {
			openExternal(url);
			return true;
		}
		return false;

	}

	/*
	 * ipv6アドレスの取得
	 */
	public String getLocalIpv6Address() { // IPv6
		// Same walk as getLocalIpv4Address, but it returns the first non-loopback address whose
		// text is not IPv4; link-local addresses are not skipped.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& !InetAddressUtils.isIPv4Address(inetAddress
									.getHostAddress())) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException e) {
			Log.d("getLocalIpv6Address", e.toString());
		}
		return null;
	}

	/**
	 * Builds a single-choice dialog from a popup.show URL: selectNo must parse as a long, the
	 * choices are text0, text1 and so on, and selectIndex is the preselected row. Picking a row
	 * sends popupOption(selectNo, index) to the page script. Returns at once if the activity
	 * already shows a dialog.
	 */
	public void showPopup(final WebView view, String params) {
		if (activity.dialog != null) {
			return;
		}
		Uri uri = Uri.parse(params);
		final String selectNo;
		try {
			// Parsing and re-formatting means only a plain integer reaches the generated script:
			// "007" becomes "7", and a missing or non-numeric value ends the method with no
			// dialog.
			selectNo = String.valueOf(Long.parseLong(uri
					.getQueryParameter("selectNo")));
		} catch (NumberFormatException e) {
			return;
		}
		String selectIndex = uri.getQueryParameter("selectIndex");

		String[] urls = params.split("&");

		final String[] items;
		ArrayList<String> list = new ArrayList<String>();
		// The choice count is the number of '&' pieces minus two, for the selectNo and selectIndex
		// pieces. For example, "...?selectNo=5&selectIndex=0&text0=A&text1=B" has four pieces and
		// yields text0 and text1.
		for (int i = 0; i < urls.length - 2; i++) {
			list.add(uri.getQueryParameter("text" + i));
		}
		items = list.toArray(new String[] {});

		// Kept in activity.dialog so later popups and the resubmission notice are skipped until a
		// button clears the field.
		activity.dialog = new AlertDialog.Builder(view.getContext())
				.setSingleChoiceItems(items, Integer.parseInt(selectIndex),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String str = "popupOption(" + selectNo + ", "
										+ whichButton + ")";

								String url;
								// In container mode the call is wrapped in a JSON command string
								// and sent with postMessage to the contentWindow of element app_1,
								// with the escaped app_domain as the target origin; otherwise it
								// runs directly in the top page.
								if (activity.containerMode) {
									url = "javascript:var a=document.getElementById('app_1');"
											+ "if(a){a=a.contentWindow;"
											+ "if(a)a.postMessage(\"{\\\"by\\\":\\\"konami\\\",\\\"command\\\":\\\""
											+ str
											+ "\\\"}\",'"
											+ escapeJsString(settings.getString("app_domain"))
											+ "');}";
								} else {
									url = "javascript:" + str;
								}

								AppUtils.log(url);
								view.loadUrl(url);
								// Cancelling and clearing the shared field lets the next popup
								// open.
								dialog.cancel();
								activity.dialog = null;
							}
						})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Volume keys return false so they still change the volume; every other
						// key, back included, is consumed while the dialog is open.
						switch (keyCode) {
						case KeyEvent.KEYCODE_VOLUME_UP:
						case KeyEvent.KEYCODE_VOLUME_DOWN:
							return false;
						default:
							break;
						}
						return true;
					}
				}).setCancelable(false).setNegativeButton("キャンセル",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancel sends nothing to the page; it only frees the shared
								// dialog slot.
								activity.dialog = null;
							}
						}).show();
	}

	private static String escapeJsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == ':' || c == '/'
					|| c == '.' || c == '-' || c == '_') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Checks each new history entry: a URL not allowed against app_uri is stepped back from with
	 * goBack, a toast says it opens in the browser, and the URL goes to openExternal.
	 */
	@Override
	public void doUpdateVisitedHistory(WebView view, String url,
			boolean isReload) {
		AppUtils.logTagged("doUpdateVisitedHistory:(" + url + ")", "dragon",
				1);

		if (!WebViewAppDraActivity.isAllowedUrl(url, settings.getString("app_uri"))) {
			view.goBack();
			Toast.makeText(view.getContext(), "Webブラウザで開きます",
					Toast.LENGTH_LONG).show();
			openExternal(url);
		} else {
			super.doUpdateVisitedHistory(view, url, isReload);
		}

	}

	/**
	 * Answers the WebView with dontResend before anything else, so the request is settled even
	 * when another dialog is already open and no notice appears.
	 */
	@Override
	public void onFormResubmission(WebView view, Message dontResend,
			Message resend) {
		// The form is not sent again; the dialog only tells the user so.
		dontResend.sendToTarget();
		if (activity.dialog != null) {
			return;
		}
		// A notice whose only button is cancel; it shares activity.dialog with popups, so one
		// blocks the other.
		activity.dialog = new AlertDialog.Builder(view.getContext())
				.setMessage(
						"このページではブラウザバックできません。正しく処理が行われない可能性があります。")
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_VOLUME_UP:
						case KeyEvent.KEYCODE_VOLUME_DOWN:
							return false;
						default:
							break;
						}
						return true;
					}
				}).setCancelable(false).setNegativeButton("キャンセル",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								activity.dialog = null;
							}
						}).show();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		AppUtils.logTagged("LauncherViewClient-onPageFinished" + "  argurl:("
				+ url + ")" + "  viewurl:(" + view.getUrl() + ")", "dragon",
				1);
		super.onPageFinished(view, url);

	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		AppUtils.logTagged("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX",
				"dragon", 3);
		AppUtils.logTagged("LauncherViewClient-onPageStarted" + "  argurl:("
				+ url + ")" + "  viewurl:(" + view.getUrl() + ")", "dragon",
				1);
		// The base handler runs first, then a garbage collection is requested and the activity is
		// told that a load started.
		super.onPageStarted(view, url, favicon);

		// ページが切り替わる際にメモリ使用量を抑制
		// ページ切替時にガベージコレクションを起動
		System.gc();

		// アクティビティのwebViewDidStartLoadを呼ぶ
		activity.webViewDidStartLoad();

		System.out.println("pageStarted:" + url);
	}

	/**
	 * Only logs and defers to WebViewAppClient; no fallback page is loaded here.
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		AppUtils.logTagged("LauncherViewClient-onReceivedError", "dragon",
				1);
		super.onReceivedError(view, errorCode, description, failingUrl);

	}

}
