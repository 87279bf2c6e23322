package net.talveren.android.pf.greeapp1a;

import android.app.Activity;
import android.os.Bundle;

/**
 * Provides a base activity for Dra.
 */
public abstract class DraActivity extends Activity {

    /**
     * Adds nothing beyond the Activity lifecycle call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
