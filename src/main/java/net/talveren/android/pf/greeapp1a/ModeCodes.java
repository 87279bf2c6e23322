/*
 * Integer codes for three load states: none 0, loading 1 and ready 2. The constructor takes a
 * Context but keeps nothing.
 */
package net.talveren.android.pf.greeapp1a;

import android.content.Context;

/**
 * 状態定数
 */
public class ModeCodes {
    public static final int modeNone = 0;
    public static final int modeLoading = 1;
    public static final int modeReady = 2;

    /**
     * コンストラクタ
     *
     * @param context
     */
    public ModeCodes(Context context) {
    }
}
