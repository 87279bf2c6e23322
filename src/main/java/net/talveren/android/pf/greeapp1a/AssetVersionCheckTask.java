/*
 * Checks in the background whether newer app assets exist. doInBackground downloads an XML list,
 * takes the number inside the first version element that is not zero, and compares it with the
 * asset_version preference. onPostExecute then calls onUpdateAvailable or onNoUpdate, which
 * callers override in an anonymous subclass along with the other empty hooks. A static counter
 * shared by every instance makes a check that starts while another is counted return null, and
 * such a check calls neither hook.
 */
package net.talveren.android.pf.greeapp1a;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

class AssetVersionCheckTask extends AsyncTask<Void, Integer, Boolean> {
	private static volatile PreferenceStore config;
	/**
	 * Raised at the start of a check and lowered in onPostExecute for every non-null result,
	 * including the false returned after an exception.
	 */
	private static volatile int activeChecks = 0;
	
    // 通信用のメソッドはAsyncTaskのdoInBackgroundで実行する必要があるため、AsyncTaskを継承してクラスを生成します。
    public AssetVersionCheckTask(Context context) {
        config = PreferenceStore.getInstance(context);
    }
    
    // 別スレッドで実行される
    // 重複チェックを防ぐため同期を取る
    @Override
    protected synchronized Boolean doInBackground(Void... params) {
    	
    	if(activeChecks > 0)
    	{
    		// すでに実行中の場合はここで終了する
    		return null;
    	}
    	
    	activeChecks++;
    	
    	XmlPullParser parser = null;
    	int major = 0;
    	InputStream in_s = null;
        HttpURLConnection connection = null;
        BufferedInputStream xml_bs = null;

    	boolean isNeedToUpdate = false;
    	
        try {
        	parser = Xml.newPullParser();
        	String strUrl = "https://game-server.example/agk/web/app_assets/android_app_assets_list.xml";
            URL url = new URL(strUrl);
            connection = (HttpURLConnection)url.openConnection();
            
        	// Assetを読み込む
        	in_s = connection.getInputStream();
        	xml_bs = new BufferedInputStream(in_s);

            parser.setInput(xml_bs, "UTF-8");
            
            int ev_type = XmlPullParser.START_DOCUMENT;
            boolean isParsingVersion = false;
            boolean isFinished = false;

            // Read before parsing; a stored -1 forces an update whatever the server says.
            int savedMajorAssetVersion = config.getInt("asset_version");
            
		 	// Stops at the end of the document, once a version has been taken, or once its end tag
		 	// has passed. Example: with <version>0</version> the zero is skipped and the end tag
		 	// then finishes the loop with major still 0.
		 	while((ev_type != XmlPullParser.END_DOCUMENT) && (isFinished == false)){
				String name = parser.getName();
				
				switch(ev_type){
		            case XmlPullParser.START_TAG:
		    			if(name.equalsIgnoreCase("version")) {
		    				isParsingVersion = true;
		    			}

		    			break;
		            case XmlPullParser.TEXT:
		    			if(isParsingVersion == true) {
		    				
		    				String text = parser.getText();
            				int version = Integer.parseInt(text);
            				if(version == 0) {
    	    					break;
            				}
            				
            				major = version;
            				isFinished = true;
		    			}

		            	break;
		            case XmlPullParser.END_TAG:
		    			if(name.equalsIgnoreCase("version")) {
		    				isFinished = true;
		    			}
		    			break;
				}
		        ev_type = parser.next();
		 	}

		 	// asset比較処理を行う
	        onVersionParsed();
	        
	        // Example: saved 2 and server 3 gives an update, while saved 3 and server 3 does not.
	        // If no version was found, major stays 0 and a saved value of 0 or more gives none.
	        if(savedMajorAssetVersion == -1 || major > savedMajorAssetVersion)
	        {
	        	isNeedToUpdate = true;
	        }
        } catch(Exception e) {
        	// Network, XML and number-format failures all end here and report no update rather
        	// than failing the task.
        	isNeedToUpdate = false;
        }
        finally {
        	try {
    			if(xml_bs != null) xml_bs.close();
			} catch (Exception e1) {
			}
        	
        	try {
				if(in_s != null) in_s.close();
			} catch (Exception e2) {
			}
        	
            if (connection != null) {
                connection.disconnect();
            }
        }
        
        return isNeedToUpdate;
    }
    
    // メインスレッドで実行される
    @Override
    protected void onProgressUpdate(Integer... values){
        onProgress(values);
    }
    
    /**
     * Empty hooks for subclasses. onProgress runs on the main thread, and onVersionParsed runs on
     * the worker thread right after parsing.
     */
    protected void onProgress(Integer... values) {
    }
    
    protected void onVersionParsed() {
    	
    }
    
    @Override
    protected synchronized void onPostExecute(Boolean pleaseDownloadNow){
		
		// null means a check was already running; it never counted up, so it makes no count down
		// and no callback.
		if(pleaseDownloadNow == null)
		{
			// 他の同一タスクが動作中の場合二重にダウンロードさせない
			return;
		}
		
		activeChecks--;
		
		if (pleaseDownloadNow == true) {
			onUpdateAvailable();
		} else {
			onNoUpdate();
		}
		
    }
    
    protected void onUpdateAvailable() {
    	
    }
    
    protected void onNoUpdate() {
    	
    }

}
