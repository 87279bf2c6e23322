/*
 * HorizontalScrollView whose touch interception reports no interception when the base class
 * throws, so the touch reaches the child views; the constructors only pass their arguments on.
 */
package net.talveren.android.pf.greeapp1a;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * 
 * HorizontalScrollView をサブクラスにしたもの
 * 
 * onInterceptTouchEvent で発生した例外を無視して false を返す
 * 
 */
public class MyHorizontalScrollView extends HorizontalScrollView {
	
	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHorizontalScrollView(Context context) {
		super(context);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// false is the result whenever the base call throws.
		boolean ret = false;
		
		// 例外は無視する
		try {
			ret = super.onInterceptTouchEvent(ev);
		} catch (Exception e) {
		}
		
		return ret;
	}
}
