/*
 * Sends one event through a caller-supplied Uploader and only logs how it went: a success at debug
 * level with the event data, a failure at warn level with the response code and body. Nothing is
 * retried, and nothing is returned to the caller.
 */
package net.talveren.asdk.core.track;

import net.talveren.asdk.core.Logger;

/**
 * Sends tracked events through the uploader their caller gives, and logs the outcome.
 */
public class Tracker {

    private static final String TAG = "Tracker";

    /**
     * Sends one event to its server.
     */
    public interface Uploader {
        void upload(String id, String name, String hash, UploadCallback callback);
    }

    public interface UploadCallback {
        void onUploaded(String id, String name, String hash);

        void onUploadFailed(String id, String name, String hash, int responseCode, String response);
    }

    /**
     * The data is never passed to the uploader; it is held only for the success log. userId goes
     * to the uploader as its id.
     */
    public void track(String userId, final String name, final String data, String hash, Uploader uploader) {
        uploader.upload(userId, name, hash, new UploadCallback() {
            @Override
            public void onUploaded(String id, String name, String hash) {
                Logger.debug(TAG, "uploaded " + name + ": " + data);
            }

            @Override
            public void onUploadFailed(String id, String name, String hash, int responseCode, String response) {
                Logger.warn(TAG, "upload of " + name + " failed: " + responseCode + " " + response);
            }
        });
    }
}
