/*
 * Activity with no behavior of its own beyond default Activity creation.
 */
package net.talveren.android.pf.greeapp1a;

import android.app.Activity;
import android.os.Bundle;

public class DraColleAppG extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
