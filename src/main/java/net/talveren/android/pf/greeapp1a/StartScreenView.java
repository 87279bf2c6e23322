/*
 * Draws the start screen on a SurfaceView: a background bitmap scaled to the screen width and
 * centred vertically, plus a start button shown only after setButtonEnabled(true). A separate
 * thread, started in surfaceCreated and stopped in surfaceDestroyed, repaints every 50 ms from
 * fields that the touch handler changes on the main thread. Releasing a touch inside the button
 * sends a Message with obj "0" to the Handler given by the owning activity.
 */
package net.talveren.android.pf.greeapp1a;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

class StartScreenView extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {

	private Rect backgroundSrc;
	private Rect backgroundDst;
	
	private Rect buttonSrc;
	private Rect buttonDst;
	
	private SurfaceHolder holder;
	/**
	 * Non-null while the draw loop should run; volatile so the loop sees it cleared from
	 * surfaceDestroyed.
	 */
	private volatile Thread drawThread;
	/**
	 * Until this is true, the button is neither drawn nor touchable.
	 */
	private boolean buttonEnabled = false;
	private boolean ready = false;
	
	public void setButtonEnabled(boolean state)
	{
		buttonEnabled = state;
	}
	
	/**
	 * Consumes every key except volume up and down.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return super.dispatchKeyEvent(event);
		default:
			return true;
		}
	}
	
	private Bitmap buttonBitmap;
	private Bitmap buttonPressedBitmap;
	private Bitmap backgroundBitmap;
	private int screenWidth;
	private int screenHeight;
	boolean buttonPressed;

	Handler messageHandler;

	public StartScreenView(Context context, Handler h) {
		super(context);

		// メッセージをActivityに通知するためのハンドラ
		messageHandler = h;

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display dsp = wm.getDefaultDisplay();
		screenWidth = dsp.getWidth();
		screenHeight = dsp.getHeight();

		Resources r = getResources();

		// 背景画像を読み込み、画面幅に合わせて拡大縮小する
		backgroundBitmap = BitmapFactory.decodeResource(r,
				R.drawable.start_640);
		// Example: a 640-pixel-wide bitmap on a 1080-wide, 1920-high screen gives scaling 1.6875.
		// A 960-pixel height then becomes 1620, leaving a top margin of (1920 - 1620) / 2 = 150.
		float scaling = ((float)screenWidth) / backgroundBitmap.getWidth();
		int backgroundTopMargin = (screenHeight - ((int) (backgroundBitmap.getHeight() * scaling))) / 2;
		
		backgroundSrc = new Rect(0, 0, backgroundBitmap.getWidth(),
				backgroundBitmap.getHeight());
		backgroundDst = new Rect(0, backgroundTopMargin, (int) (backgroundBitmap.getWidth() * scaling),
				backgroundTopMargin + (int) (backgroundBitmap.getHeight() * scaling));


		// ボタン画像を読み込み
		buttonBitmap = BitmapFactory.decodeResource(r,
				R.drawable.start640_bt1);
		buttonPressedBitmap = BitmapFactory
				.decodeResource(r, R.drawable.start640_bt1_on);
		// The button uses the background's scale factor, so it keeps its size relative to the
		// artwork.
		int buttonWidth = (int) (buttonBitmap.getWidth() * scaling);
		int buttonHeight = (int) (buttonBitmap.getHeight() * scaling);
		int buttonLeft = (screenWidth - buttonWidth) / 2;

		// Places the button top at 590 on a 640-wide layout. At width 1080 this is 995 pixels,
		// which is then shifted down by the background margin (150 in the example above, giving
		// 1145).
		int buttonTop = (int) (1.0f * screenWidth / 640 * 590);

		buttonSrc = new Rect(0, 0, buttonBitmap.getWidth(),
				buttonBitmap.getHeight());
		buttonDst = new Rect(buttonLeft, buttonTop + backgroundTopMargin, buttonLeft + buttonWidth, buttonTop + buttonHeight + backgroundTopMargin);

		holder = getHolder();
		holder.addCallback(this);

		buttonPressed = false;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are swallowed while the button is disabled.
		if (!buttonEnabled) {
			return true;
		}
		
		int motionEventAction = event.getAction();
		int savedAndMaskedAction = motionEventAction & MotionEvent.ACTION_MASK;

		switch (savedAndMaskedAction) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// タッチした場所がボタンの矩形内かどうかを判定
			if (buttonDst.contains((int) event.getX(), (int) event.getY())) {
				buttonPressed = true;
			}
			break;
		// Tracks the finger so the pressed image shows only while the finger is over the button.
		case MotionEvent.ACTION_MOVE:
			// タッチ位置の移動時にもボタンの矩形内かどうかをチェックする
			buttonPressed = buttonDst.contains((int) event.getX(),
					(int) event.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// タッチした場所がボタンの矩形内かどうかを判定
			if (buttonDst.contains((int) event.getX(), (int) event.getY())) {
				// Only a release inside the button rectangle sends the message; releasing outside
				// sends nothing.
				Message msg = Message.obtain();
				msg.obj = "0";
				messageHandler.sendMessage(msg);
				buttonPressed = false;
			}
			break;
		}

		// 手動で再描画させる
		invalidate();

		return true;
	}

	@Override
	public void run() {
		// 描画スレッドがnullでない限り描画を繰り返す
		while (drawThread != null) {
			// lockCanvas can return null when the surface is not available; that frame is skipped,
			// and the loop still sleeps.
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				// 描画処理

				// 背景を黒で塗りつぶし
				canvas.drawColor(Color.BLACK);

				// 背景画像を描画
				canvas.drawBitmap(backgroundBitmap, backgroundSrc, backgroundDst,
						null);

				// ボタン画像を描画
				if (buttonEnabled)
				{
					canvas.drawBitmap(buttonPressed ? buttonPressedBitmap : buttonBitmap,
							buttonSrc, buttonDst, null);
				}

				holder.unlockCanvasAndPost(canvas);
			}

			// 一定時間スリープして途切れ書き防止。
			try {
				// About 20 frames per second; the loop re-checks drawThread after each sleep.
				Thread.sleep(50);
			} catch (Exception e) {
			}

		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// サーフェイスの状態が変わった際に実行
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// サーフェイス作成時に実行
		drawThread = new Thread(this);
		drawThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// サーフェイス破棄時に実行
		Thread thread = drawThread;
		// Clearing the field ends the loop after its current pass, so join waits for at most one
		// frame plus the 50 ms sleep.
		drawThread = null;
		// The surface is released once this returns, so the loop's last frame must be done.
		try {
			thread.join();
		} catch (InterruptedException e) {
		}
	}
}
