/*
 * Runs a WebView game client and the native features its pages ask for. Pages call back through
 * the "android" JavaScript bridge into public methods that play background music, effects and
 * voice through the shared SoundManager, update the bottom toolbar, schedule local notifications
 * and open pages. Ten bookmark buttons are built on first window focus and persisted through
 * BookmarkManager, and the toolbar uses at most one AlertDialog at a time, tracked in the dialog
 * field. Every page change goes through loadUrlWithRedirect, which rewrites a path or URL against
 * the stored app_uri and, in container mode, routes it through the container page. Sound is
 * released in onPause and restored in onResume or on screen unlock, and skipPauseCheck lets one
 * pause keep the sound running.
 */
package net.talveren.android.pf.greeapp1a;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gcm.GCMRegistrar;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talveren.android.pf.greeapp1a.ui.NavigationBar;
import net.talveren.android.pf.greeapp1a.ui.StatusBar;
import net.talveren.asdk.api.notifications.locale.LocaleNotificationUpdater;
import net.talveren.asdk.api.webviewapp.WebViewAppActivity;
import net.talveren.asdk.api.webviewapp.WebViewAppCustomBarBase;
import net.talveren.asdk.core.webviewapp.WebViewAppUtils;

/**
 * Acts as its own listener for the toolbar buttons' clicks and long clicks, for the footer's hide
 * animation and for gestures; every gesture callback returns false.
 */
public class WebViewAppDraActivity extends WebViewAppActivity implements
		GestureDetector.OnGestureListener, View.OnClickListener, View.OnLongClickListener, Animation.AnimationListener
{

	// for Debug
	private static final boolean	debugFlagF = false;
	private static final boolean	debugFlagH = false;
	private static final boolean	debugFlagAd = false;
	private static final boolean	debugFlagAe = true;
	
	/**
	 * Set in onCreate and read in onResume, so it is in place before the first resume.
	 */
	private KeyguardManager keyguardManager;
	
	// for push notification
	private static volatile PreferenceStore appSettings;
	/**
	 * Receives the "local_notification" broadcasts that scheduleLocalNotification arms through
	 * AlarmManager; it is registered in onCreate and unregistered in onDestroy, so alarms that
	 * fire while the activity is gone reach no receiver here.
	 */
	private BroadcastReceiver localNotificationReceiver;
	private IntentFilter localNotificationFilter;
	private NotificationManager notificationManager;
	public static Handler sharedHandler;
	
	// ****************************************************************************
	// static field
	// ****************************************************************************
	
	private static final IntentFilter ringerFilter = new IntentFilter("android.media.RINGER_MODE_CHANGED");
	/**
	 * Static, so every instance of the activity shares one player; each sound method fetches it
	 * with SoundManager.getInstance when it is still null.
	 */
	private static SoundManager soundPlayer;
	/**
	 * Built and registered once in onCreate, then unregistered and registered again by
	 * turnSoundOn; unregisterReceiver needs it to be registered at that moment.
	 */
	private BroadcastReceiver ringerReceiver; 
	
	/**
	 * registerRingerReceiver raises it to 1 in onCreate, releaseSoundPlayer lowers it only when it
	 * is not 0, and turnSoundOn raises it only from 0, so along these paths it toggles between 0
	 * and 1 and acts as a sound on/off flag.
	 */
	private int playerCount = 0;
	/**
	 * When true, the next onPause keeps the sound running and clears the flag; it is set just
	 * before another screen is opened over this one.
	 */
	private boolean skipPauseCheck = false;
	/**
	 * Holds the one open AlertDialog; the bookmark methods return early while it is non-null, so
	 * every dialog button handler must set it back to null or later dialogs never open.
	 */
	public AlertDialog dialog = null;

	/**
	 * Read and reset to false by webViewDidFinishLoad; it is public and static so other code can
	 * mark a page change between loads.
	 */
	public static boolean pageChanged = false;
	/**
	 * Extra URL prefixes that isAllowedUrl accepts for hosts outside its fixed list; null means
	 * none.
	 */
	public static String allowedPrefixes[] = null;

	// add javascript object
	private void addJsInterface() {
		AppUtils.logTagged("WebViewAppDraActivity-setJSInterface", "dragon", 1);
		// The page reaches this object as window.android, and the parseViewerId script built in
		// webViewDidFinishLoad relies on that name.
		webView.addJavascriptInterface(new LauncherJsInterface(this), "android");
		
	}

	/**
	 * Returns the package of the top activity of the most recent task, which the unlock branch of
	 * the ringer receiver compares with the app's own package so that sound resumes only while
	 * this app is in front.
	 */
	private String getTopPackageName(){
		ActivityManager activityManager = (ActivityManager) getSystemService("activity");
		ComponentName componentName = activityManager.getRunningTasks(1).get(0).topActivity;
		return componentName.getPackageName();
	}

	private void resetHandler(){
		// A Handler created with no arguments binds to the looper of the calling thread, so this
		// must run on the main thread for the button updates posted to uiHandler2 to reach the UI.
		uiHandler2 = new Handler();
	}
	
	/**
	 * Called once from onCreate; the receiver built here feeds ringer, unlock and headset changes
	 * into the shared sound player.
	 */
	private void registerRingerReceiver(){
		// register Ringer Mode Changed receiver
		playerCount++;
		
		ringerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Passes the new ringer mode on to the player; a missing extra counts as normal
				// mode.
				if("android.media.RINGER_MODE_CHANGED".equals(intent.getAction())){
					soundPlayer.onRingerModeChanged(intent.getIntExtra("android.media.EXTRA_RINGER_MODE", AudioManager.RINGER_MODE_NORMAL));
				} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)){				
					// Handles the unlock that onResume deferred through pendingUnlock: only when
					// this app is on top does it check for asset updates and turn the sound on,
					// and it then clears the flag so this runs once per deferral.
					if(getTopPackageName().equalsIgnoreCase("net.talveren.android.pf.greeapp1a") && pendingUnlock){
						checkLoading();
						turnSoundOn();
						pendingUnlock = false;
					}

				} else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
					// A headset state of 0 means unplugged, and it deactivates the player; any
					// other state reactivates it.
					if(intent.getIntExtra("state", 0) == 0){
						soundPlayer.setActive(false);
					} else {
						soundPlayer.setActive(true);
					}
				}

			}
		};
		// The actions are added to the shared static filter before registration, so the receiver
		// is registered for ringer changes plus these four actions.
		ringerFilter.addAction(Intent.ACTION_SCREEN_ON);
		ringerFilter.addAction(Intent.ACTION_SCREEN_OFF);
		ringerFilter.addAction(Intent.ACTION_USER_PRESENT);
		ringerFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(ringerReceiver, ringerFilter);
	}

	/**
	 * Synchronized with releaseSoundPlayer so the counter and the player state change together; it
	 * wakes the player only when the counter is 0, so extra calls, as onResume makes, do nothing
	 * more.
	 */
	private synchronized void turnSoundOn(){

		AppUtils.logTagged("xxxxx :  sound_on player_count:" + playerCount, "WebViewAppDraActivity", 2);
		if(soundPlayer == null){
			soundPlayer = SoundManager.getInstance(getApplicationContext());
		}	
		if(playerCount == 0){

			soundPlayer.wakeUp();
			
			playerCount++;

			// re-register the receiver
			unregisterReceiver(ringerReceiver);
			// Registering again redelivers the sticky ringer-mode and headset broadcasts to
			// onReceive, so the woken player picks up the current state at once.
			registerReceiver(ringerReceiver, ringerFilter);
		}
		
	}

	/**
	 * Always marks the player released, which onResume checks before restoring it, but stops
	 * music, effects and voice only when the counter says sound is on, so a second release stops
	 * nothing.
	 */
	private synchronized void releaseSoundPlayer() {
		if(soundPlayer != null){
			soundPlayer.setReleased(true);
			if(playerCount != 0){
				soundPlayer.stopBgm(true);
				soundPlayer.stopAllSe();
				soundPlayer.stopVoice();
				playerCount--;
			}
		}
	}
	
	/**
	 * Runs an asset download task; onNeedDownload and onRetry each start a fresh task, so
	 * downloading repeats until a task reports up to date or finished.
	 */
	private synchronized void startBgmDownload(){
		
		new AssetDownloadTask(this){
			@Override
			protected void onNeedDownload(int downloadSize)
			{
				AppUtils.logTagged("xxxxx : onNeedDownload", "LoadingActivity", 2);

				if(Looper.myLooper() != Looper.getMainLooper()){
					runOnUiThread(new Runnable()
						{									
							@Override
							public void run()
							{
							}
						}
					);
				}
				startBgmDownload();
			}


			@Override
			protected void onProgressUpdate(Integer... status)
			{
				AppUtils.logTagged("xxxxx : onProgressUpdate:" + status[0], "LoadingActivity", 2);
				status[0].intValue();
			}

			@Override
			protected void onUpToDate()
			{
				AppUtils.logTagged("xxxxx : onVersionUpdated", "LoadingActivity", 2);
				if(Looper.myLooper() != Looper.getMainLooper()){
					runOnUiThread(new Runnable()
						{									
							@Override
							public void run()
							{
							}
						}
					);
				}
			}


			@Override
			protected void onBeforeSave()
			{
				AppUtils.logTagged("xxxxx : onNothingToDownload", "LoadingActivity", 2);
				if(Looper.myLooper() != Looper.getMainLooper()){
					runOnUiThread(new Runnable()
						{									
							@Override
							public void run()
							{
							}
						}
					);
				}
			}

			@Override
			protected void onRetry()
			{
				AppUtils.logTagged("xxxxx : onRetry", "LoadingActivity", 2);
				startBgmDownload();
			}
			
			@Override
			protected void onFinished()
			{
				AppUtils.logTagged("xxxxx : onEndBackground", "LoadingActivity", 2);
			}

		}.execute();
	}
	
	
	/**
	 * Checks the asset version in the background; when an update exists it shows the download
	 * dialog and sets skipPauseCheck, so the pause caused by the loading screen that follows keeps
	 * the sound playing.
	 */
	private void checkLoading(){
		AppUtils.logTagged("xxxxx : try_loading_check", "LoadingActivity", 2);
		
		new AssetVersionCheckTask(this) {
			@Override
			protected void onUpdateAvailable() {
				showDownloadDialog();
				skipPauseCheck = true;
			}
			@Override
			protected void onVersionParsed() {
			}
			@Override
			protected void onNoUpdate() {
			}
		}.execute();

	}



	private void openLoadingActivity() {
		Intent intent = new Intent();
		intent.setClass(WebViewAppDraActivity.this, LoadingActivity.class);
		startActivity(intent);
		// The custom animations slide the loading screen in from the right while this one fades
		// out.
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_fade_out);
	}
	
	/**
	 * Reads pageLoading when it runs, not when it is posted, so the toolbar hides only if a page
	 * is still loading 200 ms after webViewDidFinishLoad posts it with a null URL.
	 */
	private final Runnable hideToolbarTask = new Runnable() {

		@Override
		public void run() {
			AppUtils.logTagged("WebViewAppDraActivity-run:" + pageLoading, "dragon", 1);
			setBottomToolBarHidden(pageLoading);
		}

	};

	// 選択アイテムのURL
	private String shortcutUrl;

	/**
	 * Returns a fixed path built from the app's package name rather than asking the Context for
	 * its data directory.
	 */
	public static final String getAppDataPath() {
		return "/data/data/net.talveren.android.pf.greeapp1a";
	}
	// ****************************************************************************
	// field
	// ************************************************************************

	private NavigationBar navigationBar;
	private StatusBar statusBar;
	private BookmarkManager bookmarkList;
	private Button menuButton;
	private Button showButton;
	private Button[] favButtons;
	private LinearLayout headLayout;
	private LinearLayout footLayout;
	private HorizontalScrollView scrollView;
	private Button mypageButton;
	private Button gachaButton;
	private Button shortcutButton;
	private Button compoButton;
	/**
	 * URL of the current page that may be bookmarked, taken from the "ur=" parameter of
	 * updateMenu; null means the page cannot be bookmarked, and hiding the toolbar clears it.
	 */
	private String pendingUrl;
	private String pendingName;
	/**
	 * Menu HTML from the "mn=" parameter, handed to LauncherActivity as the "HTML" extra when the
	 * menu button is pressed.
	 */
	private String menuName;
	/**
	 * Set in onCreate and cleared after the first focused window has built the bookmark buttons.
	 */
	private boolean needsInit;
	/**
	 * Becomes true once updateMenu has set the my-page icon for job 1, 2 or 3, after which the
	 * icon is not changed again.
	 */
	private boolean iconSet;
	/**
	 * Follows window focus and is also cleared by onToolClicked, which keeps a second tap from
	 * launching the menu activity twice.
	 */
	private boolean toolButtonEnabled;
	/**
	 * True from load start until updateMenu parses a menu; it decides whether the toolbar hides
	 * and whether a finished hide animation removes it from the layout.
	 */
	private boolean pageLoading;
	private int touchCount;
	private GestureDetector gestureDetector;
	protected Boolean activeFlag;
	/**
	 * Clicks are ignored while this is false, which is from beginShowContent until endShowContent.
	 */
	boolean contentVisible;
	boolean paused;
	View.OnTouchListener webViewTouchListener;
	View.OnTouchListener toolbarTouchListener;
	/**
	 * createView and setHiddenState(true) set it, and setHiddenState(false) clears it.
	 */
	boolean ready;
	boolean busy;
	/**
	 * When non-null, loadUrlWithRedirect appends it to every URL as opensocial_viewer_id.
	 */
	public String opensocialViewerId;
	Button targetButton;
	String lastUrl;
	/**
	 * Index of the bookmark that the open dialog acts on; the dialog handlers read it instead of
	 * their own arguments.
	 */
	int selectedIndex;
	/**
	 * The same WebView as the base class's webView field, assigned in createView.
	 */
	private WebView webView2;
	/**
	 * Set by onResume when the screen is locked, so that the unlock broadcast restores sound
	 * later.
	 */
	private boolean pendingUnlock = false;
	/**
	 * When true, content runs in an iframe of a container page, so page changes and messages go
	 * through that page instead of loading the content directly.
	 */
	public boolean containerMode = true;
	/**
	 * True between the start and finish callbacks of a load; before API 14 the back key is ignored
	 * while it is set.
	 */
	boolean navigating = false;

	/**
	 * A null id does nothing; otherwise the file is switched in with the given overwrite mode and
	 * saved as the current music.
	 */
	private void playSoundFile(String bgmId, int overwriteMode, boolean isLoop)
	{
		if(bgmId == null){
			return;
		}
		if(soundPlayer == null){
			soundPlayer = SoundManager.getInstance(getApplicationContext());
		}
		soundPlayer.changeBgmFile(bgmId, overwriteMode, isLoop);
		soundPlayer.saveCurrentBgm(bgmId);
	}

	/**
	 * Plays a voice clip; isDuck comes from the page's "ducking" parameter, and a null id does
	 * nothing.
	 */
	private void queueSound(String soundId, boolean isLoop, boolean isDuck)
	{
		if(soundId == null){
			return;
		}
		if(soundPlayer == null){
			soundPlayer = SoundManager.getInstance(getApplicationContext());
		}
		soundPlayer.playVoice(soundId, isLoop, isDuck);
	}

	/**
	 * Decides whether a URL may load. It returns true for about:blank, for a URL that fails to
	 * parse, for a URL without a host, and for any host in the fixed list; for other hosts the URL
	 * must start with allowedUrl or with one of allowedPrefixes. For example, with allowedUrl set
	 * to a site's root, any page below that root passes, while a different host not on the list is
	 * logged and rejected.
	 */
	public static boolean isAllowedUrl(String url, String allowedUrl)
	{
		String tag;
		if(url.equals("about:blank")){
			tag = "isAllowedURL(about:blank)";
		} else {
			tag = "isAllowedURL(uri)";
			Uri uri = null;
			try {
				uri = Uri.parse(url);
			}catch(Exception e){
				AppUtils.logTagged(tag, "error", 2);
				return true;
			}
			String host = uri.getHost();
			if(host != null){
				if (host.endsWith(".adlantis.jp") || host.equals("gree.jp") || host.equals("talveren.net") || host.endsWith(".gree.jp") || host.endsWith(".talveren.net") || host.endsWith(".gree-pf.net") || host.equals("members.publisher.example") || host.equals("game-portal.example")) {
					return true;
				} else {
					if(url.startsWith(allowedUrl)){
						return true;
					} else if(allowedPrefixes != null){
						for(int i=0; i<allowedPrefixes.length; i++){
							if(url.startsWith(allowedPrefixes[i])){
								return true;
							}
						}
					}

					AppUtils.logTagged("not allowed URL:(" + url + ")", "dragon", 5);
					return false;
				}
			}
			tag = "isAllowedURL(host)";
		}
		AppUtils.logTagged(tag, "error", 2);
		return true;
	}

	/**
	 * Only "1", in any case, counts as true; a missing value gives the default, and "true", "0" or
	 * "2" give false. playBgm relies on this, since immediate=2 must not read as true.
	 */
	public static boolean parseBooleanParam(String val, boolean defaultValue)
	{
		if(val == null){
			return defaultValue;
		}
		return val.equalsIgnoreCase("1");
	}

	private void playSeFile(String soundId, boolean isLoop)
	{
		if(soundId == null){
			return;
		}
		if(soundPlayer == null){
			soundPlayer = SoundManager.getInstance(getApplicationContext());
		}
		soundPlayer.playSe(soundId, isLoop);
	}

	/**
	 * Hiding slides the footer down 100 pixels; onAnimationEnd then removes it from the layout
	 * only if pageLoading is still true, so a menu arriving mid-animation leaves it visible.
	 */
	private void setBottomToolBarHidden(boolean hidden)
	{
		AppUtils.logTagged("  WebViewAppDraActivity-setBottomToolBarHidden", "dragon", 1);
		AppUtils.logTagged("  hiddenF:" + hidden, "dragon", 2);
		if(hidden){
			if(footLayout.getVisibility() == View.VISIBLE){
				new Handler().removeCallbacks(hideToolbarTask);
				TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, 100.0F);
				animation.setDuration(300L);
				animation.setAnimationListener(this);
				footLayout.startAnimation(animation);
				// Hiding also resets the shortcut button to its disabled off state and clears
				// pendingUrl, since the page being left can no longer be bookmarked.
				setButtonLabel(shortcutButton, "\uff7c\uff6e\uff70\uff84\uff76\uff6f\uff84OFF", 0);
				setButtonBackground(shortcutButton, R.drawable.btn_smanavi_02_05);
				pendingUrl = null;
			}
		} else if(footLayout.getVisibility() == View.GONE){
			// The footer is made visible before the slide-up starts, because a GONE view would not
			// draw the animation.
			footLayout.setVisibility(View.VISIBLE);
			new Handler().removeCallbacks(hideToolbarTask);
			TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, 100.0F, 0.0F);
			animation.setDuration(300L);
			footLayout.startAnimation(animation);
		}
	}

	public void stopAllSe()
	{
		if(soundPlayer == null){
			soundPlayer = SoundManager.getInstance(getApplicationContext());
		}
		soundPlayer.stopAllSe();
	}

	public void stopVoice()
	{
		if(soundPlayer == null){
			soundPlayer = SoundManager.getInstance(getApplicationContext());
		}
		soundPlayer.stopVoice();
	}

	// ****************************************************************************
	// public method
	// ****************************************************************************
	public void refreshWebView()
	{
		// From API 14 this does nothing; before that it forces a redraw of the WebView.
		if(!isSdk14OrLater()){
			webView2.invalidate();
		}

	}


	/**
	 * Marks the load so that the toolbar hides and, before API 14, the back key is ignored until
	 * the load finishes.
	 */
	public void webViewDidStartLoad(){
		AppUtils.logTagged("  WebViewAppDraActivity-webViewDidStartLoad", "dragon", 1);
		new Handler().removeCallbacks(hideToolbarTask);
		pageLoading = true;
		navigating = true;
	}

	/**
	 * With a page on the platform host it asks the page for the iframe source so the bridge can
	 * read the viewer id; with about:blank in container mode it loads the container page with the
	 * session-error page as its target; with a null URL it posts the toolbar hide check 200 ms
	 * later.
	 */
	public void webViewDidFinishLoad(String url)
	{
		AppUtils.logTagged("  WebViewAppDraActivity-webViewDidFinishLoad  url:" + url, "dragon", 1);
		navigating = false;
		AppUtils.logTagged(" @@@@@ call pageChanged? @@@@@ :" + pageChanged, "dragon", 3);
		if(url != null){
			if(url.startsWith("https://pf.talveren.net/")){
				if(containerMode){
					AppUtils.log("webViewDidFinishLoad:" + url);
				}
				// Reads the src of the iframe whose id getContainerId gives and hands it to the
				// bridge's parseViewerId.
				String script = "javascript:android.parseViewerId(document.getElementById('" + getContainerId() + "').src);";
				webView2.loadUrl(script);
			} else if(!url.equals("about:blank")){
				if(containerMode){
					String refreshUrl = "https://pf.talveren.net/1/?url=" + URLEncoder.encode(url);
					AppUtils.logTagged("  XXXXXXXXXX  warning page refresh  XXXXXXXXXX :" + refreshUrl, "dragon", 4);
				}
			} else if(containerMode){
				// The target is URL-encoded because it travels as the url parameter of the
				// container page.
				String refreshUrl = "https://pf.talveren.net/1/?url="
						+ URLEncoder.encode("https://appsrv.example/agk/web/sessionerror.php?errorcode=1002");
				AppUtils.log(" XXXXXXXXXX warning url about:blank page refresh  XXXXXXXXXX :" + refreshUrl);
				webView2.loadUrl(refreshUrl);
			}
		} else {
			new Handler().removeCallbacks(hideToolbarTask);
			new Handler().postDelayed(hideToolbarTask, 200L);
			if(containerMode && !pageChanged){
				AppUtils.logTagged("maybe not draw toolbar", "dragon", 4);
			}
		}
		// Cleared after every finished load, so a flag set before one load does not carry over to
		// the next.
		pageChanged = false;
	}

	@Override
	public WebViewAppCustomBarBase createTopBar()
	{
		// Built once and reused, so later calls return the same bar.
		if(statusBar == null)
			statusBar = new StatusBar(this);
		return statusBar;
	}

	@Override
	public WebViewAppCustomBarBase createBottomBar()
	{
		if(navigationBar == null)
			navigationBar = new NavigationBar(this);
		return navigationBar;
	}

	@Override
	protected WebViewClient createWebViewClient()
	{
		AppUtils.logTagged("WebViewAppDraActivity-getCustomWebViewClient", "dragon", 1);
		// The client is built with the application context and this activity, so page events can
		// reach the callbacks above.
		return new LauncherViewClient(getApplicationContext(), null, this);
	}

	@Override
	protected WebChromeClient createChromeClient()
	{
		AppUtils.logTagged("WebViewAppDraActivity-getCustomWebChromeClient", "dragon", 1);
		ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar);
		return new DraChromeClient(this, pb, this);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.webviewdraapp_layout;
	}


	/**
	 * Reuses the intent this activity was started with, so its extras go to the movie screen as
	 * well, and adds next=none.
	 */
	public void openOpeningMovie(){
		Intent intent = getIntent();
		intent.setClass(getApplicationContext(), OpningMovieActivity.class);
		intent.putExtra("next", "none");
		startActivity(intent);
	}

	/**
	 * Must run after the layout is set, since it looks up every toolbar view; onCreate calls it
	 * after super.onCreate and addJsInterface.
	 */
	public void createView()
	{
		AppUtils.logTagged("WebViewAppDraActivity-createView", "dragon", 1);
		iconSet = false;
		showButton = (Button)findViewById(R.id.Button_show);
		showButton.setVisibility(View.GONE);
		footLayout = (LinearLayout)findViewById(R.id.linearLayout_foot);
		menuButton = (Button)findViewById(R.id.Button_menu);
		menuButton.setOnClickListener(this);
		menuButton.setSoundEffectsEnabled(false);
		mypageButton = (Button)findViewById(R.id.Button_mypage);
		mypageButton.setOnClickListener(this);
		mypageButton.setSoundEffectsEnabled(false);
		shortcutButton = (Button)findViewById(R.id.Button_shortcut);
		shortcutButton.setOnClickListener(this);
		shortcutButton.setSoundEffectsEnabled(false);
		gachaButton = (Button)findViewById(R.id.button_gacha);
		gachaButton.setOnClickListener(this);
		gachaButton.setSoundEffectsEnabled(false);
		compoButton = (Button)findViewById(R.id.button_compo);
		compoButton.setOnClickListener(this);
		compoButton.setSoundEffectsEnabled(false);
		// The shortcut stays disabled until updateMenu receives a shortcut for the page.
		shortcutButton.setEnabled(false);
		webView2 = this.webView;
		webView2.getSettings().setJavaScriptEnabled(true);
		webView2.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView2.setVerticalScrollbarOverlay(true);
		String versionName = "";
		PackageManager packageManager = getPackageManager();
		try {
			versionName = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String userAgent = webView2.getSettings().getUserAgentString();
		// Appends the app marker and version to the user agent; if the version lookup fails the
		// suffix ends in an empty version.
		webView2.getSettings().setUserAgentString(userAgent + " DraColleApp/" + versionName);
		AppUtils.logTagged("UserAgent: " + webView2.getSettings().getUserAgentString(), "dragon", 1);
		webView2.getSettings().setBuiltInZoomControls(false);
		webView2.setSoundEffectsEnabled(false);
		// Returning true consumes long presses on the page, so the WebView's own long-press
		// handling does not start.
		webView2.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		});
		// some devices keep the d-pad keys
		if(userAgent.indexOf("SHL23") == -1 && userAgent.indexOf("SH-01F") == -1){
			// On devices whose user agent names neither of these two models, the d-pad keys are
			// consumed here and never reach the page; on those two models they pass through.
			webView2.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
							|| keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
							|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
				}
			});
		}
		webView2.requestFocus(163);
		contentVisible = true;
		paused = false;
		gestureDetector = new GestureDetector(this, this);
		ready = true;
		busy = false;
		webView2.setOnTouchListener(webViewTouchListener);
	}

	/**
	 * Maps the immediate parameter to an overwrite mode: "1" gives 1, "2" gives 2, anything else
	 * or nothing gives 0, and loop defaults to true. For example "?file=b01&immediate=2" plays b01
	 * in mode 2 with looping. The query must be a hierarchical URI, since Uri.getQueryParameter
	 * throws for opaque ones.
	 */
	public void playBgm(String query)
	{
		AppUtils.logTagged("xxxxx : playBGM query " + query, "WebViewAppDraActivity", 2);
		Uri uri = Uri.parse(query);
		String immediate = uri.getQueryParameter("immediate");
		int overwriteMode = 0;
		boolean immediateOn = parseBooleanParam(immediate, false);
		boolean immediateAfter = uri.getQueryParameter("immediate") != null && uri.getQueryParameter("immediate").equalsIgnoreCase("2");
		if(immediateOn){
			overwriteMode = 1;
		} else if(immediateAfter){
			overwriteMode = 2;
		}
		playSoundFile(uri.getQueryParameter("file"), overwriteMode, parseBooleanParam(uri.getQueryParameter("loop"), true));
	}

	/**
	 * Sound effects default to playing once when loop is missing.
	 */
	public void playSe(String query)
	{
		Uri uri = Uri.parse(query);
		playSeFile(uri.getQueryParameter("file"), parseBooleanParam(uri.getQueryParameter("loop"), false));
	}

	public void playVoice(String query)
	{
		Uri uri = Uri.parse(query);
		queueSound(uri.getQueryParameter("file"), parseBooleanParam(uri.getQueryParameter("loop"), false),
				parseBooleanParam(uri.getQueryParameter("ducking"), false));
	}

	/**
	 * Only immediate=1 stops at once; any other value, or none, passes false.
	 */
	public void stopBgm(String query)
	{
		AppUtils.logTagged("xxxxx : stopBGM query " + query, "WebViewAppDraActivity", 2);
		Uri uri = Uri.parse(query);
		if(soundPlayer == null){
			soundPlayer = SoundManager.getInstance(getApplicationContext());
		}
		soundPlayer.stopBgm(parseBooleanParam(uri.getQueryParameter("immediate"), false));
	}

	/**
	 * Arms an alarm that broadcasts "local_notification" with the text and id. The date is in
	 * epoch seconds and is turned into milliseconds, so a missing or non-numeric date or id
	 * throws. The id is also the PendingIntent request code, so scheduling the same id again
	 * replaces the earlier alarm. Since API 19, AlarmManager.set lets the system defer the
	 * delivery.
	 */
	public void scheduleLocalNotification(String query)
	{
		Uri uri = Uri.parse(query);
		String date = uri.getQueryParameter("date");
		String text = uri.getQueryParameter("text");
		String id = uri.getQueryParameter("id");
		Intent intent = new Intent("local_notification");
		intent.putExtra("text", text);
		intent.putExtra("id", Integer.valueOf(id));
		long triggerAtMillis = Long.parseLong(date) * 1000L;
		PendingIntent broadcast = PendingIntent.getBroadcast(this, Integer.valueOf(id), intent, PendingIntent.FLAG_IMMUTABLE);
		getApplicationContext();
		((AlarmManager) getSystemService("alarm")).set(AlarmManager.RTC_WAKEUP, triggerAtMillis, broadcast);
	}

	public void scrollToStart()
	{
		scrollView = (HorizontalScrollView)findViewById(R.id.hscroll_view);
		// Posted so the scroll runs after pending layout passes, when the scroll range is known.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_LEFT);
			}
		});
	}

	public void hideContent()
	{
		AppUtils.logTagged("WebViewAppDraActivity-out", "dragon", 1);
		// Also hides the plugin surfaces, which are separate child views that hiding the WebView
		// alone may not cover, and blocks toolbar clicks.
		webView2.setVisibility(View.GONE);
		setFlashVisible(false);
		contentVisible = false;
	}

	public void jumpToStartPage()
	{
		AppUtils.logTagged("WebViewAppDraActivity-jumpToStartPage", "dragon", 1);
		webView2.loadUrl("https://pf.talveren.net/1");
	}


	/**
	 * Starts a short thread that posts the change to uiHandler2, so the button changes on the main
	 * thread after this returns; two calls made back to back may reach the handler in either
	 * order.
	 */
	public void setButtonEnabled(final Button button, final boolean enabled)
	{
		AppUtils.logTagged("  WebViewAppDraActivity-setButtonEnabled", "dragon", 1);
		new ViewUpdateThread(button, new Integer(enabled ? 1 : 0), null)
		{
			@Override
			public void run()
			{
				uiHandler2.post(new Runnable()
					{
						public void run()
						{
							Button b = (Button)view;
							b.setEnabled(((Integer)value).intValue() == 1 ? true : false);
						}
					});
			}
		}.start();
	}

	/**
	 * Scans only the WebView's direct children and toggles those whose class name matches the
	 * fixed plugin surface class; other children are left alone.
	 */
	public void setFlashVisible(boolean visible)
	{
		AppUtils.logTagged("WebViewAppDraActivity-setFlashVisible", "dragon", 1);
		int n = webView2.getChildCount();
		for (int j = 0; j < n; j++){
			View view = webView2.getChildAt(j);
			
			if(view.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")) {
				if(visible){
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * In container mode the anchor goes to the iframe as a message; otherwise the hash is cleared
	 * first so that setting the same anchor again still counts as a change and scrolls.
	 */
	public void scrollContent(String params)
	{
		AppUtils.logTagged("WebViewAppDraActivity-scrollContent", "dragon", 1);
		if(containerMode){
			sendMessageToContent(params);
		} else {
			String str = "javascript:location.hash='';location.hash='" + params + "';";
			AppUtils.log(str);
			webView2.loadUrl(str);
		}
	}

	public void beginShowContent()
	{
		AppUtils.logTagged("WebViewAppDraActivity-in", "dragon", 1);
		webView2.setVisibility(View.VISIBLE);
		// The WebView is shown again, but clicks stay blocked until endShowContent.
		contentVisible = false;
	}

	public void endShowContent()
	{
		AppUtils.logTagged("WebViewAppDraActivity-in_end", "dragon", 1);
		setFlashVisible(true);
		contentVisible = true;
	}

	/**
	 * In container mode the text is sent as the command field of a JSON message posted to the
	 * iframe, with the stored app_domain as the target origin. The text goes into the JSON
	 * unescaped, so it must contain no double quotes or backslashes. Outside container mode the
	 * text is ignored and the page's execScript() runs instead.
	 */
	public void sendMessageToContent(String str)
	{
		AppUtils.logTagged("WebViewAppDraActivity-sendMessageToContent", "dragon", 1);
		if(containerMode){
			String suffix = appSettings.getString("app_domain");
			str = "javascript:var a=document.getElementById('" + getContainerId() +
				"');if(a){a=a.contentWindow;if(a)a.postMessage(\"{\\\"by\\\":\\\"konami\\\",\\\"command\\\":\\\"" + str
				+ "\\\"}\",'" + suffix + "');}";
		} else {
			str = "javascript:" + "execScript();";
		}
		AppUtils.log(str);
		webView2.loadUrl(str);
	}

	// parses the menu query sent by the content and updates the tool bar
	public void updateMenu(String query)
	{
		AppUtils.logTagged("  WebViewAppDraActivity-updateMenu", "dragon", 1);
		if(query == null){
			return;
		}
		String shortcutName;
		String shortcutHref;
		String menuHtml;
		int job;
		try {
			// Each parameter is matched by searching for its key anywhere in the piece, so the
			// order of the checks decides which key wins. For example "sn=Top&jb=2&sh=%23top&ur="
			// gives the name "Top", job 2, the href "#top", and a null pendingUrl because its
			// value is empty.
			String[] params = query.split("&");
			AppUtils.log(params);
			shortcutName = null;
			shortcutHref = null;
			menuHtml = null;
			job = -1;
			for(int idx = 0; idx < params.length; idx++){
				int pos = params[idx].indexOf("sh=");
				if(pos != -1){
					shortcutHref = URLDecoder.decode(params[idx].substring(pos + 3));
				} else if((pos = params[idx].indexOf("sn=")) != -1){
					shortcutName = URLDecoder.decode(params[idx].substring(pos + 3));
				} else if(params[idx].indexOf("jb=") != -1){
					pos = params[idx].indexOf("jb=");
					// A non-numeric job or group throws, and the catch below abandons the whole
					// update: the toolbar is not touched and pageLoading stays set, though a
					// pendingUrl parsed earlier is kept.
					job = Integer.parseInt(params[idx].substring(pos + 3));
				} else if((pos = params[idx].indexOf("ur=")) != -1){
					pendingUrl = params[idx].substring(pos + 3);
					pendingUrl = URLDecoder.decode(pendingUrl);
					if(pendingUrl.equals("")){
						pendingUrl = null;
					}
				} else if((pos = params[idx].indexOf("mn=")) != -1){
					menuHtml = URLDecoder.decode(params[idx].substring(pos + 3));
				} else if((pos = params[idx].indexOf("gn=")) != -1){
					int group = Integer.parseInt(params[idx].substring(pos + 3));
					if(soundPlayer == null){
						soundPlayer = SoundManager.getInstance(getApplicationContext());
					}
					// The group number is passed to the player as its gender setting.
					soundPlayer.setGender(group);
				} else if((pos = params[idx].indexOf("ui=")) != -1){
					URLDecoder.decode(params[idx].substring(pos + 3));
				}
			}
		} catch (Exception e){
			AppUtils.log("updateMenu:" + e);
			return;
		}
		// Reached only when every parameter parsed, so a good menu marks the page as loaded and
		// stops the pending hide check from hiding the toolbar.
		pageLoading = false;
		// The shortcut is updated only when the name, the href and the job all arrived; otherwise
		// only pageLoading changes.
		if(shortcutName != null && shortcutHref != null && job != -1){
			AppUtils.log("sn:" + shortcutName + " jb:" + job + " sh:" + shortcutHref);
			shortcutUrl = shortcutHref;
			// An empty href still counts as arrived and turns the shortcut to the off label, which
			// passes 0 and so disables it; the setButtonEnabled call below then enables it again.
			if(shortcutUrl.length() > 0){
				setButtonLabel(shortcutButton, shortcutName, 1);
				setButtonBackground(shortcutButton, R.drawable.btn_smanavi_01_05_sel);
			} else {
				setButtonLabel(shortcutButton, "\uff7c\uff6e\uff70\uff84\uff76\uff6f\uff84OFF", 0);
				setButtonBackground(shortcutButton, R.drawable.btn_smanavi_02_05);
			}
			setButtonEnabled(shortcutButton, true);
			menuName = menuHtml;
			// Jobs 1, 2 and 3 each pick a my-page icon once; any other job leaves iconSet false,
			// so a later menu can still set it.
			if(!iconSet){
				if(job == 1){
					setButtonBackground(mypageButton, R.drawable.btn_smanavi_01_02fire_sel);
					iconSet = true;
				} else if(job == 2){
					setButtonBackground(mypageButton, R.drawable.btn_smanavi_01_02forest_sel);
					iconSet = true;
				} else if(job == 3){
					setButtonBackground(mypageButton, R.drawable.btn_smanavi_01_02water_sel);
					iconSet = true;
				}
			}
			if(containerMode){
				// The toolbar is shown through uiHandler2, so it appears on the main thread after
				// this returns.
				new Thread() {
					@Override
					public void run() {
						uiHandler2.post(new Runnable() {
							@Override
							public void run() {
								setBottomToolBarHidden(false);
							}
						});
					}
				}.start();
			}
		}
	}

	public void vibrate() {
		Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		// Vibrates for 400 milliseconds.
		vibrator.vibrate(400);
	}

	/**
	 * The dialog cannot be cancelled, and its key listener consumes every key except volume, so
	 * back cannot dismiss it; OK opens the loading screen.
	 */
	public void showDownloadDialog(){

		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
		confirmDialog.setMessage("新しいデータをダウンロードします。");
		confirmDialog.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					openLoadingActivity();
				}
			});
		confirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog,
					int keyCode, KeyEvent event) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_VOLUME_DOWN:
						case KeyEvent.KEYCODE_VOLUME_UP:
							// adjust voice

							return false;
					}
					return true;
				}
			});
			confirmDialog.setCancelable(false);
			confirmDialog.create().show();

	}

	/**
	 * Puts key=val directly after the path, keeps the old query after it, and keeps any fragment.
	 * For example "a.php?x=1#top" with u and 5 gives "a.php?u=5&x=1#top". Only the text between
	 * the first and second "?" is kept as the old query, and val is not encoded.
	 */
	public String addQueryParam(String url, String key, String val)
	{
			String qkey = "\\?";

			String[] hash = url.split("#");
			String[] hsplit = hash[0].split(qkey);

			String src = new String(hsplit[0]);
			// add "?key=value"
			src += "?" + key + "=" + val;

			// further add pram
			if(hsplit.length > 1){
				src += "&" + hsplit[1];
			}
	
			// String.split drops trailing empty pieces, so a URL ending in "#" splits into one
			// piece, and the trailing "#" has to be added back by hand.
			if(hash.length > 1){
				for(int i=1; i < hash.length; i++){
					src += "#" + hash[i];
				}
			} else {
				if (url.endsWith("#")){
					src += "#";
				}
			}

			return src;

	}
	

	/**
	 * Bookmark slots below the count get the bookmark's title and an icon chosen by URL; the first
	 * free slot becomes the add button with the 00 icon.
	 */
	void updateButton(int index)
	{
		int icon_id = -1;
		String name = null;
		Button button = favButtons[index];
		if(index < bookmarkList.getCount()){
			name = (String) bookmarkList.titles.get(index);
			String url = (String) bookmarkList.urls.get(index);

		// Icon groups; later groups are tested first, so a URL matching several groups takes the
		// highest one.
		String[][] prefixes = {
								{"/player_detail.php"},
								{"/battle/"},
								{"/book/"},
								{"/card/"},
								{"/vendor/"},
								{"/card/palette", "card/card_deck", "card/deck"},
								{"/treasure/"}
							};

		int icon_index = -1;
		
		// アイコンの選択
		for(int i = (prefixes.length - 1); i >= 0; i--){
    		for(int j=0; j < prefixes[i].length; j++){
				// A match must start after position 0. For example ".../card/deck.php" fails
				// groups 6 and 5's first two patterns, matches "card/deck" in group 5, and so gets
				// icon_vals[7].
				if (url.indexOf(prefixes[i][j], 0) > 0){
    				icon_index = i;
    				break;
    			}
    		}	
    		if(icon_index >= 0){
    			break;
    		}
    	}

		int icon_vals[] = {
								R.drawable.btn_appnavi_00_sel	,
								R.drawable.btn_appnavi_01_sel	,
								R.drawable.btn_appnavi_02_sel	,
								R.drawable.btn_appnavi_03_sel	,
								R.drawable.btn_appnavi_04_sel	,
								R.drawable.btn_appnavi_05_sel	,
								R.drawable.btn_appnavi_06_sel	,
								R.drawable.btn_appnavi_07_sel	,
								R.drawable.btn_appnavi_08_sel
		};
		
		if(icon_index >= 0){
			// Group i takes icon i + 2, and a URL matching no group takes icon 01, so icon 00
			// stays reserved for the add button.
			icon_id = icon_vals[icon_index + 2];
	    } else {
	    	icon_id = icon_vals[1];
	    }

		} else {
			name = "近道追加";
			icon_id = R.drawable.btn_appnavi_00_sel;
		}

		if(name != null){

			Paint p = new Paint();
			p.setTextSize(favButtons[index].getTextSize());
			p.setTypeface(Typeface.MONOSPACE);
			// The width is read from the laid-out button, and getWidth returns 0 before layout,
			// which is one reason the buttons are first built on window focus.
			float width = favButtons[index].getWidth();

			float nameWidth = p.measureText(name);
			if(width < nameWidth){

				// 大きすぎる時は短くする
				final int DEFAULT_LENGTH = 1;

				String temp = name;
				// keep the longest "head...tail" form that still fits
				for(int i = DEFAULT_LENGTH ; i < (name.length() - 1) / 2 ; i++){
					// Tries "head...tail" with i characters at each end, growing i while the
					// result fits, and keeps the last one that fits. For a 10-character name i
					// runs from 1 to 3; if even the 1-character form is too wide, the full name is
					// kept.
					String candidate = name.substring(0, i) + "..." + name.substring(name.length() - i, name.length());
					if (width < p.measureText(candidate)) {
						break;
					}
					temp = candidate;
				}
				setButtonLabel(favButtons[index], temp, 1);
			} else {
				setButtonLabel(favButtons[index], name, 1);
			}
		}
		if(icon_id != -1){
			setButtonBackground(favButtons[index], icon_id);
		}
		if(name != null || icon_id != -1){
			favButtons[index].setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Mode 0 asks to confirm a delete, mode 1 renames through a text field, and mode 2 deletes at
	 * once. Modes 0 and 1 refuse to open while another dialog is open, and every mode ignores
	 * indexes past the last bookmark.
	 */
	void showBookmarkDialog(int index, int mode){

		if(dialog != null)return;
		if(index >= bookmarkList.getCount())return;
		switch (mode){

			case 0:
				{
					selectedIndex = index;
					dialog = new AlertDialog.Builder(this)
						          .setTitle("近道「" + bookmarkList.titles.get(index) + "」")
		        		  		  .setNegativeButton("キャンセル",
		        		  					new DialogInterface.OnClickListener() {
		        		  						public void onClick(DialogInterface dialog, int whichButton) {
		        		  							WebViewAppDraActivity.this.dialog = null;
		        		  						}
		        		 					  }
		        		 		  )
						          .setPositiveButton("登録内容を削除する",
		       						  		new DialogInterface.OnClickListener() {
		       						  			public void onClick(DialogInterface dialog, int whichButton) {
		       						  				WebViewAppDraActivity.this.dialog = null;
		       						  				// The dialog field is cleared before calling mode 2;
		       						  				// mode 2 checks only the index, and it deletes at
		       						  				// once.
		       						  				showBookmarkDialog(selectedIndex, 2);
		       						  			}
		       						  		}
		       						  	 )
		       						  .setOnKeyListener(new DialogInterface.OnKeyListener() {
		       							  	public boolean onKey(DialogInterface dialog,
		       							  			int keyCode, KeyEvent event) {
		       							  		switch (keyCode) {
		       							  			case KeyEvent.KEYCODE_VOLUME_DOWN:
		       							  			case KeyEvent.KEYCODE_VOLUME_UP:
		       							  				// adjust voice

		       							  				return false;
		       							  		}
		       							  		// Returning true consumes every key except volume,
		       							  		// so back cannot close the dialog and only its
		       							  		// buttons can.
		       							  		return true;
		       							  	}
		       						      })
     							.setCancelable(false)
		           			    .show();
				}
				break;
			case 1:
				{
					//mode==1：近道名変更
					selectedIndex = index;

					final EditText edit = new EditText(this);
					edit.setInputType(InputType.TYPE_CLASS_TEXT);
					edit.setText((String) bookmarkList.titles.get(index));
					dialog = new AlertDialog.Builder(this).setMessage("名前を変更します。")
							          .setView(edit)
			        		  		  .setNegativeButton("キャンセル",
		        		  					new DialogInterface.OnClickListener() {
		        		  						public void onClick(DialogInterface dialog, int whichButton) {
		        		  							WebViewAppDraActivity.this.dialog = null;
		        		  						}
		        		 					  }
		        		 		  )
			        		 		  .setPositiveButton("完了",
			        		 		  		new DialogInterface.OnClickListener() {
			        		 		  			public void onClick(DialogInterface dialog, int whichButton) {
			        		 		  				renameBookmark(selectedIndex, edit.getText().toString());
			        		 		  				WebViewAppDraActivity.this.dialog = null;
			        		 		  			}
			        		 		  		}
			        		 		  	 )
								       		  .setOnKeyListener(new DialogInterface.OnKeyListener() {
								       			public boolean onKey(DialogInterface dialog,
								       					int keyCode, KeyEvent event) {
								       				switch (keyCode) {
								       				case KeyEvent.KEYCODE_VOLUME_DOWN:
								       				case KeyEvent.KEYCODE_VOLUME_UP:
								       					// adjust voice

								       					return false;
								       				// Delete also passes through here, so the text field
								       				// can still erase characters.
								       				case KeyEvent.KEYCODE_DEL:
								       					return false;
								       				}
								       				return true;
								       			}
								       		})
							              .setCancelable(false)
     			     						  .show();

				}
				break;
			case 2:
				//mode==2：近道リンク削除
				if(index >= bookmarkList.getCount()){
					return;
				}
				bookmarkList.removeBookmark(index);
				// Slots from the deleted index to the last are rebuilt, so the bookmarks after it
				// shift one place left and the freed slot turns into the add button.
				for(int i=index; i < 10; i++){
					updateButton(i);
				}
				updateButtonVisibility();
				bookmarkList.save();
				break;
		}
	}

	void addBookmark(int index, String name){

		if(dialog != null)return;
		// The count must be at most 10 for the add to go ahead.
		if(bookmarkList.getCount() > 10){
			return;
		}
		if(pendingUrl != null){
			String prefix = appSettings.getString("app_uri");
			// app_uri is used as a regular expression and its first match is removed, so a page
			// under the base path is stored as a relative path; for example the base path plus
			// "home.php?u=1" is stored as "home.php?u=1".
			Matcher matcher = Pattern.compile(prefix).matcher(pendingUrl);
			if(matcher.find()){
			 	pendingUrl = matcher.replaceFirst("");
			}
			bookmarkList.addBookmark(pendingUrl, name);
			// The new bookmark is last, so only its slot and the visibility of the others need
			// refreshing before saving.
			updateButton(bookmarkList.getCount() - 1);
			updateButtonVisibility();
			bookmarkList.save();
		} else {
			dialog = new AlertDialog.Builder(this)
						          .setMessage("現在のページは登録できません。")
		        		  		  .setPositiveButton("OK",
		        		  				  new DialogInterface.OnClickListener() {
		        		                      public void onClick(DialogInterface dialog, int whichButton) {
		        		                    	 WebViewAppDraActivity.this.dialog = null;	
		        		                      }
		        		                  }
		        		            )
		        		          .setOnKeyListener(new DialogInterface.OnKeyListener() {
		        					  	public boolean onKey(DialogInterface dialog,
		        					  			int keyCode, KeyEvent event) {
		        					  		switch (keyCode) {
		        					  			case KeyEvent.KEYCODE_VOLUME_DOWN:
		        					  			case KeyEvent.KEYCODE_VOLUME_UP:
		        					  				// adjust voice

		        					  				return false;
		        					  		}
		        					  		return true;
		        					  	}
		        				      })
     							.setCancelable(false)
		     			    .show();
			return;
		}
	}

	/**
	 * Plays the decide sound, then lists delete, rename and cancel for the pressed bookmark; the
	 * add slot and empty slots show nothing.
	 */
	void showBookmarkMenu(int index){
		if(dialog != null)return;
		if(index >= bookmarkList.getCount()){
			return;
		}
		playSeFile("se_decide", false);
		String[] items = {"登録内容を削除する", "名前を変更する", "キャンセル"};
		selectedIndex = index;
		dialog = new AlertDialog.Builder(this)
			          .setTitle("近道「" + bookmarkList.titles.get(index) + "」")
			          .setOnKeyListener(new DialogInterface.OnKeyListener() {
				        	public boolean onKey(DialogInterface dialog,
				        			int keyCode, KeyEvent event) {
				        		switch (keyCode) {
				        			case KeyEvent.KEYCODE_VOLUME_DOWN:
				        			case KeyEvent.KEYCODE_VOLUME_UP:
				        				// adjust voice
				        				return false;
				            		}
				            		return true;
				        	}
			          })
			          .setCancelable(false)
					  .setItems(items,
		      				  new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int id) {
		    			// Cleared before opening the chosen dialog, because showBookmarkDialog
		    			// returns early while a dialog is set; cancel, item 2, just clears it.
		    			WebViewAppDraActivity.this.dialog = null;
		    			switch(id){
		    	  			case 0:
		    	  				showBookmarkDialog(selectedIndex, 0);
		    	  				break;

		    	  			case 1:
		    	  				showBookmarkDialog(selectedIndex, 1);
		    	  				break;

		    			}
		    		}
		    	})
		        .show();
	}

	void openBookmark(int index){
		// An index at or past the count is the add button: it offers to save the current page when
		// pendingUrl exists and otherwise shows a cannot-register message.
		if(index >= bookmarkList.getCount()){
			if(dialog != null)return;

			if(pendingUrl != null){
				selectedIndex = index;
				final EditText edit = new EditText(this);
				edit.setInputType(InputType.TYPE_CLASS_TEXT);
				edit.setText(bookmarkList.nextDefaultName());
				dialog = new AlertDialog.Builder(this).setMessage("現在のページを登録します。\n\n\n登録内容は後で変更できます。（ボタンの長押しで設定メニューが表示されます）")
				          .setView(edit)
      		  		  .setNegativeButton("キャンセル",
								new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
												WebViewAppDraActivity.this.dialog = null;
										}
								 }
				)
					 .setPositiveButton("完了",
									new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
													// Cleared before addBookmark, which returns early
													// while a dialog is set.
													WebViewAppDraActivity.this.dialog = null;
													addBookmark(selectedIndex, edit.getText().toString());
											}
									}
							 )
				 .setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
							int keyCode, KeyEvent event) {
							switch (keyCode) {
						      case KeyEvent.KEYCODE_VOLUME_DOWN:
				      		case KeyEvent.KEYCODE_VOLUME_UP:
				      			// adjust voice

				      			return false;
				      		case KeyEvent.KEYCODE_DEL:
				      			return false;
				      		}
				      		return true;
				      }
				})
			    .setCancelable(false)
								.show();
			} else {
					dialog = new AlertDialog.Builder(this)
			          .setMessage("このページは登録できません。")
		  		  .setPositiveButton("OK",
		  				  new DialogInterface.OnClickListener() {
		                      public void onClick(DialogInterface dialog, int whichButton) {
		                    	  WebViewAppDraActivity.this.dialog = null;
		                      }
		                  }
				       )
			    .setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog,
							int keyCode, KeyEvent event) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_VOLUME_DOWN:
						case KeyEvent.KEYCODE_VOLUME_UP:
							// adjust voice
							return false;
						}
						return true;
					}
				})
				.setCancelable(false)
				.show();
			}
			return;
		}

		String source = (String) bookmarkList.urls.get(index);
		// strip the stored "&u=" timestamp
		Pattern pattern = Pattern.compile("(.+)(&u=\\d+)(.*)", Pattern.MULTILINE|Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(source);

		String strippedUrl = null;

		while(matcher.find()){
			strippedUrl = matcher.group(1) + matcher.group(3);
		}

		if(strippedUrl != null){
			// The rewrite adds a fresh timestamp again.
			loadUrlWithRedirect(strippedUrl);
		}
	}

	/**
	 * Indexes past the last bookmark are ignored; otherwise the slot is redrawn and the list
	 * saved.
	 */
	void renameBookmark(int index, String name){
		if(index >= bookmarkList.getCount())return;
		bookmarkList.renameBookmark(name, index);
		updateButton(index);
		bookmarkList.save();
	}

	/**
	 * Showing clears ready, and hiding sets ready and clears busy.
	 */
	public void setHiddenState(boolean hidden){
		try {
			if(!hidden){
				ready = false;
			} else {
				ready = true;
				busy = false;
			}
		} catch (Exception e){
			AppUtils.log(e);
		}
	}



	/**
	 * Rewrites a path or URL into a full address and opens it. A leading base path is cut away,
	 * leaving a relative path; remaining copies of the base, plain or URL-encoded, are replaced by
	 * app_uri, plain or encoded; http becomes https; and a relative path is prefixed with app_uri.
	 * For example "home.php" becomes app_uri plus "home.php?u=<current time in ms>".
	 */
	public void loadUrlWithRedirect(String url)
	{
		String encodedBase = URLEncoder.encode("https://appsrv.example/agk/web/");
		String prefix = appSettings.getString("app_uri");

		String xpat = URLEncoder.encode(prefix);

		String pat = "^" + "https://appsrv.example/agk/web/";
		Pattern pattern = Pattern.compile(pat);
		Matcher match = pattern.matcher(url);
		if(match.find()){
			// 31 is the length of the base path literal above, so the two must change together.
			url = url.substring(31);
		} 

		Matcher xmatcher = Pattern.compile("https://appsrv.example/agk/web/", Pattern.CASE_INSENSITIVE).matcher(url);
		if(xmatcher.find()){
			url = xmatcher.replaceAll(prefix);
		}

		Matcher matcher = Pattern.compile(encodedBase, Pattern.CASE_INSENSITIVE).matcher(url);
		if(matcher.find()){
			url = matcher.replaceAll(xpat);
		}

	if(Pattern.compile("^" + "http:").matcher(url).find()){
			url = "https:" + url.substring(5);
	}

	if(!Pattern.compile("^" + "https").matcher(url).find()){
		// relative path
		url = prefix + url;
	}

	if(opensocialViewerId != null){
		url = addQueryParam(url, "opensocial_viewer_id", opensocialViewerId);
	}

	Date now = new Date();
	// The current time in milliseconds is added as u on every load, so each request URL differs
	// from the last.
	url = addQueryParam(url, "u", "" + now.getTime());

	if(containerMode){
		// A page must already be loaded here, since the result of getUrl is used without a null
		// check.
		String currentPage = webView2.getUrl();

		// When the container already shows content, a hidden link is added to the iframe's page
		// and clicked through a message, so the content moves without reloading the container; the
		// link's class is se_silent.
		if(currentPage.startsWith(WebViewAppUtils.getBaseUrl())){
			// move inside the content with a generated link click
			String jspath = "var el=document.createElement('a');el.setAttribute('href','" + url + "');el.setAttribute('class','se_silent');";
			jspath += "var bo=document.getElementsByTagName('body').item(0);bo.appendChild(el);";
			jspath += "var ev=document.createEvent('MouseEvent');ev.initEvent('click',false,true);el.dispatchEvent(ev);";
			sendMessageToContent(jspath);
			AppUtils.logTagged("moveContent with JS", "dragon", 1);
		} else {
			// load through the container page
			String concat = "https://pf.talveren.net/1/?url=" + URLEncoder.encode(url);
			// Otherwise the container page is loaded with the target, URL-encoded, as its url
			// parameter.
			webView2.loadUrl(concat);
			AppUtils.logTagged("moveContent with Container", "dragon", 1);
		}
	} else {
		webView2.loadUrl(url);
	}

}

int getVisibleButtonCount()
{
	// The bookmarks plus one add button, capped at 10; for example 9 bookmarks give 10, and so do
	// 12.
	int count = bookmarkList.getCount() + 1;
	return count >= 10 ? 10 : count;
}

void refreshButtons()
{
	// Rebuilds all ten slots and then their visibility.
	for(int i=0; i<10; i++){
		updateButton(i);
	}
	updateButtonVisibility();
}

void updateButtonVisibility()
{
	for(int i=0; i<10; i++){
		// Slots 0 to count stay visible, which covers every bookmark plus the add button, and the
		// rest are removed from the layout.
		if(i > bookmarkList.getCount()){
			favButtons[i].setVisibility(View.GONE);
		} else {
			favButtons[i].setVisibility(View.VISIBLE);
		}
	}
}




@Override
protected void onActivityResult(int requestCode, int resultCode, Intent intentObj)
{
	AppUtils.logTagged("WebViewAppDraActivity-onActivityResult", "dragon", 1);
	// 573 is the request code onToolClicked passes; result 1 opens the URL the menu returned, and
	// result 2 goes back to StartActivity and finishes this one.
	if(requestCode == 573){
		String url;
		if(resultCode == 1){
			Bundle bundle = intentObj.getExtras();
			url = bundle.getString("URL");
			AppUtils.logTagged("url" + url, "dragon", 1);
			loadUrlWithRedirect(url);
		} else {
			// terminate application
			if(resultCode == 2){
				startActivity(new Intent(getApplication(), StartActivity.class));
				finish();
			}
		}

	}
	super.onActivityResult(requestCode, resultCode, intentObj);

}
@Override
public void onAnimationStart(Animation animation)
{
}

@Override
public void onAnimationEnd(Animation animation)
{
	AppUtils.logTagged("WebViewAppDraActivity-onAnimationEnd", "dragon", 1);
	// Only the hide animation has this activity as its listener, and the footer leaves the layout
	// only if a page is still loading when it ends.
	if(pageLoading){
		if(footLayout.getVisibility() == View.VISIBLE){
			footLayout.setVisibility(View.GONE);
			webView2.requestLayout();
		}
	}
}

@Override
public void onAnimationRepeat(Animation animation)
{
}

/**
 * Like the other gesture callbacks, it consumes nothing.
 */
@Override
public boolean onDown(MotionEvent event)
{
	return false;
}

@Override
public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
{
	return false;
}

@Override
public void onLongPress(MotionEvent event)
{
}

@Override
public boolean onScroll(MotionEvent event1, MotionEvent event2, float dx, float dy)
{
	return false;
}

@Override
public void onShowPress(MotionEvent event)
{
}

@Override
public boolean onSingleTapUp(MotionEvent event)
{
	return false;
}

/**
 * Id of the content iframe inside the container page, used in every script that reaches it.
 */
public String getContainerId()
{
	AppUtils.logTagged("WebViewAppDraActivity-getContainerId", "dragon", 1);
	return "app_1";
}

@Override
public void onClick(View v)
{
	AppUtils.logTagged("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX", "dragon", 3);
	AppUtils.logTagged("WebViewAppDraActivity-onClick", "dragon", 1);
	// Taps are ignored while content is being shown or hidden and while the activity is paused.
	if(!contentVisible)return;

	// 一時停止中は押せない
	if(paused)return;

	// The shortcut button plays its own sound only when it has somewhere to go, so it is skipped
	// here.
	if(v != shortcutButton){
		playSeFile("se_decide", false);
	}

	if(v == mypageButton){
		onMyPageClicked();
	} else if(v == gachaButton){
		onGachaClicked();
	} else if(v == compoButton){
		onCompoClicked();
	} else if(v == shortcutButton){
		onShortcutClicked();
	} else if(v == menuButton){
		onToolClicked();
	} else {
		for(int i=0; i < favButtons.length; i++){
			if(v == favButtons[i]){
				openBookmark(i);
				break;
			}
		}
	}

}

@Override
public boolean onLongClick(View v)
{
	// A long press on a bookmark slot opens its settings menu; false is returned, so the press is
	// not reported as consumed.
	for(int i=0; i < favButtons.length; i++){
		if(v == favButtons[i]){
			showBookmarkMenu(i);
			break;
		}
	}
	return false;
}

@Override
public void onPause()
{
	if(dialog != null){
		// Cancelling an AlertDialog runs none of its button handlers, so the field is cleared
		// here.
		dialog.cancel();
		dialog = null;
	}
	paused = true;
	// Unless an activity started by this one set skipPauseCheck, the sound is released; the flag
	// covers only this one pause.
	if(Looper.myLooper() == Looper.getMainLooper()){
		if(!skipPauseCheck){
			releaseSoundPlayer();
		} else {
			skipPauseCheck = false;
		}
		super.onPause();
	} else {
		// Called off the main thread, it reruns itself on the UI thread, so the base onPause
		// always runs there.
		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onPause();
				}
			});
	}
}

@Override
public void onResume()
{
	AppUtils.logTagged("xxxxx :  onResume", "WebViewAppDraActivity", 2);
	if(dialog != null){
		dialog.cancel();
		dialog = null;
	}
	pendingUnlock = false;
	paused = false;
	if(Looper.myLooper() == Looper.getMainLooper()){
		// With the screen unlocked, a player released by onPause is restored with the current
		// ringer mode, turned on, marked not released, woken, and an asset update check starts.
		// With the screen locked, the work waits for the unlock broadcast.
		if(!((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()){
			SoundManager player = soundPlayer;
			if(player != null && player.isReleased()){
				soundPlayer.onRingerModeChanged(((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
				turnSoundOn();
				soundPlayer.setReleased(false);
				checkLoading();
				soundPlayer.wakeUp();
			}
		} else {
			// resume the sound once the screen is unlocked
			pendingUnlock = true;
		}
		if(!keyguardManager.inKeyguardRestrictedInputMode()){
			// turnSoundOn does nothing while the counter is already 1, so this second call only
			// matters when the restore above did not run.
			turnSoundOn();
		}
		super.onResume();
	} else {
		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onResume();
				}
			});
	}
}


@Override
public void onWindowFocusChanged(boolean hasFocus)
{
	if(hasFocus){

		// Done on the first focus after onCreate, not in onCreate, because updateButton measures
		// button widths that exist only after layout.
		if(needsInit){
			int[] favIds = {
				R.id.button_fav0,
				R.id.button_fav1,
				R.id.button_fav2,
				R.id.button_fav3,
				R.id.button_fav4,
				R.id.button_fav5,
				R.id.button_fav6,
				R.id.button_fav7,
				R.id.button_fav8,
				R.id.button_fav9,
			};

			favButtons = new Button[10];
			for(int index=0; index < 10; index++){
				favButtons[index] = (Button)findViewById(favIds[index]);
				favButtons[index].setOnClickListener(this);
				favButtons[index].setOnLongClickListener(this);
				favButtons[index].setSoundEffectsEnabled(false);
				updateButton(index);
			}
			updateButtonVisibility();
			// Until a menu has set the my-page icon, the toolbar starts hidden and counted as
			// loading.
			if(!iconSet){
				pageLoading = true;
				footLayout.setVisibility(View.GONE);
			}
			needsInit = false;
		}
	}
	// Focus returns after the menu activity closes, which enables the menu button again.
	toolButtonEnabled = hasFocus;
	super.onWindowFocusChanged(hasFocus);
}

@Override
public void onCreate(Bundle savedInstanceState)
{
	AppUtils.logTagged("WebViewAppDraActivity-onCreate", "dragon", 1);


	// The base class must create the layout and WebView first, since the bridge, createView and
	// the cookie setting all use them.
	super.onCreate(savedInstanceState);

	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	setTitleVisibility(View.GONE);

	if(isSdk14OrLater()){
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	}

	bookmarkList = new BookmarkManager(this);
	addJsInterface();

	createView();

	registerRingerReceiver();

	needsInit = true;
	toolButtonEnabled = false;

	// screen lock
	keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

	// Push Notification
	appSettings = PreferenceStore.getInstance(this);

	// On first run, push notifications are turned on and the server settings stored.
	if(!appSettings.getString("notification_first_setting").equals("1")){
 		appSettings.putString("notification_first_setting","1");

		// push on
		appSettings.putString("push_notification_on", "1");

		// app domain
		appSettings.putString("app_domain", "https://appsrv.example/");
		appSettings.putString("app_uri", "https://appsrv.example/agk/web/");
	}
	// Forces the stored domain and base path back to the fixed values on every start, so
	// loadUrlWithRedirect and sendMessageToContent always read these.
	if(!appSettings.getString("app_domain").equals("https://appsrv.example/")){
		appSettings.putString("app_domain", "https://appsrv.example/");
		appSettings.putString("app_uri", "https://appsrv.example/agk/web/");
	}
		
	// GCM registration
	if(appSettings.getString("push_notification_on").equals("1")){
		try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			final String regId = GCMRegistrar.getRegistrationId(this);
			// An empty registration id means the device is not registered yet, so registration
			// starts; errors from the device and manifest checks are logged and ignored.
			if (regId.equals("")) {
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			} else {
				AppUtils.log("Already registered");
			}
		} catch (Exception e){
			AppUtils.log(e);
		}
	
	}
	
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
		CookieManager cm = CookieManager.getInstance();
		// From API 21 third-party cookies are off by default and are turned on here; the content
		// runs in an iframe on another host.
		cm.setAcceptThirdPartyCookies(webView, true);
	}

	// Local Notification
	localNotificationReceiver = new LocalNotificationReceiver();
	localNotificationFilter = new IntentFilter("local_notification"); 
	// The action is the app's own, so since Android 13 the receiver must say it takes it only from
	// this app (the alarm's PendingIntent).
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
		registerReceiver(localNotificationReceiver, localNotificationFilter, Context.RECEIVER_NOT_EXPORTED);
	} else {
		registerReceiver(localNotificationReceiver, localNotificationFilter);
	}
	
}

@Override
public void onDestroy()
{
	// Points the WebView away from its current page before teardown.
	if(webView2 != null){
		webView2.loadUrl("dummy");
	}

	if(Looper.myLooper() == Looper.getMainLooper()){
		super.onDestroy();

		// Both receivers are registered in onCreate, so they are unregistered here after the base
		// teardown.
		if(ringerReceiver != null){
			unregisterReceiver(ringerReceiver);
		}
		if(localNotificationReceiver != null){
			unregisterReceiver(localNotificationReceiver);
		}
	} else {
		AppUtils.logTagged("xxxxx : onDestroy : run on ui", "s", 2);
		runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onDestroy();
				}
			});
	}
}

/**
 * True on API 14 and later.
 */
protected boolean isSdk14OrLater(){
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
		return true;
	} else {
    		return false;
   	}
    
}

@Override
public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
{

	if(keyCode == KeyEvent.KEYCODE_BACK){
		// Before API 14, back does nothing while a page is loading; otherwise it goes back in the
		// WebView's history.
		if(!isSdk14OrLater()){
			if(navigating){
				return true;
			}
		}
		goBack();
		return true;
	}
	if(keyCode == KeyEvent.KEYCODE_MENU){
		// A long press of the menu key is consumed, and other keys go to the base class.
		if(event.isLongPress()){
			return true;
		}
	}
	return super.onKeyDown(keyCode, event);
}

//BACK時のアクション
public boolean goBack()
{
	// Always returns true; with no history WebView.goBack does nothing, so the back key never
	// leaves this screen.
	AppUtils.logTagged("WebViewAppDraActivity-backEvent", "dragon", 1);
	webView2.goBack();
	return true;
}

public boolean reloadPage()
{
	// Reloads the current page in the WebView.
	AppUtils.logTagged("WebViewAppDraActivity-reloadEvent", "dragon", 1);
	webView2.reload();
	return true;
}

/**
 * Created while the activity is constructed on the main thread, so everything posted to it runs
 * there.
 */
Handler uiHandler2 = new Handler();
	/**
	 * Carries a view, a value and an extra into run(); each subclass reads them there and posts
	 * the change through uiHandler2.
	 */
	class ViewUpdateThread extends Thread {
		View view;
		Object value;
		Object extra;
		public ViewUpdateThread(View view, Object value, Object extra) {
			this.view = view;
			this.value = value;
			this.extra = extra;
		}
	}

	/**
	 * The resource id travels as an Integer and is applied on the main thread.
	 */
	public void setButtonBackground(final Button button, final int resourceId){
		AppUtils.logTagged("  WebViewAppDraActivity-changeBackgroundResource", "dragon", 1);
		new ViewUpdateThread(button, new Integer(resourceId), null) {
			@Override
			public void run() {
				uiHandler2.post(new Runnable() {
						public void run() {
							view.setBackgroundResource((Integer)value);
						}
					});
			}
		}.start();
	}


	/**
	 * Sets the label and the enabled state together: 1 enables, and any other value disables.
	 */
	public void setButtonLabel(final Button button, final String text, final int allowed){
		AppUtils.logTagged("  WebViewAppDraActivity-changeButtonText", "dragon", 1);
		new ViewUpdateThread(button, text, new Integer(allowed)) {
			@Override
			public void run() {
				uiHandler2.post(new Runnable() {
						public void run() {
							Button b = (Button) view;
							b.setText((String)value);
							b.setEnabled(((Integer)extra).intValue() == 1 ? true : false);

						}
					});
			}
		}.start();
	}


	public void onGachaClicked(){
		AppUtils.logTagged("WebViewAppDraActivity-gachaButtonPressed", "dragon", 1);
		// Relative paths like this one are resolved against app_uri by loadUrlWithRedirect.
		loadUrlWithRedirect("gacha/gacha_list.php");
	}

	public void onCompoClicked(){
		AppUtils.logTagged("WebViewAppDraActivity-compoButtonPressed", "dragon", 1);
		loadUrlWithRedirect("compo/card_list.php");
	}

	public void onMyPageClicked(){
		AppUtils.logTagged("WebViewAppDraActivity-myPageButtonPressed", "dragon", 1);
		loadUrlWithRedirect("home.php");
	}

	public void onShowButtonPressed(){
		AppUtils.logTagged("WebViewAppDraActivity-showButtonPressed", "dragon", 1);
		// Shows the toolbar again with the slide-up animation.
		setBottomToolBarHidden(false);
	}

	/**
	 * An absolute URL is opened, a "#" anchor scrolls the content, and any other value sends the
	 * "exec" command; a missing or empty shortcut does nothing and plays no sound.
	 */
	public void onShortcutClicked(){
		AppUtils.logTagged("WebViewAppDraActivity-shortcutButtonPressed:" + shortcutUrl, "dragon", 1);
		if(shortcutUrl == null)return;
		if(shortcutUrl.length() == 0)return;

		playSeFile("se_decide", false);

		if(shortcutUrl.startsWith("http://") || shortcutUrl.startsWith("https://")){
				loadUrlWithRedirect(shortcutUrl);
		} else if(shortcutUrl.startsWith("#")){
				scrollContent(shortcutUrl);
		} else {
				sendMessageToContent("exec");
		}

	}

	public void onToolClicked(){

		// The flag follows window focus, so a second tap before focus returns is ignored.
		if(!toolButtonEnabled)return;

		AppUtils.logTagged("WebViewAppDraActivity-toolButtonPressed", "dragon", 1);

		toolButtonEnabled = false;
		Intent intent = new Intent();
		intent.setClass(WebViewAppDraActivity.this.getApplication(), LauncherActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("HTML", menuName);
		// The request code must match the one onActivityResult checks.
		startActivityForResult(intent, 573);
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_fade_out);
		System.out.println("toolButtonPressed");

		// Keeps the sound playing through the pause that the menu screen causes.
		skipPauseCheck = true;

	}

	/**
	 * Builds the notification from the alarm's text and id, only while push notifications are on;
	 * a missing text shows nothing. It is an inner class, so it uses the activity's context and
	 * services.
	 */
	public class LocalNotificationReceiver extends BroadcastReceiver {
			
			@Override
			@SuppressLint("NewApi")
			public void onReceive(Context context, Intent intent) {
				// The settings are read again from the given context before being used.
				appSettings = PreferenceStore.getInstance(context);
				if(appSettings.getString("push_notification_on").equals("1")){
					String message = intent.getStringExtra("text");
					int notificationId = intent.getIntExtra("id", 0);

					if(message == null) return;
					notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

					// pending intent
					Intent showIntent = new Intent(getApplication(),SplashActivity.class);
					showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					showIntent.putExtra("notification", message);
					showIntent.putExtra("id", notificationId);
					// Tapping the notification starts SplashActivity with the text and id as
					// extras.
					PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, showIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					
					String title = getString(R.string.app_name);
					Notification.Builder builder = new Notification.Builder(getApplicationContext());
					builder.
						setSmallIcon(R.drawable.ic_stat_notify).
						setContentTitle(title).
						setTicker(message).
						setContentText(message).
						setContentIntent(contentIntent);
					// Since Android 8.0 a notification is shown only in a channel: the SDK's one.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
						LocaleNotificationUpdater.update(getApplicationContext(), notificationManager);
						builder.setChannelId(LocaleNotificationUpdater.CHANNEL_ID);
					}
					Notification notification = builder.getNotification();
					// This assignment replaces the other flags, and auto-cancel removes the
					// notification once tapped.
					notification.flags =  Notification.FLAG_AUTO_CANCEL;
					
					// Clears earlier notifications first, so only the newest one stays visible.
					notificationManager.cancelAll();
					notificationManager.notify(notificationId, notification);										
				}
			}
	}
     
}
