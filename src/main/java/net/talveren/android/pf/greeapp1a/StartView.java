/*
 * Draws the start screen on a SurfaceView from its own thread: a scaled background, four
 * TouchSprite buttons that fade and slide between stages, and an animated loading indicator.
 * Touches update button highlights, and a release fires a button's run. Those runs move the screen
 * through FIRST, SELECT_GRADE and DONE via setStage, which starts each button's fade. Login
 * choices reach the Handler given to the constructor as "login" or "guest" strings. The draw
 * thread starts in surfaceCreated and stops in surfaceDestroyed, which clears the volatile thread
 * field and joins it.
 */
package net.talveren.android.pf.greeapp1a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * スタート画面用のビュークラス
 */
class StartView extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {

	// SurfaceView用関連
	private volatile Thread thread;
	private SurfaceHolder holder;

	// 状態遷移ステート
	enum ScreenState {
		FIRST, SELECT_GRADE, DONE, MAX
	};

	// 定数設定
	static final int NONE = 0;
	static final int ONE = 1;
	static final int TWO = 2;
	static final int THREE = 3;
	static final int FOUR = 4;

	/**
	 * Extra frames the guest button waits behind the login button, so their slides are staggered.
	 */
	static final int STAGGER_FRAMES = 1;

	/**
	 * Frames for each stage change; at one 25 ms sleep per frame, 7 frames take about 175 ms plus
	 * drawing time.
	 */
	static final int FADE_FRAMES = 7;
	/**
	 * Number of loading images; run() shows each for two frames, so one cycle is 16 frames.
	 */
	static final int LOADING_FRAME_COUNT = 8;

	// 画面サイズ
	int screenWidth, screenHeight;

	// 背景フィールド
	private Bitmap background;
	private Rect backgroundSrc;
	private Rect backgroundDst;

	// ボタン関連フィールド
	private TouchSprite[] buttons;

	// ローディング関連フィールド
	private Bitmap[] loadingFrames;
	private Rect loadingSrc;
	private Rect loadingDst;
	/**
	 * Ranges over 0..255: it rises by 8 per frame in DONE and otherwise falls by 16.
	 */
	private int loadingAlpha = 0;
	private int loadingFrame = 0;

	// 状態遷移系
	private ScreenState stage = ScreenState.FIRST;

	private boolean ready = false;
	/**
	 * Receives messages whose obj is the result string from postResult.
	 */
	Handler handler;

	/**
	 * ボタンを描画する
	 * 
	 * @param canvas
	 * @param bitmap
	 * @param src
	 * @param dst
	 * @param drawX
	 * @param text
	 * @param alpha
	 */
	private void drawButton(Canvas canvas, Bitmap bitmap, Rect src, Rect dst,
			int drawX, String text, int alpha) {

		// The alpha tints a white paint, so the bitmap and its label fade together; the Rect is
		// copied and shifted by drawX, which leaves the caller's dst unchanged.
		int color = Color.argb(alpha, 255, 255, 255);

		Rect dstCopy = new Rect(dst);
		dstCopy.left += drawX;
		dstCopy.right += drawX;

		Paint paint = new Paint();
		paint.setColor(color);
		canvas.drawBitmap(bitmap, src, dstCopy, paint);

		if (text != null) {
			Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintText.setTextSize(35);
			paintText.setColor(color);
			paintText.setTypeface(Typeface.DEFAULT_BOLD);
			paintText.setTextAlign(Paint.Align.CENTER);

			Paint.FontMetrics fm = paintText.getFontMetrics();
			// ascent is negative, so subtracting half of it moves the baseline down to centre the
			// text. For example, ascent -32 gives off -16 and a baseline 16 pixels below the
			// centre.
			float off = (fm.ascent) / 2;

			canvas.drawText(text, (dstCopy.left + dstCopy.right) / 2,
					(dstCopy.top + dstCopy.bottom) / 2 - off, paintText);
		}
	}

	/**
	 * ステージを設定する
	 * 
	 * @param a
	 */
	private void setStage(ScreenState a) {
		// Entering the current stage again does nothing, so repeated taps do not restart the
		// fades.
		if (stage == a) {
			return;
		}

		// 背景の表示幅
		int width = backgroundDst.right - backgroundDst.left;

		switch (a) {
		// FIRST brings the start button to alpha 255 at offset 0. The two login buttons go to
		// alpha 0 while moving one width right, the guest button STAGGER_FRAMES later, and the
		// back button goes to alpha 0.
		case FIRST:
			buttons[0].startFade(FADE_FRAMES, 0, 255, 0);
			buttons[1].startFade(FADE_FRAMES, 0, 0, width);
			buttons[2].startFade(FADE_FRAMES, STAGGER_FRAMES, 0, width);
			buttons[3].startFade(FADE_FRAMES, NONE, 0, NONE);
			break;
		case SELECT_GRADE:
			// Returning from DONE delays these fades by 100 frames, about 2.5 s at 25 ms per
			// frame; coming from FIRST they start at once.
			int frame = NONE;
			if (stage == ScreenState.DONE) {
				frame = 100;
			} else {
				frame = NONE;
			}

			buttons[0].startFade(FADE_FRAMES, frame, 0, -width);
			buttons[1].startFade(FADE_FRAMES, frame, 255, 0);
			buttons[2].startFade(FADE_FRAMES, frame + STAGGER_FRAMES, 255, 0);
			buttons[3].startFade(FADE_FRAMES, frame, 255, 0);
			break;

		case DONE:
			// ボタンにディレイを与える
			buttons[0].startFade(10, 10, 0, -width);
			buttons[1].startFade(10, 10, 0, 0);
			buttons[2].startFade(10, 10, 0, 0);
			buttons[3].startFade(10, 10, 0, 0);
			break;
		}
		// Assigned after the switch so the SELECT_GRADE case can still see the previous stage.
		stage = a;
	}

	/**
	 * ステージをグレード選択ステージに設定するようなインターフェイス
	 */
	public void selectGrade() {
		setStage(ScreenState.SELECT_GRADE);
	}

	/**
	 * 結果を通知するようなインターフェイス
	 * 
	 * @param string
	 */
	public void postResult(String string) {
		// The result string travels in obj; the handler passed to the constructor must be non-null
		// for this send.
		Message msg = Message.obtain();
		msg.obj = string;
		handler.sendMessage(msg);
	}

	/**
	 * ステージを完了状態にするようなインターフェイス
	 */
	public void showComplete() {
		setStage(ScreenState.DONE);
	}

	/**
	 * ゲストログインのステージ変更
	 */
	protected void guestLogin() {
		// Moving to DONE before reporting starts the loading indicator fading in as the result is
		// sent.
		setStage(ScreenState.DONE);
		postResult("guest");
	}

	/**
	 * 認証エラーが起きた際にメッセージを表示する
	 */
	protected void showAuthError() {
		AppUtils.logTagged("AuthActivity:onError", "AuthActivity", 1);

		// The dialog can only be closed through OK, which does nothing more; the stage stays as it
		// was.
		AlertDialog.Builder ab = new AlertDialog.Builder(this.getContext());

		ab.setMessage("認証に失敗しました。通信状況が悪い場合や、端末の日時設定が正しくない場合などにこの問題が起きる可能性があります。");
		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				// OKが押された時は何もしない
			}
		});
		ab.setCancelable(false);
		ab.show();
	}

	/**
	 * リセットしてグレード選択ステージに戻す
	 */
	public void resetToGradeSelection() {
		// Only DONE goes back, and setStage then applies its 100-frame delay; from FIRST or
		// SELECT_GRADE this does nothing.
		if (stage == ScreenState.DONE) {
			setStage(ScreenState.SELECT_GRADE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		event.getPointerCount();
		// Masking the action gives the same code for the first and any later pointer, so extra
		// fingers are treated like the first one.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Down and move only update highlights; a button acts on release, not on press.
			for (int i = 0; i < 4; i++) {
				// タッチイベントの対象となっているボタンのハイライトを行う
				buttons[i].updateHighlight(event);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			for (int i = 0; i < 4; i++) {
				// In DONE a release clears highlights instead of running button actions, so no
				// button fires while loading.
				if (stage == ScreenState.DONE) {
					// DONE状態ではハイライトを消す
					buttons[i].highlighted = false;
				} else {
					// 画面上を放したときはボタンのonTouchUpメソッドを実行させる
					buttons[i].onTouchUp(event);
				}
			}
		default:
			break;
		}
		// 再描画を要求する
		this.invalidate();
		return true;
	}

	/*
	 * スレッドで動作しているメイン処理
	 * 
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Loops while thread is non-null; surfaceDestroyed clears it, which ends the loop after
		// the current pass. Each pass draws the background, steps and draws every button, updates
		// the loading alpha, then sleeps 25 ms.
		while (thread != null) {
			// キャンバスを取得
			Canvas canvas = holder.lockCanvas();
			// lockCanvas may return null when the surface is not ready; that frame is skipped but
			// the loop still sleeps.
			if (canvas != null) {
				// キャンバスにカラーをセットし描画前に初期化する
				canvas.drawColor(Color.BLACK);

				// 背景画像の設定
				canvas.drawBitmap(background, backgroundSrc, backgroundDst,
						null);
				for (int i = 0; i < 4; i++) {
					// 各ボタンの描画処理
					buttons[i].step();
					buttons[i].draw(canvas);
				}
				if (stage == ScreenState.DONE) {
					loadingAlpha += 8;
					if (loadingAlpha > 255) {
						loadingAlpha = 255;
					}
				} else if (buttons[0].getDelayFrames() == 0) {
					loadingAlpha -= 16;
					if (loadingAlpha < 0) {
						loadingAlpha = 0;
					}
				}
				if (loadingAlpha > 0) {
					// loadingFrame counts 0..15 and is halved to pick the image, so each of the 8
					// bitmaps stays for two frames.
					loadingFrame++;
					loadingFrame %= LOADING_FRAME_COUNT * 2;

					int color = Color.argb(loadingAlpha, 255, 255, 255);

					Paint paint = new Paint();
					paint.setColor(color);
					canvas.drawBitmap(loadingFrames[loadingFrame / 2],
							loadingSrc, loadingDst, paint);
				}
				holder.unlockCanvasAndPost(canvas);
			}

			try {
				Thread.sleep(25);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * サーフェスが変化した時に呼ばれるメソッド
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/**
	 * サーフェスが生成された時に呼ばれるメソッド
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		// Threadインスタンス生成→スレッド開始設定
		thread = new Thread(this);
		// Each new surface gets a fresh draw thread that runs run().
		thread.start();
	}

	/**
	 * サーフェスが破棄される時に呼ばれるメソッド
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		Thread drawThread = thread;
		// Clearing the volatile field is the stop signal that run() checks on each pass.
		thread = null;
		// The surface is released once this returns, so the loop's last frame must be done.
		try {
			drawThread.join();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * コンストラクタ。ボタンの設定部分等のオブジェクト生成を行う。
	 * 
	 * @param context
	 *            Android上のコンテキスト
	 * @param h
	 *            ハンドラ
	 */
	public StartView(Context context, Handler h) {
		super(context);

		handler = h;

		// ディスプレイのオリジナルの縦横のサイズを取得
		Display disp = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display size is read once here; every later layout value is derived from it.
		screenWidth = disp.getWidth();
		screenHeight = disp.getHeight();

		// resourcesオブジェクト取得
		Resources res = getResources();

		// 背景画像
		background = BitmapFactory.decodeResource(res, R.drawable.start_640);

		// 縦横の画面サイズの比率
		float scaleScreen = screenWidth / (float) background.getWidth();
		// scaleScreen fits the background to the screen width, and scaleHeight maps positions from
		// a 640-pixel-wide design. On a 1080-wide screen scaleHeight is 1.6875, so design y 590
		// becomes 995.
		float scaleHeight = screenWidth / (float) 640;
		// 縦横の画面サイズの差を取得(縦サイズが大きい場合)
		int restHeight = (screenHeight - (int) (background
				.getHeight() * scaleScreen)) / 2;

		// 画面サイズに合わせて表示サイズを変更する。
		int screenRangeWidth = (int) (scaleScreen * background.getWidth());
		backgroundSrc = new Rect(0, 0, background.getWidth(),
				background.getHeight());
		// restHeight centres the scaled background vertically. For example, a 1080x1920 screen and
		// a 640x960 background give a drawn height of 1620 and restHeight 150; the value is
		// negative when the scaled image is taller than the screen.
		backgroundDst = new Rect(0, restHeight, (int) (scaleScreen * background
				.getWidth()),
				(int) (scaleScreen * background.getHeight()) + restHeight);

		// ボタンの設定
		buttons = new TouchSprite[4];
		buttons[0] = new TouchSprite(res, scaleScreen, R.drawable.start640_bt1,
				R.drawable.start640_bt1_on) {

			@Override
			public void run() {
				setStage(ScreenState.SELECT_GRADE);
			}
		};
		// x方向上の真ん中
		buttons[0].baseX = (screenWidth - buttons[0].width) / 2;
		buttons[0].y = (int) (scaleHeight * 590) + restHeight;
		buttons[1] = new TouchSprite(res, scaleScreen, R.drawable.gree_login_bt,
				R.drawable.gree_login_bt_on) {
			@Override
			public void run() {
				setStage(ScreenState.DONE);
				postResult("login");
			}
		};
		// x方向上の真ん中
		buttons[1].baseX = (screenWidth - buttons[1].width) / 2;
		buttons[1].y = (int) (scaleHeight * 640) + restHeight;
		buttons[1].alpha = 0;
		// The initial stage is FIRST and setStage(FIRST) returns early, so these start values must
		// already match the FIRST layout: transparent and one width to the right.
		buttons[1].offsetX = screenRangeWidth;

		buttons[2] = new TouchSprite(res, scaleScreen,
				R.drawable.guest_login_bt, R.drawable.guest_login_bt_on) {
			@Override
			public void run() {
				guestLogin();
			}
		};
		// x方向上の真ん中
		buttons[2].baseX = (screenWidth - buttons[2].width) / 2;
		buttons[2].y = (int) (scaleHeight * 540) + restHeight;
		buttons[2].alpha = 0;
		buttons[2].offsetX = screenRangeWidth;

		// 戻るボタン(ステージを最初の状態に戻す)
		buttons[3] = new TouchSprite(res, scaleScreen, R.drawable.back,
				R.drawable.back) {
			@Override
			public void run() {
				setStage(ScreenState.FIRST);
			}
		};
		buttons[3].baseX = 0;
		buttons[3].y = restHeight;
		// The back button starts hidden at the top-left corner of the background.
		buttons[3].alpha = 0;

		// ローディング画像の設定
		loadingFrames = new Bitmap[LOADING_FRAME_COUNT];
		loadingFrames[0] = BitmapFactory.decodeResource(res,
				R.drawable.now_loading1);
		loadingFrames[1] = BitmapFactory.decodeResource(res,
				R.drawable.now_loading2);
		loadingFrames[2] = BitmapFactory.decodeResource(res,
				R.drawable.now_loading3);
		loadingFrames[3] = BitmapFactory.decodeResource(res,
				R.drawable.now_loading4);
		loadingFrames[4] = BitmapFactory.decodeResource(res,
				R.drawable.now_loading5);
		loadingFrames[5] = BitmapFactory.decodeResource(res,
				R.drawable.now_loading6);
		loadingFrames[6] = BitmapFactory.decodeResource(res,
				R.drawable.now_loading7);
		loadingFrames[7] = BitmapFactory.decodeResource(res,
				R.drawable.now_loading8);
		// The source and destination Rects are sized from the first frame and used for all eight
		// images.
		loadingSrc = new Rect(0, 0, loadingFrames[0].getWidth(),
				loadingFrames[0].getHeight());

		int loadingLeft = (int) (screenWidth - scaleScreen * loadingFrames[0]
				.getWidth()) / 2;
		// Placed at the same design y of 540 as the guest button and centred horizontally.
		loadingDst = new Rect(loadingLeft, (int) (scaleHeight * 540) + restHeight,
				loadingLeft + (int) (scaleScreen * loadingFrames[0].getWidth()),
				(int) (scaleScreen * loadingFrames[0].getHeight())
						+ (int) (scaleHeight * 540) + restHeight);

		// サーフェス生成に伴うイベントリスナーを自身に設定
		holder = getHolder();
		// Through this callback surfaceCreated and surfaceDestroyed start and stop the draw
		// thread.
		holder.addCallback(this);
	}

	// ステージについて
	// 初期状態はFIRST。FIRST→SELECT_GRADE→DONE
	// 戻るボタンでFIRSTへ戻り、resetToGradeSelection()でDONEからSELECT_GRADEへ戻る
}
