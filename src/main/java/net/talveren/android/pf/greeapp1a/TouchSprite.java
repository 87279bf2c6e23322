/*
 * Bitmap button drawn on a Canvas, with a normal and a pressed image, an optional centered label,
 * and a frame-stepped fade and slide. Callers call step once per frame, which counts down
 * startFade's delay and then moves alpha and offsetX toward their targets. They call draw to paint
 * the sprite, and pass touch events to updateHighlight and onTouchUp. A press calls run only when
 * the sprite is fully opaque, highlighted and released inside its bounds.
 */
package net.talveren.android.pf.greeapp1a;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;

/**
 * タッチ可能なスプライトクラス
 */
class TouchSprite implements Callback{

	public Bitmap		imgNormal, imgPressed;
	public Rect		imgSrcRect;
	public int			width=0, height=0, baseX=0, y=0, offsetX=0, alpha=255;
	public boolean		highlighted=false;
	public String		text=null;

	
	private int			delayFramesLeft=0,
						animationToAlpha=0,
						fadeFramesLeft=0,
						animationToOffsetX=0;

    	
	/**
     * コンストラクタ
     */
	public TouchSprite(){
	}

	/**
	 * コンストラクタ
	 * @param res
	 * @param scale  画像スケール指定
	 * @param resIdNormal  非アクティブ時の画像リソースＩＤ
	 * @param resIdPressed アクティブ時の画像リソースＩＤ
	 */ 
	public TouchSprite(Resources res, float scale, int resIdNormal,
			int resIdPressed) {
		imgNormal = BitmapFactory.decodeResource(res, resIdNormal);
		imgPressed = BitmapFactory.decodeResource(res, resIdPressed);
		// imgNormal's size is the source rectangle for both images. The drawn size is scaled, so a
		// 200x80 bitmap at scale 1.5 is drawn at 300x120.
		imgSrcRect = new Rect(0, 0, imgNormal.getWidth(), imgNormal.getHeight());
		width = (int)(imgNormal.getWidth() * scale);
		height = (int)(imgNormal.getHeight() * scale);
	}

	
	/**
	 * タッチ座標がスプライト内にあるか
	 * @param event
	 * @return スプライト内ならtrue
	 */
	private boolean hitTest(MotionEvent event) {
		// The drawn and hit-tested left edge is baseX + offsetX, so sliding moves the touch area
		// with the image.
		Rect rect = new Rect(baseX + offsetX, y, baseX + width + offsetX, y + height);
		return rect.contains((int)event.getX(), (int)event.getY());
	}


	/**
	 * 現在の座標と不透明度でスプライトを描画する
	 */
	public void draw(Canvas canvas) {
		if (alpha == 0) {
			return;
		}
		
		// The paint's alpha fades the bitmap; the label is drawn white at the same alpha.
		int color = Color.argb(alpha, 255, 255, 255);
		
		//描画場所
		Rect rect = new Rect(baseX + offsetX, y, baseX + width + offsetX, y + height);
		Paint p = new Paint();
		p.setColor(color);
		canvas.drawBitmap(highlighted ? imgPressed : imgNormal, imgSrcRect, rect, p);
		
		if (text != null) {
			Paint strPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Half the sprite height, for example 60 for a height of 120.
			strPaint.setTextSize(height / 2);
			strPaint.setColor(color);
			strPaint.setTypeface(Typeface.DEFAULT_BOLD);
			strPaint.setTextAlign(Paint.Align.CENTER);
			
			Paint.FontMetrics metrics = strPaint.getFontMetrics();
			float adjustY = (metrics.ascent + metrics.descent / 2) / 2;
			canvas.drawText(text, (rect.left + rect.right) / 2, (rect.top + rect.bottom) / 2- adjustY,
					strPaint);
		}
	}

	@Override
	public void run() {
	}

	public void updateHighlight(MotionEvent event) {
		if (alpha < 255) {
			// アニメーション中にはタッチされない
			return;
		}
		highlighted = hitTest(event);
	}
	
	public int getDelayFrames(){
		return delayFramesLeft;
	}

	/**
	 * Replaces any fade in progress; the counters restart from these values.
	 */
	public void startFade(int duration, int delay, int toAlpha, int toOffsetX) {
		animationToAlpha = toAlpha;
		animationToOffsetX = toOffsetX;
		fadeFramesLeft = duration;
		delayFramesLeft = delay;
	}


	/**
	 * 1フレーム進める
	 * 目標の座標や不透明度との差分を残りフレーム数で割って少しずつ近づける
	 */
	public void step() {
		if (delayFramesLeft > 0) {
			delayFramesLeft--;
			return;
		}
		if (fadeFramesLeft > 0) {
			// Each frame covers the remaining gap divided by the frames left, truncated to an int,
			// and the last frame divides by 1, so it lands exactly on the target. For alpha 0 to
			// 255 over 4 frames: 63, 127, 191, 255.
			offsetX += (animationToOffsetX - offsetX) / fadeFramesLeft;
			alpha += (animationToAlpha - alpha) / fadeFramesLeft;
			fadeFramesLeft--;
		}
	}
	
	/**
	 * アップ時にタッチされていたら反応する。
	 * @param event
	 */
	public void onTouchUp(MotionEvent event) {
	    if(hitTest(event)) {

		AppUtils.logTagged( text + " alpha:" + alpha + " isOn:" + highlighted, "dra" ,1);
	    }
		// alpha == 255 means a fading sprite cannot fire, and the fresh hitTest means a finger
		// that slid off before release does not fire either.
		if (alpha == 255 && highlighted && hitTest(event)) {
			// ボタンを押したことを検知
			run();
		}
		// Cleared on every release, whether or not run fired.
		highlighted = false;
	}
}
