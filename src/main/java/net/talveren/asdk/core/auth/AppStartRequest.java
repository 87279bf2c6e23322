/*
 * Performs the app-start call. start always sends device=android. If no device ID was known when
 * the object was built, it first runs DeviceInfo.fetch and posts only after that succeeds.
 * postAppStart adds the current auth context, posts the JSON body to the SDK "appstart" URL,
 * dispatches task event (0, 12) on success and then notifies the callback.
 */
package net.talveren.asdk.core.auth;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.RequestUtils;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.session.DeviceInfo;

/**
 * @hide
 */
public class AppStartRequest {
	private JsonRequests request;
	/**
	 * Snapshot taken in the constructor; a device ID that appears later is not seen by this
	 * instance.
	 */
	protected boolean hasDeviceId;
    private TaskEventDispatcher sender;

	public AppStartRequest() {
		request = new JsonRequests();
		hasDeviceId = DeviceInfo.getDeviceId() != null;
		sender = DependencyInjector.get(TaskEventDispatcher.class);
	}

	private void postAppStart(Map<String, Object> params, final AppStartCallback callback) {
		// Mutates the caller's map. Because the context is read here, it reflects the state after
		// any device fetch, not the state when start was called.
		params.put("context", AuthContexts.getContext());
		String body = RequestUtils.toJsonBody(params);
		StringBuilder sb = new StringBuilder(ApiEndpoints.getSdkUrl("appstart"));

        request.postJsonWithHeadersAndBody(sb.toString(), "post", null, body, false, new ResponseCallback<String>() {

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                if (callback != null) {
                    callback.onError(statusCode, headers, response);
                }
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {

                // The event is dispatched before onStarted, so event listeners run before the
                // caller's callback.
                sender.dispatchEvent(0, 12, null, null);

                if (callback != null) {
                    callback.onStarted();
                }

            }
        });

	}

	public void start(final AppStartCallback callback) {
		// A TreeMap keeps its keys sorted, so with the added context, iteration yields "context"
		// before "device".
		final Map<String, Object> params = new TreeMap<String, Object>();
		params.put("device", "android");

		if(!hasDeviceId){
			// A failed device fetch ends the flow with onError and never posts app start.
			DeviceInfo.fetch(new ResponseCallback<String>(){

				@Override
				public void onSuccess(int statusCode, Map<String, List<String>> headers,
						String response) {
					postAppStart(params, callback);
				}

				@Override
				public void onFailure(int statusCode, Map<String, List<String>> headers,
						String response) {
					if(callback != null){
						callback.onError(statusCode, headers, response);
					}
				}

			});
		}else{
			postAppStart(params, callback);
		}

	}

	public interface AppStartCallback{
		public void onStarted();
		public void onError(int status, Map<String, List<String>> error, String errorText);
	}
}
