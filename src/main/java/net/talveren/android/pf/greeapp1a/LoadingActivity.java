/*
 * Shows a loading screen with a percentage bar while an asset download runs, and animates two
 * jelly images that slide left in turn and react to taps. onCreate registers the ringer and
 * headset receiver, prepares the bar and both JellyImage objects, starts the run loop on the
 * handler and starts the first download. The AssetDownloadTask callbacks update the bar, ask
 * before downloading, offer a retry after failures, and end the activity with RESULT_OK or
 * RESULT_CANCELED. The two dialog methods share the dialogShowing flag, and the finishing flag
 * tells onPause whether to stop the sound. The timeout and connectivity checks run from the
 * animation each time an image begins a move.
 */
package net.talveren.android.pf.greeapp1a;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;
import java.util.Random;

@SuppressLint("NewApi")
public class LoadingActivity extends Activity implements Runnable {

        ///--------Animation

        StartActivity startActivity;
        /**
         * Created in onCreate on the main thread and used only to repost run(), so every animation
         * frame runs on the UI thread.
         */
        Handler handler;
        /**
         * Exactly two images, built in onCreate with indexes 0 and 1; run() hands the motion from
         * one to the other.
         */
        JellyImage []jellyImages;

        //---------TimeOut
        private static final long TIMEOUT_MS = 5 * 60 * 1000;
        /**
         * Epoch milliseconds of the last progress report. It is seeded in onCreate and by each
         * startDownload, so the timeout counts from the start of a download until its first report.
         */
        private long lastLoadTime = 0;

        /**
         * Registered by onResume only while the keyguard blocks input, and unregistered by its own
         * onReceive once the user unlocks.
         */
        private UserPresentReceiver unlockReceiver = new UserPresentReceiver();
        /**
         * Set to true just before each finish() call so the next onPause keeps the sound playing;
         * onPause then resets it to false.
         */
        private boolean finishing = false;
        /**
         * Shared by both dialog methods so only one dialog can be open; each button handler clears
         * it before calling startDownload, so a later failure can open a new dialog.
         */
        private boolean dialogShowing = false;
        /**
         * Last network found by isOnline; it is refreshed on every call.
         */
        private NetworkInfo activeNetwork;
        /**
         * Fetched once in onCreate and read again in onResume.
         */
        private KeyguardManager keyguardManager;


        private final static int INITIAL_STATE = 0;
        /**
         * Fallback for the ringer receiver when a broadcast carries no EXTRA_RINGER_MODE.
         */
        private final static int DEFAULT_RINGER_MODE = AudioManager.RINGER_MODE_NORMAL;
        private static final boolean loggingEnabled = true;
        private static final boolean debugEnabled = false;



        private static volatile PreferenceStore sharedInstance;
        /**
         * Singleton obtained lazily by registerAudioReceivers or restoreRingerState, whichever
         * runs first.
         */
        private SoundManager soundManager;
        /**
         * Static filter for ringer changes; registerAudioReceivers adds the headset-plug action to
         * it before registering.
         */
        private static final IntentFilter ringerFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);


        /**
         * Set by registerAudioReceivers and unregistered in onDestroy.
         */
        private BroadcastReceiver ringerReceiver;

        /**
         * Returns the application's private data directory as given by its ApplicationInfo.
         */
        public static final String getAppDataPath(Context context) {
                return context.getApplicationInfo().dataDir;
        }


        /**
         * Takes a percentage from 0 to 100, matching the bar maximum set in onCreate. It looks up
         * and writes views, so it is reached through onProgressUpdate rather than from a worker
         * thread.
         */
        private void updateProgress(int progress)
        {
        	ProgressBar progressBar = (ProgressBar)findViewById(R.id.loading_progressBar);
	        progressBar.setProgress(progress);

	        // For example, 42 becomes the label "42%".
	        String str = Integer.toString(progress) + "%";
	        TextView textView = (TextView) findViewById(R.id.loading_percent_text);

			AppUtils.logTagged("xxxxx : m_PersentTextViewP:"+str, "LoadingActivity",Log.VERBOSE);

	        textView.setText(str);

        }

        /**
         * Brings the SoundManager in line with the current ringer mode and records the background
         * track name. It then registers one receiver that follows later ringer changes and headset
         * plug events.
         */
        private void registerAudioReceivers( )
        {

                if (soundManager == null)
                        soundManager = SoundManager.getInstance(getApplicationContext());

                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                // Pushes the current mode at once, so sound matches the device state before any
                // broadcast arrives.
                soundManager.onRingerModeChanged(am.getRingerMode());

                soundManager.saveCurrentBgm("bg_dc_theme");

                ringerReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                            if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(intent.getAction())) {

                    			AppUtils.logTagged("xxxxx : RINGER_MODE_CHANGED_ACTION", "StartActivity",Log.VERBOSE);

                                soundManager.onRingerModeChanged(intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE,
                                                DEFAULT_RINGER_MODE));
                            }

                            else if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                                    // A "state" of 0 means unplugged and turns the sound manager
                                    // inactive; any other value turns it active. A missing extra
                                    // also reads as 0 and counts as unplugged.
                                    if (intent.getIntExtra("state", 0) == 0)
                                            soundManager.setActive(false);
                                    else
                                            soundManager.setActive(true);
                            }
                    }
                };

                // Adding the headset action lets the same receiver and a single registration
                // handle both kinds of broadcast.
                ringerFilter.addAction(Intent.ACTION_HEADSET_PLUG);
                registerReceiver(ringerReceiver, ringerFilter);

        }



        /**
         * Acts only when onPause marked the sound manager as released. It clears that mark,
         * applies the current ringer mode and wakes the sound again, undoing what onPause stopped.
         */
        private void restoreRingerState() {
                if (soundManager == null)
                        soundManager = SoundManager.getInstance(getApplicationContext());

                if (soundManager.isReleased()) {
                        soundManager.setReleased(false);
                        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        soundManager.onRingerModeChanged(am.getRingerMode());
                        soundManager.wakeUp();
                }
        }



        /**
         * Starts a new AssetDownloadTask on every call, from onCreate and from both dialog
         * OK/retry buttons, and restarts the timeout. The synchronized modifier does not stop
         * overlapping tasks.
         */
        private synchronized void startDownload() {
        	AppUtils.logTagged("xxxxx : onRetry", "LoadingActivity",Log.VERBOSE);
        	// Starts the timeout window: beginMove reports a failure once more than TIMEOUT_MS
        	// passes from this time without a progress report.
        	lastLoadTime = new Date().getTime();

        	// Anonymous task that routes the download's callbacks back into this activity;
        	// execute() starts it at the end of the expression.
        	new AssetDownloadTask(getApplicationContext()) {

        		// Called when data must be fetched; it shows the confirmation dialog with the
        		// size. Pressing OK there calls startDownload and so starts another task.
        		@Override

        		protected void onNeedDownload(final int downloadSize) {

    	        	AppUtils.logTagged("onNeedDownload", "LoadingActivity",Log.VERBOSE);

                	if (Looper.myLooper() != Looper.getMainLooper()) {
    	        		runOnUiThread(new Runnable() {
    	    	            @Override
    	    				public void run() {

    	    	            }
    	        		});
                	}

                	showDownloadDialog(downloadSize);

                }

        		// Each report refreshes lastLoadTime, so the five-minute timeout measures the gap
        		// between reports. For example, a report followed by 301,000 ms of silence exceeds
        		// the 300,000 ms limit at the next image hand-off.
        		protected void reportProgress(Integer... progress) {


        			AppUtils.logTagged("xxxxx : onProgressUpdate:"+progress[0]	, "LoadingActivity",Log.VERBOSE);

					lastLoadTime = new Date().getTime();

					AppUtils.logTagged("onNeedDownload timeout_timer:" + lastLoadTime, "LoadingActivity",Log.VERBOSE);

					updateProgress(progress[0]);

					// At exactly 100 the label switches to the completion text; closing the screen
					// is left to onFinished.
					if (progress[0] == 100) {
        				 ((TextView)LoadingActivity.this.findViewById(R.id.loading_text)).setText("ロードが完了しました！");
                    }

        		}



        		@Override
        		protected void onUpToDate() {

        	    	AppUtils.logTagged("onVersionUpdated", "LoadingActivity",Log.VERBOSE);

                	if (Looper.myLooper() == Looper.getMainLooper()) {

                		AppUtils.logTagged("onVersionUpdated getMainLooper", "LoadingActivity",Log.VERBOSE);
                	}
                	else
                	{
            	        runOnUiThread(new Runnable() {
            	            @Override
            				public void run() {

                		    	AppUtils.logTagged("onVersionUpdated run", "LoadingActivity",Log.VERBOSE);
            	            }
            	        });

                	}

                	// The saved version is already the latest: nothing to download, so the screen
                	// closes as after a finished download.
                	onFinished();
                }

        		// Only logs, whichever thread it is called on.
        		@Override
        		protected void onBeforeSave() {

                	AppUtils.logTagged("xxxxx : onNothingToDownload"	, "LoadingActivity",Log.VERBOSE);

                	if (Looper.myLooper() != Looper.getMainLooper()) {

    	        		runOnUiThread(new Runnable() {
    	    	            @Override
    	    				public void run() {


    	    	            }
    	        		});
                	}
                }

                // The task reports a failure here; the retry dialog is the only way forward, since
                // its single button starts a new download.
                @Override
                protected void onRetry() {

                	AppUtils.logTagged("xxxxx : onRetry", "LoadingActivity",Log.VERBOSE);

                	showLoadFailedDialog();
                }

                // finishing is set before finish() so onPause does not release and stop the sound
                // on the way out. The result OK tells the caller loading completed. The task
                // may call this from its worker thread, so the work is moved to the UI thread.
                @Override
                protected void onFinished() {

                	runOnUiThread(new Runnable() {
                		@Override
                		public void run() {
                			finishing = true;
                			setResult(RESULT_OK);
                			finish();
                			overridePendingTransition(R.anim.slide_fade_out, R.anim.slide_out_right);
                		}
                	});
                }

				// Forwards the reported values; only the first element is read as the percentage.
				@Override
				protected void onProgressUpdate(Integer... values) {

					reportProgress(values);
				}
        	}
        	.execute();
        }

        /**
         * Returns true only when an active network exists and is connected; no active network
         * gives false.
         */
        private boolean isOnline() {
        	AppUtils.logTagged("xxxxx : isOnline"	, "LoadingActivity",Log.VERBOSE);

            ConnectivityManager connMgr = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);

            activeNetwork = connMgr.getActiveNetworkInfo();

            return activeNetwork != null && activeNetwork.isConnected();
        }

        /**
         * Shows a dialog that cannot be dismissed and states the download size, formatted by
         * AppUtils with one decimal digit. OK starts the download and Cancel leaves with
         * RESULT_CANCELED. It returns at once if a dialog is already open.
         */
        public void showDownloadDialog(int downloadSize) {
            if (dialogShowing)
            {
                    return;
            }
            dialogShowing = true;

            final int decimalDigits = 1;
            String msg =  "通信環境によっては、ダウンロードに時間がかかる場合があります\n通信環境の良い場所でダウンロードしてください\n" + "ファイルサイズ:" + AppUtils.formatSize(downloadSize, decimalDigits);

            new AlertDialog.Builder(LoadingActivity.this)
            .setTitle("追加データをダウンロードします")
            .setMessage(msg)
            .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {


                                            dialogShowing = false;

                                            startDownload();



                                    }
                            })
            .setNegativeButton("キャンセル",
                            new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                            dialogShowing = false;
                                            // Keeps onPause from releasing and stopping the sound
                                            // while the activity closes.
                                            finishing = true;

                                        	AssetDownloadTask.resetRemoteVersion();

                                            setResult(RESULT_CANCELED);

                                            finish();

                                            overridePendingTransition(R.anim.slide_fade_out, R.anim.slide_out_right);


                                    }
                            })
            .setOnKeyListener(
                            new DialogInterface.OnKeyListener() {
                        @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                            KeyEvent event) {
                                            // Volume keys return false so they still change the
                                            // volume. Every other key, Back included, is consumed,
                                            // so together with setCancelable(false) only the
                                            // buttons close the dialog.
                                            switch (keyCode) {
                                            case KeyEvent.KEYCODE_VOLUME_UP:
                                            case KeyEvent.KEYCODE_VOLUME_DOWN:
                                                    return false;
                                            default:
                                                    return true;
                                            }
                                    }
                            }).setCancelable(false)
                            .show();

        }

        /**
         * Failure dialog with a single retry button; like the download dialog, it ignores keys
         * other than volume and cannot be cancelled.
         */
        public void showLoadFailedDialog() {

            if (dialogShowing) {	// 二重起動防止
                    return;
            }
            dialogShowing = true;

            new AlertDialog.Builder(LoadingActivity.this)
                            .setMessage("データの読み込みに失敗しました。")
                            .setPositiveButton("リトライ",
                                            new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                            dialogShowing = false;

                                                            startDownload();
                                                    }
                                            })
                            .setOnKeyListener(
                                            new DialogInterface.OnKeyListener() {
                                                    @Override
                                                    public boolean onKey(DialogInterface dialog, int keyCode,
                                                                    KeyEvent event) {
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

        /**
         * Swallows Back on the loading screen, so the activity ends only through the Cancel button
         * or a finished load.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        return true;
                }
                return super.dispatchKeyEvent(event);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

                super.onCreate(savedInstanceState);

                // Has to come before setContentView, or the window feature cannot be requested.
                requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

                // Registered before setContentView. soundManager must be set here, because onPause
                // dereferences it without a null check.
                registerAudioReceivers();

                setContentView(R.layout.loading);

                ProgressBar progressBar = (ProgressBar)findViewById(R.id.loading_progressBar);

                // A maximum of 100 lets the reported percentages be written to the bar as they
                // are.
                progressBar.setMax(100);

                ///--------Animation

                int []imageIds = new int[]{R.id.loading_imageA,R.id.loading_imageB};

                // The two images use the layout views A and B; the loop index doubles as each
                // image's id.
                jellyImages = new JellyImage[2];

                for(int i=0;i<jellyImages.length;i++)
                {
                        jellyImages[i] = new JellyImage();
                        jellyImages[i].init(imageIds[i], i);
                }


                // Only the first image starts moving; the second stays parked off-screen until
                // run() hands over to it.
                jellyImages[0].setActive(true);


                handler = new Handler();

                // Starts the frame loop. run() reposts itself with a 1 ms delay, so the images
                // update continuously until onDestroy removes the callbacks.
                handler.postDelayed(this, 1);

                keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);

				// Seeds the timeout before the first task runs; startDownload sets it again right
				// away.
				lastLoadTime = new Date().getTime();

				AppUtils.logTagged("onNeedDownload timeout_timer:" + lastLoadTime, "LoadingActivity",Log.VERBOSE);


        		startDownload();


        }

        @Override
        public void onDestroy() {

        	// On the main thread it finishes the teardown: it unregisters the ringer receiver and
        	// stops the frame loop. From any other thread it reposts itself to the UI thread, so
        	// the receiver and handler are only touched there.
        	if (Looper.myLooper() == Looper.getMainLooper()) {
        		super.onDestroy();

                if (ringerReceiver != null)
                        unregisterReceiver(ringerReceiver);
                handler.removeCallbacks(this);

        	}
        	else {

        		AppUtils.logTagged("xxxxx : onDestroy : run on ui"	, "s",Log.VERBOSE);

        		runOnUiThread(new Runnable() {
    	            @Override
    				public void run() {
    	                onDestroy();
    	            }
    			});
        	}

        }

        @Override
        public void onPause() {

                // Leaving for any reason other than finishing marks the sound as released and
                // stops music, effects and voice; restoreRingerState reverses this on return. When
                // finishing, the flag is reset to false here so it affects only this one pause.
                if (!finishing) {
                        soundManager.setReleased(true);
                        soundManager.stopBgm(true);
                        soundManager.stopAllSe();
                        soundManager.stopVoice();
                } else
                        finishing = false;

                super.onPause();
        }

        @Override
        public void onResume() {
                super.onResume();

                // While the lock screen blocks input, restoring is deferred to unlockReceiver on
                // ACTION_USER_PRESENT; otherwise the sound is restored at once.
                if (((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
                        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
                        registerReceiver(unlockReceiver, filter);
                } else {

                	restoreRingerState();

                }


            if (!keyguardManager.inKeyguardRestrictedInputMode())
            {
            	restoreRingerState();
            }

        }


        //-------Aniamtion

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

            // Only ACTION_DOWN is used; the touch point goes to both images and each one checks
            // whether it was hit.
            int eventCode = event.getAction();

            float x = event.getX();
            float y = event.getY();


            switch(eventCode){
            case MotionEvent.ACTION_DOWN:


                    for(int i=0;i<jellyImages.length;i++)
                            jellyImages[i].onTouch(x, y);

                    break;
            case MotionEvent.ACTION_MOVE:

                    break;
            case MotionEvent.ACTION_UP:

                    break;
            }


            return super.onTouchEvent(event);
    }

    /**
     * One frame of the animation. Both images advance, and when the moving image enters its hit
     * zone while the other is idle, the other starts from its start position. The frame then
     * schedules the next one.
     */
    @Override
    public void run()
    {
        for(int i=0;i<jellyImages.length;i++)
                jellyImages[i].update();

        // For example, if image 0 is untouched and its x drops below 50 while image 1 is parked,
        // image 1 begins moving. beginMove also runs the connectivity and timeout checks, so they
        // run once per hand-off.
        if(jellyImages[0].isInHitZone() && !jellyImages[1].isActive())
        {
                jellyImages[1].beginMove();
                jellyImages[1].placeAtStart();
        }
        if(jellyImages[1].isInHitZone() && !jellyImages[0].isActive())
        {
                jellyImages[0].beginMove();
                jellyImages[0].placeAtStart();
        }


        handler.postDelayed(this,1);
    }

    /**
     * One animated image on a four-phase cycle. Phase 0 plays the right-hand squash and moves to
     * 1; that animation's end moves to 2 and shifts x by -80. Phase 2 plays the left-hand squash
     * and moves to 3; that animation's end returns to 0 and shifts x by -60. Each full cycle
     * therefore moves the image 140 px left until it passes -300 and parks.
     */
    public class JellyImage
    {
            public int imageId = 0;

            private static final int MAX_FRAMES = 20;
            /**
             * Hit-zone limits used by isInHitZone: an untouched image qualifies below x 50, a
             * tapped one below 400 (twice 200), so a tap hands over earlier.
             */
            private static final float NEAR_THRESHOLD = 50.0f;
            private static final float FAR_THRESHOLD = 200.0f;
            private static final float SLIDE_OFFSET_A = -2.0f;
            private static final float SLIDE_OFFSET_B = -6.0f;
            /**
             * Taps count only from y = 300 px down to 300 plus twice the view height.
             */
            private static final float TOUCH_MIN_Y = 300;
            private static final float SCALE_MAX = 1.0f;
            private static final float SCALE_STEP = -0.5f;
            private static final float SPEED_FACTOR =0.035f;
            private static final float SCALE_MIN = 0.25f;
            /**
             * The right-hand squash runs 800 ms, or 400 ms after a tap; the left-hand squash uses
             * the RESET durations, 900 ms or 200 ms after a tap.
             */
            private static final int DURATION_LONG_MS = 800;
            private static final int DURATION_SHORT_MS = 400;
            private static final int RESET_DURATION_LONG_MS = 900;
            private static final int RESET_DURATION_SHORT_MS = 200;
            /**
             * Extra leftward jump for a tap outside phase 1, on top of the 60 px the left-hand
             * squash already moves.
             */
            private static final int SLIDE_STEP_SMALL = 40;

            int frameCount = 0;

            /**
             * True while the image travels across; update parks inactive images off-screen.
             */
            private boolean active = false;
            /**
             * Horizontal dpi, not the screen width, serves as the base for the start and park
             * positions.
             */
            private int screenXdpi;
            private float offsetX;
            private Bitmap currentBitmap;
            private ImageView imageView;

            private float xPosition;
            /**
             * Holds the current phase of the cycle described above; phases 1 and 3 mean an
             * animation is running and update waits for it to end.
             */
            private int animationPhase = 0;

            // Animation control flags

            boolean reversed = false;
            /**
             * Set by a successful tap and cleared by beginMove. It shortens the animations, widens
             * the hit zone and blocks further taps until the next move.
             */
            boolean touched = false;

            /**
             * Picks an image from n in 0 to 99: below 30 gives red, below 60 midori, below 90 blue
             * and the rest nyan, which works out to 30/30/30/10 percent. For example, n = 72 gives
             * blue.
             */
            private void loadRandomBitmap()
            {
                    Random random = new Random();
                    int n = random.nextInt(100);

                    if (n < 30) {
                            currentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.red);
                    } else if (n < 60) {
                            currentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.midori);
                    } else if (n < 90) {
                            currentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blue);
                    } else {
                            currentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nyan);
                    }

                    // The view keeps its old image if decoding returned null.
                    if (currentBitmap != null && imageView != null) {
                            imageView.setImageBitmap(currentBitmap);
                    }
            }

            /**
             * Marks the image as moving and clears the tap state, then checks the download. If the
             * device is offline, or more than TIMEOUT_MS has passed since lastLoadTime, it opens
             * the failure dialog. When both happen, dialogShowing lets only the first dialog
             * appear.
             */
            private void beginMove(){

            	active = true;
                touched = false;
                offsetX = 0;


                if (!isOnline())
                {

        	    	AppUtils.logTagged("onNeedDownload : OffLine", "LoadingActivity",Log.VERBOSE);

            		showLoadFailedDialog();

            	}

				// For example, a last report 301,000 ms ago exceeds the 300,000 ms limit.
				long elapsed = new Date().getTime()-lastLoadTime;

				if (elapsed > LoadingActivity.TIMEOUT_MS) {

					AppUtils.logTagged("jelly_reset timeout:" + elapsed, "LoadingActivity",Log.VERBOSE);
            		showLoadFailedDialog();
            	}

            }

            private void placeAtStart(){

            	float startOffset = 600;
        		// Start x is the horizontal dpi plus 600, for example 320 + 600 = 920.
        		xPosition = screenXdpi + startOffset;
            }


            /**
             * Hit-tests against a box from xPosition to xPosition plus the view width, and from y
             * 300 to 300 plus twice the view height. For example, with xPosition 500 and width
             * 100, a tap at x 550 and y 350 hits when the height is at least 25. A hit calls
             * beginMove first, because that call clears touched, and only then sets touched. In
             * phase 1 the image then jumps 80 px and replays the right-hand squash; otherwise it
             * jumps 40 px and plays the left-hand squash.
             */
            public void onTouch(float x, float y){

            	int left = (int)xPosition;

            	int width = imageView.getWidth();

            	int height = imageView.getHeight()*2;

            	if(!touched)
            	{
            	if(x >= left && x <= left+width && y >= TOUCH_MIN_Y && y <= TOUCH_MIN_Y+height){
            	AppUtils.logTagged("xxxxx : Touch", "LoadingActivity",Log.VERBOSE);
            		this.beginMove();

                    touched = true;

                    if (animationPhase == 1)
                    {
                    	xPosition -= 80.0f;
                    	playSlideRight();
                    }
                    else
                    {
                    	xPosition -= SLIDE_STEP_SMALL;
                    	playSlideLeft();
                    }

            	}
            	}



            }

            /**
             * Binds the image view, so it must run after setContentView. It loads a random image,
             * reads the horizontal dpi and places the image at its start position.
             */
            public void init(int viewId, int id){
            	imageId = id;

            	AppUtils.logTagged("xxxxx : Init image_id:" + viewId, "LoadingActivity",Log.VERBOSE);

            	  this.imageView= (ImageView)findViewById(viewId);

            	// Load a random image initially
                loadRandomBitmap();

            	// Horizontal screen density
                  Display display = getWindowManager().getDefaultDisplay();
                  DisplayMetrics outMetrics = new DisplayMetrics ();
              		display.getMetrics(outMetrics);

                  screenXdpi = (int)outMetrics.xdpi;
            	float startOffset = 600;
            	xPosition = screenXdpi + startOffset;
            }

            public void setActive(boolean active){
    			this.active = active;
            }

            /**
             * Puts the view at the origin so the translation from xPosition to xPosition - 80 sets
             * its on-screen x, then scales it as a squash. The end listener moves from phase 1 to
             * 2 and adds the -80 to xPosition, so the next animation starts where this one
             * stopped.
             */
            public void playSlideRight() {

                    imageView.layout(0, 0, 0 + imageView.getWidth(), 0 + imageView.getHeight());
                    AnimationSet animationSet = new AnimationSet(true);

                    // Width shrinks from 1.0 to 0.8 while height grows from 0.8 to 1.0; the pivot
                    // is given in pixels, at half the width across and one full width down.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(
                                    1.0f, 0.8f,
                                    0.8f, 1.0f,
                                    imageView.getWidth()/2, imageView.getWidth());

                    TranslateAnimation translateAnimation = new TranslateAnimation(xPosition, xPosition - 80.f, 0, 0);

                    animationSet.addAnimation(scaleAnimation);
                    animationSet.addAnimation(translateAnimation);
                    animationSet.setDuration(touched ? DURATION_SHORT_MS : DURATION_LONG_MS);

                    animationSet.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                    // The phase advances only if it is still 1, so the shift is
                                    // applied at most once for each phase-1 entry.
                                    if (animationPhase == 1)
                                    {
                                    	animationPhase = 2;
                                    	xPosition -= 80.f;
                                    }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                                    // Animation repeated - not used
                            }
                    });

                    imageView.startAnimation(animationSet);

            }

            /**
             * Mirrors playSlideRight: it widens while shrinking vertically and moves 60 px left.
             * Its end listener turns phase 3 back into 0 and adds the -60 to xPosition, which
             * completes one 140 px cycle.
             */
            public void playSlideLeft() {

                    imageView.layout(0, 0, 0 + imageView.getWidth(), 0 + imageView.getHeight());
                    AnimationSet animationSet = new AnimationSet(true);

                    ScaleAnimation scaleAnimation = new ScaleAnimation(
                                    0.8f, 1.0f,
                                    1.0f, 0.8f,
                                    imageView.getWidth()/2, imageView.getWidth());

                    TranslateAnimation translateAnimation = new TranslateAnimation(xPosition, xPosition - 60.0f, 0, 0);

                    animationSet.addAnimation(scaleAnimation);
                    animationSet.addAnimation(translateAnimation);
                    animationSet.setDuration(touched ? RESET_DURATION_SHORT_MS : RESET_DURATION_LONG_MS);

                    animationSet.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                    if (animationPhase == 3) {
                                            animationPhase = 0; // Reset for next cycle

                                            xPosition -= 60.0f;


                                    }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                                    // Animation repeated - not used
                            }
                    });

                    imageView.startAnimation(animationSet);

            }

            /**
             * An inactive image is parked at the dpi plus 900, for example 320 + 900 = 1220, and
             * nothing else happens. A moving image starts the next animation only in phase 0 or 2,
             * so an animation still running is never restarted by this loop.
             */
            public void update() {

            	if(active == false){
            		float parkOffset = 900;
            		xPosition = screenXdpi + parkOffset;

            		int x = (int)xPosition;

            		imageView.layout(x, 0, x + imageView.getWidth(), 0 + imageView.getHeight());

                		return;
            	}

                    switch (animationPhase) {
                        case 0:


                                playSlideRight();

                            animationPhase = 1;
                                break;

                        case 2:

                                playSlideLeft();
                            animationPhase = 3;
                                break;
                }


                // From a start of 920 (320 dpi), x falls by 140 per cycle to 80 after six cycles
                // and -340 after nine; there it passes -300, gets a new image and parks.
                if(xPosition <-300)
                {
                	loadRandomBitmap();
                	active = false;

                }

                frameCount++;
            }

            public boolean isActive(){
            	return active;
            }


            /**
             * True only for a moving image past its limit: below 50 when untouched, below 400
             * after a tap.
             */
            public boolean isInHitZone(){

            	if(touched)
            	{
            	if(active && xPosition<FAR_THRESHOLD*2)
            		return true;
            	}
            	else
            	{
            	if(active && xPosition<NEAR_THRESHOLD)
            		return true;
            	}

            	return false;
            }


    }


        /**
         * One-shot receiver: after the user unlocks, it restores the sound and unregisters itself,
         * matching the registration made in onResume.
         */
        private class UserPresentReceiver extends BroadcastReceiver {

                @Override
                public void onReceive(Context context, Intent intent) {
                        restoreRingerState();
                        unregisterReceiver(unlockReceiver);
                }

        }

}
