/*
 * FrameLayout subclass adding nothing; both constructors, for code and for XML inflation, pass
 * straight to the framework.
 */
package net.talveren.android.pf.greeapp1a;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DraFrameLayout extends FrameLayout {

	public DraFrameLayout(Context context) {
		super(context);
	}

	public DraFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
