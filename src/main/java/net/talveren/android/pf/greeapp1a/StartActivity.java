/*
 * Runs the start screen. onCreate fetches a URL prefix whitelist in the background, builds a
 * StartScreenView, starts the theme BGM, watches ringer and headset changes, shows any
 * notification text in a dialog, and then runs an asset version check. If assets are outdated,
 * LoadingActivity is started for a result. Otherwise, or once loading returns, the activity either
 * launches at once when the autoStart extra is set or enables the start button. A button press
 * reaches launchTarget through a Handler message, and the flags below limit the launch to one,
 * send it back to loading after a cancel, and keep sound running across the hand-off.
 */
package net.talveren.android.pf.greeapp1a;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class StartActivity extends Activity {

    /**
     * Ringer-mode and headset receiver, registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver audioReceiver;
	/**
	 * Static and shared by every instance; registerAudioReceiver adds the headset action to it
	 * before registering.
	 */
	private static final IntentFilter ringerModeFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
	private KeyguardManager keyguardManager;
	/**
	 * Set just before handing off to another screen of this app, so the next onPause leaves sound
	 * playing; onPause clears it after one use.
	 */
	private boolean skipPauseHandling = false;
	private SoundManager soundManager;
	/**
	 * Request code for LoadingActivity, matched in onActivityResult.
	 */
	private final int loadingRequestCode = 1001;
	private WebView webView;
	StartScreenView startScreenView = null;
	/**
	 * Remembers a request to enable the start button that was made while startScreenView was still
	 * null; setupStartView applies it.
	 */
	private boolean startPending = false;
	/**
	 * Set on the first launch so that repeated button presses start at most one next screen.
	 */
	private boolean launched = false;
	/**
	 * Set when LoadingActivity returned RESULT_CANCELED; the next launch attempt then reopens
	 * loading instead of launching.
	 */
	private boolean loadingCancelled = false;
	/**
	 * True from showLoading until onActivityResult; launch attempts are ignored during that time.
	 */
	private boolean loadingInProgress = false;
    private ScreenUnlockReceiver userPresentReceiver = new ScreenUnlockReceiver();
	
    /**
     * Used while the keyguard is showing: on ACTION_USER_PRESENT it syncs sound and unregisters
     * itself, so it fires once per registration.
     */
    private class ScreenUnlockReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			syncRingerMode();
			unregisterReceiver(userPresentReceiver);
		}
	}
    
	private void syncRingerMode(){
		if (soundManager == null) {
			soundManager = SoundManager.getInstance(getApplicationContext());
		}

		// AudioManagerのマナーモード情報をSoundManagerに通知する
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Undoes the released state set by onPause before the current ringer mode is applied.
		soundManager.setReleased(false);
		soundManager.onRingerModeChanged(audioManager.getRingerMode());
		// スリープからの復旧時は強制的に音を再生する
		soundManager.wakeUp();
	}
	
    private void launchTarget(Object notation)
    {
    	// The order of checks matters: an open loading screen blocks everything, a cancelled load
    	// reopens loading, and only after both checks is the single launch allowed.
    	if(loadingInProgress == true)
    	{
    		return;
    	}
    	
    	if (loadingCancelled == true)
    	{
    		// ロード途中でキャンセルされていた場合、再生成の上でLoading画面を立ち上げる
    		showLoading();
    		return;
    	}
    	
    	if(launched == false)
    	{
    		launched = true;
    		Intent intent = new Intent();
    		// Compares references; the callers shown pass "0", which leads to the
    		// WebViewAppDraActivity branch.
    		if(notation == "1")
    		{
    			// オープニング(注意！！)
    			intent.setClass(getApplication(), OpningMovieActivity.class);
    			soundManager.stopBgm(true);
    		}
    		else
    		{
    			// リリース用スタート
    			soundManager.playSe("se_start_dragonroar", false);
    			intent.setClass(getApplication(), WebViewAppDraActivity.class);

    			// 一度別画面を立ち上げるので、pause-resume処理は行わない
    			skipPauseHandling = true;
    		}
            intent.setAction(Intent.ACTION_VIEW);
    		startActivity(intent);
    		finish(); // 自分を破棄
    	}
    }
    
    private void checkAssetVersion() {
    	AssetVersionCheckTask checker = new AssetVersionCheckTask(this) {
			
			
            @Override
            protected void onUpdateAvailable() {
        		// Loading replaces the start flow; onActivityResult later enables the button or
        		// auto-launches.
        		showLoading();
        		
        		// 一度別画面を立ち上げるので、pause-resume処理は行わない
    			skipPauseHandling = true;
            }
            
            @Override
            protected void onNoUpdate()
            {
            	// オートスタートの場合はそのまま遷移
            	Intent intent = getIntent();
            	// autoStart skips the button and launches straight away; otherwise the button
            	// becomes usable once the check finds nothing to download.
            	if(intent.getBooleanExtra("autoStart", false))
            	{
                	launchTarget("0");
            	}
            	else
            	{
            		if(startScreenView != null)
            		{
                		startScreenView.setButtonEnabled(true);
            		}
            		else
            		{
            			// スタート画面が生成されてないが、動的に生成した時に反映するため準備しとく
            			startPending = true;
            		}
            	}
            	// Clears any earlier cancel so launchTarget proceeds instead of reopening loading.
            	loadingCancelled = false;
            }
            
            @Override
            protected void onVersionParsed(){
            }
            
            
        }; 
        checker.execute();
    }
    
	private void showLoading() {
		// Set before the activity starts, so a button press in between is ignored.
		loadingInProgress = true;
		Intent i = new Intent();
		i.setClass(this, LoadingActivity.class);
		startActivityForResult(i, loadingRequestCode);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_fade_out);
	}
   
    /**
     * スタート画面
     */	
    private void setupStartView() {
    	Handler startHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The Handler is created on the main thread here, so launchTarget runs on the main
				// thread alongside the lifecycle callbacks.
				handleStartMessage(msg);
			}
    	};
    	
    	LayoutInflater inflater = getLayoutInflater();
    	LinearLayout mainLayout = (LinearLayout)inflater.inflate(
    			R.layout.start,
    			null);
    	
    	startScreenView = new StartScreenView(this, startHandler);
    	startScreenView.setFocusable(true);
    	startScreenView.setFocusableInTouchMode(true);
    	startScreenView.requestFocus();
    	
    	// Applies an enable request that arrived before this view existed.
    	if(startPending)
    	{
    		startScreenView.setButtonEnabled(true);
    	}
    	
        mainLayout.addView(startScreenView);

        setContentView(mainLayout); 
    }
    
    private void registerAudioReceiver()
    {
		if (soundManager == null) {
			soundManager = SoundManager.getInstance(getApplicationContext());
		}
		

		// AudioManagerのマナーモード情報をSoundManagerに通知する
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		soundManager.onRingerModeChanged(audioManager.getRingerMode());
		
		// Starts the theme BGM and records it as the current track.
		soundManager.changeBgmFile("bg_dc_theme", 1, true);
		soundManager.saveCurrentBgm("bg_dc_theme");

        audioReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(intent.getAction())) {
					AppUtils.logTagged("xxxxx : RINGER_MODE_CHANGED_ACTION", "StartActivity", 2);
					// Falls back to RINGER_MODE_NORMAL when the extra is missing.
					soundManager.onRingerModeChanged(intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
				}else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
		    		// Headset state 0 means unplugged, which deactivates sound; any other value
		    		// reactivates it.
		    		if (intent.getIntExtra("state", 0) == 0) {
						soundManager.setActive(false);
		    		}else{
			    		soundManager.setActive(true);
		    		}
				} 
			}
        };
        // マナーモードの切り替わりを受信
        ringerModeFilter.addAction("android.intent.action.HEADSET_PLUG");
        // Registers on the shared filter, which by now holds both the ringer and the headset
        // actions.
        this.registerReceiver(audioReceiver, ringerModeFilter);
    }
    
    private void fetchWhitelist() {
    	new AsyncTask<String, Void, String[]>() {
    		
    		// Runs on the worker thread as a GET with 1000 ms connect and read timeouts. It
    		// returns null on a network failure, a non-200 status or a JSON error.
    		protected String[] requestWhitelist(String...strings) {
    			String response;
    			String e = null;
    			String []whitelist = null;
    			AppUtils.logTagged(strings[0], "whitelist", 1);
                DefaultHttpClient client = new DefaultHttpClient();            
                HttpParams httpParameters = client.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 1000); 
                HttpConnectionParams.setSoTimeout(httpParameters, 1000); 
                HttpGet request = new HttpGet(strings[0]);
                HttpResponse httpResponse = null;
                try {
                    httpResponse = client.execute(request);
                } catch (ClientProtocolException exc) {
                    e = "ClientProtocolException";
                    AppUtils.logTagged(e, "whitelist", 1);
                    return null;
                } catch (IOException ex) {
                    e = "IOException : execute : " + ex.toString();
                    AppUtils.logTagged(e, "whitelist", 1);
                	return null;
                }

                response = null;
                if (httpResponse != null) {
                	if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                		HttpEntity entity = httpResponse .getEntity();
                		try {
                			response = EntityUtils.toString(entity);
                			AppUtils.logTagged(response, "whitelist", 2);
                		} catch (IOException exc) {
                			AppUtils.logTagged("IOException : toString", "whitelist", 1);
                		} finally {
                			try {
                				entity.consumeContent();
                			} catch (IOException exc) {
                				AppUtils.logTagged("IOException : consumeContent", "whitelist", 1);
                				return null;
                			}
                		}
                	} else {
                		AppUtils.logTagged("error : " + httpResponse.getStatusLine().getStatusCode(), "whitelist", 1);
                	}
                } else {
                	AppUtils.logTagged("response is null", "whitelist", 1);
                }
                // Closes the connection, read or not.
                client.getConnectionManager().shutdown();
                
                // The body must be a JSON array of strings. For example, ["a","b"] yields a
                // two-element array, and an empty array yields a zero-length one, which still
                // replaces the whitelist.
                if(response != null) {
                    try {
                    	JSONArray jsonArray = new JSONArray(response);
                        whitelist = new String[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length (); i++) {
                        	whitelist[i] = jsonArray.getString(i);
                        }
                    } catch (JSONException ee) {
                        AppUtils.logTagged("JSONException : " + ee.getMessage(), "whitelist", 1);
                        ee.printStackTrace();
                        whitelist = null;
                	}
                }
                
                return whitelist;
    		}
    		    
    		protected void applyWhitelist(String[] prefixes) {
    			// A null result keeps whatever whitelist WebViewAppDraActivity already has.
    			if (prefixes == null) {
    				return;
    			}
    			
    			for (int i = 0; i < prefixes.length; ++i) {
    				AppUtils.logTagged(prefixes[i], "whitelist", 1);
    			}

    			// Written from onPostExecute on the main thread.
    			WebViewAppDraActivity.allowedPrefixes = prefixes;
    		}
    		
    		@Override
    		protected String[] doInBackground(String ...strings) {
    			return requestWhitelist(strings);
    		}
    		
    		@Override
    		protected void onPostExecute(String[] prefixes) {
    			applyWhitelist(prefixes);
    		}
    	}.execute("https://game-server.example/agk/web/app_assets/white_list.json");
    }

    
    /**
     * Called when the activity is first created. 
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Must come before setContentView, which setupStartView calls below.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);

    	// Volume keys adjust the music stream while this activity is in front.
    	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	// Started before the view is built; its result lands asynchronously.
    	fetchWhitelist();
    	
        // Built before the asset check so that onNoUpdate normally finds startScreenView non-null.
        setupStartView();
    	registerAudioReceiver();

        Intent i = getIntent();
        String notification = i.getStringExtra("notification");
        if (notification != null) {
            // The key listener consumes every key except volume, and the dialog is not cancelable,
            // so only OK dismisses it.
            new AlertDialog.Builder(this).setTitle("お知らせ").setMessage(notification).setPositiveButton("OK", null).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                    default:
                        return true;
                    }
                }
            }).setCancelable(false).show();
        }
        
        keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        
        // Runs last; its outcome decides between loading, auto-launch and enabling the button.
        checkAssetVersion();

    }
    
	// 再生停止
	@Override
    public void onPause() {
		// A normal pause stops BGM, SE and voice and marks the manager released; a hand-off pause
		// skips that once and resets the flag.
		if (skipPauseHandling == false) {
			if (soundManager == null) {
				soundManager = SoundManager.getInstance(getApplicationContext());
			}

			soundManager.setReleased(true);
			// BGM・SE・VOICEを停止する
			soundManager.stopBgm(true);
			soundManager.stopAllSe();
			soundManager.stopVoice();
		} else {
			// 1度しか使わないので終わったら戻しておく
			skipPauseHandling = false;
		}
		super.onPause();

    }

    // 再生再開
	@Override
	public void onResume() {
	    super.onResume();
		
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// While the keyguard is up, sound is synced only after the user unlocks, through
		// userPresentReceiver.
		if (km.inKeyguardRestrictedInputMode()){
			 IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		     registerReceiver(userPresentReceiver, filter);
		}else{
			syncRingerMode();
		}
	    
		if (!keyguardManager.inKeyguardRestrictedInputMode()) {
			syncRingerMode();
		}
	}
		
	@Override
	public void onDestroy() {
		// When called off the main thread, the method reposts itself there and does its work on
		// the next pass.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.onDestroy();
			
    		if(audioReceiver != null) {
    			unregisterReceiver(audioReceiver);
    		}

		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onDestroy();
				}
			});
		}
	}
    
    /**
     * オープニング
     */
    public void handleStartMessage(Message msg) {
    	// Messages come from the StartScreenView button with obj "0".
    	if(msg != null)
    	{
    		launchTarget(msg.obj);
    	}
    	
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   	    if (requestCode == loadingRequestCode) 
   	    {
   	    	boolean doAutoStart = getIntent().getBooleanExtra("autoStart", false);
   	    	
   	    	// A cancel blocks auto-launch and marks the next launch attempt to reopen loading; any
   	    	// other result clears that mark.
   	    	if(resultCode == RESULT_CANCELED)	
   	    	{
   	    		// ロード途中でキャンセルされた場合、状態を記録しておく
   	    		loadingCancelled = true;
   	    		doAutoStart = false;
   	    	}
   	    	else
   	    	{
   	    		loadingCancelled = false;
   	    	}
   	    	
   	    	// Cleared before launchTarget below, which would otherwise return at once.
   	    	loadingInProgress = false;
   	    	
   	    	if (doAutoStart == true)
   	    	{
               	launchTarget("0");	
   	    	}
   	    	else
   	    	{
        		// Uses the same enable-or-defer logic as onNoUpdate.
        		if(startScreenView != null)
        		{
            		startScreenView.setButtonEnabled(true);
        		}
        		else
        		{
        			// スタート画面が生成されてないが、動的に生成した時に反映するため準備しとく
        			startPending = true;
        		}
   	    	}
   	    }
    }
    
    
}
