/*
 * Sends an analytics payload to the "/analytics" endpoint as a POST and blocks the calling thread
 * until the request callback fires, then closes the payload. When the network reports no
 * connection, the payload is closed without being sent. On success, the response body is passed as
 * a string to observers registered through addObserver.
 */
package net.talveren.asdk.core.analytics;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.NetworkService;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ApiEndpoints;

public class AnalyticsUploader {
    
    private static final String TAG = "Logger";
    
    private AnalyticsPayload stream;
    private Timer timer  = null;

    protected class ChangeObservable extends Observable {
        
        @Override
        public void notifyObservers(Object data) {
            // Observable only delivers to observers while its changed flag is set, so the flag is
            // raised before each broadcast and cleared after it.
            setChanged();
            super.notifyObservers((String)data);
            clearChanged();
        }
        
    }
    
    private ChangeObservable observable = new ChangeObservable();

    public AnalyticsUploader() {
    }

    /**
     * Close the payload stream
     * 
     * @param stream
     *            stream to close
     */
    private void closeStream(AnalyticsPayload stream) {
        try {
            stream.close();
        } catch (IOException e) {
            Logger.printStackTrace(TAG, e);
        }
    }

    protected void addObserver(Observer o) {
        observable.addObserver(o);
    }

    /**
     * Upload analytics data
     * 
     * Blocks until the request finishes, so it should be called in another thread.
     * 
     * @param stream
     *            stream to upload
     */
    protected synchronized void upload(AnalyticsPayload stream) {
        NetworkService network = DependencyInjector.get(NetworkService.class);
        // Without a connection the payload is still closed before returning, so a skipped upload
        // does not leave it open.
        if (!network.isConnected()) {
            Logger.debug(TAG, "no network, skip upload");
            closeStream(stream);
            return;
        }

        Logger.debug(TAG, "stream is " + stream.toString());
        this.stream = stream;
        // A timer left in the field is cancelled and dropped before the new request is sent.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        final String uri = ApiEndpoints.getApiEndpoint() + "/analytics";

        // A count of one lets either onResponse or onFailure release the waiting thread, so await
        // returns whichever way the request ends.
        final CountDownLatch latch = new CountDownLatch(1);
        JsonRequests req = new JsonRequests();
        req.postAnalytics(uri, "POST", null, this.stream, false, new ResponseCallback() {
            public void onResponse(int statusCode, Map<String, List<String>> headers, String response) {
                latch.countDown();
                observable.notifyObservers(response);
            }

            @Override
            public void onFailure(int statusCode, Map headers, String response) {
                latch.countDown();
            }

            @Override
            public void onSuccess(int statusCode, Map headers, Object data) {
                // Success goes through onResponse, so it releases the latch and notifies observers
                // with the data cast to String.
                onResponse(statusCode, headers, (String) data);
            }

        });
        try {
            // If the wait is interrupted, the stack trace is logged and the stream is still closed
            // below.
            latch.await();
        } catch (InterruptedException e) {
            Logger.printStackTrace(TAG, e);
        }
        closeStream(this.stream);

    }
    
    protected interface UploadStream {
        
        public int getLength();
        
        public int getOffset();
        
    }

}
