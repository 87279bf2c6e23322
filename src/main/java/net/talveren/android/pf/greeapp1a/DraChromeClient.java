/*
 * Chrome client that turns WebView page-load progress into start and finish calls on the hosting
 * activity, and shows JavaScript alert() messages as short toasts. onProgressChanged runs the
 * superclass handling first, then uses loadStarted as a latch: the first progress above 0 starts a
 * load, and 100 finishes it and re-arms the latch. Only in container mode does the activity also
 * get webViewDidStartLoad; otherwise the progress bar is toggled when the field is non-null.
 */
package net.talveren.android.pf.greeapp1a;

import android.content.Context;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * ChromeClient拡張
 */
class DraChromeClient extends DraWebViewAppBase {

	private WebViewAppDraActivity	host;
	private WebViewAppDraActivity   activity;	
			/**
			 * Set when progress first goes above 0 and cleared at 100, so the start handling runs
			 * once per load even though progress is reported many times.
			 */
			boolean			loadStarted;
	 		boolean 		loadFinished;
    private ProgressBar progressBar;

	/**
	 * @param context
	 * @param progressBar
	 * @param activity
	 */
    public DraChromeClient(Context context,
		    ProgressBar progressBar,WebViewAppDraActivity activity ) {
        
        // The superclass casts context to WebViewAppActivity, so the context must be such an
        // activity.
        super( context, progressBar);
    	
    	AppUtils.logTagged("ChromeClient-constructor" ,"dragon" ,1);
    	
		this.activity = activity;
		// host and activity are the same object; both names are used below.
		this.host = this.activity;
		this.loadStarted = false;
		this.loadFinished = false;
		this.progressBar = null;

    }
  
    /***
     * WebUIクライアント。  JSからのalertメッセージをToastで表示する。
     */
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // JSのalert()呼び出しを許可する(デフォルトはキャンセルになる)
    	AppUtils.logTagged("ChromeClient-onJsAlert" ,  "dragon" ,1);

    	AppUtils.logTagged(message  , "" ,2);
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        
        // 必須 resultに必ずどれかを呼び出すこと！
        result.confirm();
        // Returning true tells the WebView the alert was handled, so it shows no dialog of its
        // own.
        return true;
        
    }

    /***
     * WebUIクライアント以下。  プログレスの表示制御
     */
    public void onProgressChanged( WebView view , int newProgress)  {
    	  	
	AppUtils.logTagged("ChromeClient-onProgressChanged progress:("+newProgress + ")  url:(" + view.getUrl() + ")" ,  "dragon" ,1);
	
       super.onProgressChanged( view , newProgress );
      if(activity.containerMode){
    	    // プログレスが0以上なのにロード開始してなければ
     		if( newProgress > 0 && loadStarted == false )
     		{
     		    loadStarted = true;

     	    	AppUtils.logTagged("  ChromeClient-onProgressChanged-call[webViewDidStartLoad] >>>",  "dragon" ,1);
    		        	
     			host.webViewDidStartLoad();
     			// Flash表示エリアを閉じる
     			host.setFlashVisible( false );

     			host.setHiddenState( false );
     		}
     		// For progress 10, 40, 100 the start runs at 10 and the finish at 100. The 100 check
     		// does not test loadStarted, so a repeated 100 calls webViewDidFinishLoad again.
     		if( newProgress == 100 )
     		{
     	    	AppUtils.logTagged("  ChromeClient-onProgressChanged-call[webViewDidFinishLoad] >>>",  "dragon" ,1);
     	    	
     	    	loadStarted = false;
     			
     			host.webViewDidFinishLoad( null );
     			host.setHiddenState(true);
     		}    	  
    	} else {
    	    // プログレスが0以上なのにロード開始してなければ
     		if( newProgress > 0 && loadStarted == false )
     		{
     		    loadStarted = true;

     			// Flash表示エリアを閉じる
     			host.setFlashVisible( false );

     			host.setHiddenState( false );

			if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
		}
		if( newProgress == 100 )
		{
            loadStarted = false;
			
			host.webViewDidFinishLoad( null );
			host.setHiddenState(true);

			if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
		}    	     	    	  
    	}
    }
}
