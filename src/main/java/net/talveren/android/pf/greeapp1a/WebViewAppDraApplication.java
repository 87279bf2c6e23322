/*
 * Initialises ApiStrings with an XML configuration resource when the application process starts,
 * before any activity runs.
 */
package net.talveren.android.pf.greeapp1a;

import android.app.Application;

import net.talveren.asdk.api.ApiStrings;

/**
 * WebViewAppDraアプリケーション
 */

public class WebViewAppDraApplication extends Application {

	public void initSdk() {

		ApiStrings.initialize(getApplicationContext(), R.xml.gree_platform_configuration, null);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        
        initSdk();

    }
}
