/*
 * Exposes methods to page JavaScript through the WebView bridge and forwards them to
 * WebViewAppDraActivity. onPageChanged starts a load and updates the menu for matching page names.
 * It then sets the activity's static pageChanged flag and posts a hide-and-refresh 80 ms later.
 * parseViewerId copies the opensocial_viewer_id query value into the activity.
 */
package net.talveren.android.pf.greeapp1a;

import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * その他Javascript起動Ｉｎｔｅｒｆａｃｅ
 */
class LauncherJsInterface
{

    private WebViewAppDraActivity activity;
    
    /**
     * コンストラクタ
     * @param activity
     */
    public LauncherJsInterface( WebViewAppDraActivity activity )
    {
    	AppUtils.logTagged("LauncherJSInterface-constructor" ,"dragon" ,1);
        this.activity = activity;
    }

    	
    /**
     * 画面遷移イベント。
     * @param pageName
     */
    @JavascriptInterface
    public void onPageChanged( final String pageName )
    {
    	AppUtils.logTagged("LauncherJSInterface-pageChanged" ,"dragon" ,1);
    	
    	System.out.println("JS:" + pageName);
    	
    	// Both substrings must be present. A name containing only "k_dc" skips the menu update but
    	// still sets pageChanged and schedules the refresh.
    	if(pageName.indexOf("k_sf") !=-1 && pageName.indexOf("k_dc") !=-1 ){
    	    activity.webViewDidStartLoad();
    	    
	    AppUtils.logTagged("  LauncherJSInterface-pageChanged-call[updateMenu] >>>", "dragon" ,3);
    	    activity.updateMenu( pageName );
    	}

    	WebViewAppDraActivity.pageChanged = true;
    	
        new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				activity.setHiddenState( true );
				activity.refreshWebView();
			}        	
        }, 80);
    }
    
    /**
     * URLのクエリからopensocial_viewer_idを取得する
     * @param url
     */
    @JavascriptInterface
    public void parseViewerId(String url)
    {
        // For "a?x=1&opensocial_viewer_id=42&b", "b" has no "=" and is skipped, and the id becomes
        // "42". A value that itself contains "=" splits into more than two parts and is also
        // skipped. If the key repeats, the last match wins.
        String[] urlArray = url.split("\\?");

        if(urlArray.length > 1){
            String[] queries = urlArray[1].split("&");
            for (int i = 0; i < queries.length; i++) {
                String name[] = queries[i].split("=");
                if (name.length != 2) {
                    continue;
                }
                if (name[0].equals("opensocial_viewer_id")) {
                    activity.opensocialViewerId  = new String(name[1]);
                }
            }
        }
    }

}
