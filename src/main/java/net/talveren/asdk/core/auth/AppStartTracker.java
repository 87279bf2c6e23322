/*
 * Records the application launch once. If the launch was already stored locally as
 * "appStarted"="true", sendAppStart dispatches task event (0, 12) on the main thread. Otherwise
 * the Tracker is given an AppStartUploader, which performs AppStartRequest and stores the flag on
 * success. The static started flag is shared by all instances, and resetAppStart clears both the
 * flag and the stored setting.
 */
package net.talveren.asdk.core.auth;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.asdk.core.track.Tracker;

/**
 * Tracks the event that the application gets launched.
 * @hide
 */
public class AppStartTracker {
    private static final String TRACKER_DATA = "appstart_data";
    private static final String TRACKER_NAME = "appstart";

    /**
     * Static, so one launch per process regardless of how many tracker objects exist; volatile so
     * threads see the latest value.
     */
    private static volatile boolean started;

    public void sendAppStart(){
        if (this.started) {
        	return;
        }
        // Set before posting, so a second call made before the posted task runs still returns
        // early.
        this.started = true;

        // runs on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DependencyInjector.get(TaskEventDispatcher.class).dispatchEvent(0, 12, null, null);

                Core.getInstance().storeLocalSetting("appStarted", "true");
            }
        });
    }

    /**
     * Sends the start event at once if it was already recorded, otherwise uploads it through the tracker.
     */
	public void trackAppStart(){
		String appStarted = ConfigStore.getLocalSetting("appStarted");

		// Only the exact string "true" counts; a missing setting or "false", as written by
		// resetAppStart, goes through the tracker.
		if (!TextUtils.isEmpty(appStarted) && appStarted.equals("true")) {
			sendAppStart();
			return;
		}
		// Set even when the user ID check below returns early, so a later sendAppStart does
		// nothing until resetAppStart runs.
		started = true;
		String id = DependencyInjector.get(AuthService.class).getUserId();
        if (id == null) {
            return;
        }

		Tracker t = DependencyInjector.get(Tracker.class);
		// The event is not dispatched here; on this path AppStartRequest dispatches it after a
		// successful post.
		t.track(id, TRACKER_NAME, TRACKER_DATA, "", new AppStartUploader());

	}
	// clears the start flag
	public void resetAppStart(){
	    started = false;
	    Core.getInstance().storeLocalSetting("appStarted", "false");
	}

	private static class AppStartUploader implements Tracker.Uploader{

		@Override
		public void upload(final String id, final String name, final String hash, final Tracker.UploadCallback callback) {
			// Rechecked at upload time, because the flag may have been stored between tracking and
			// upload.
			String appStarted = ConfigStore.getLocalSetting("appStarted");

			if (!TextUtils.isEmpty(appStarted) && appStarted.equals("true")) {
				if(callback != null){
					// already recorded
					callback.onUploaded(id, name, hash);
				}
			} else {
				AppStartRequest appStartRequest = new AppStartRequest();
				appStartRequest.start(new AppStartRequest.AppStartCallback() {

					@Override
					public void onStarted() {
						if (callback != null) {
							callback.onUploaded(id, name, hash);
						}
						// Stored after the callback, so a later trackAppStart takes the
						// sendAppStart path.
						Core.getInstance().storeLocalSetting("appStarted", "true");
					}

					@Override
					public void onError(int responseCode, Map<String, List<String>> headers, String response) {
						if (callback != null) {
							callback.onUploadFailed(id, name, hash, responseCode, response);
						}
					}

				});
			}
		}

	}

}
