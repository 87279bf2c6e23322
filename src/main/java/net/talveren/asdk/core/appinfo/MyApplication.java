/*
 * Loads "my application" lists for one user or several users through ApiRequest. The request is a
 * GET on "<ids>/myapp". The JSON reply is parsed with the injected Gson into Response, and offset,
 * limit, hasMore and the entries are handed to the caller's callback. Parse errors and HTTP
 * failures both go to onFailure. A null callback is tolerated everywhere.
 */
package net.talveren.asdk.core.appinfo;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ConfigStore;
import com.google.gson.Gson;

public class MyApplication {
	public static final String KEY_NAME_DEVICE = "device";
	public static final String KEY_NAME_LANGUAGE = "language";
	public static final String KEY_NAME_OFFSET = "offset";
	public static final String KEY_NAME_LIMIT = "limit";
	public static final String KEY_NAME_THUMBNAIL = "thumbnail";
	
	public static final String DEVICE_TYPE_FP = "fp";
	public static final String DEVICE_TYPE_SP = "sp";
	public static final String DEVICE_TYPE_IOS = "ios";
	public static final String DEVICE_TYPE_ANDROID = "android";
	public static final String DEVICE_TYPE_ALL = "all";

	private static final String TAG = "MyApplication";

	/**
	 * Both flags start true and are never reassigned, so the debug and verbose logs always run.
	 */
	private static boolean isDebug = true;
	private static boolean isVerbose = true;

	private MyApplication () {}

	public interface ListCallback {
		void onSuccess(int offset, boolean hasMore, int limit, AppInfo[] appInfoList);
		void onFailure(int statusCode, Map<String, List<String>> headers, String response);
	}
	
	public interface MultiListCallback{
		void onSuccess(int offset, boolean hasMore, int limit, Map<String, AppInfo[]> entry);
		void onFailure(int statusCode, Map<String, List<String>> headers, String response);
	}

	public static void loadApplicationList(final Map<String, Object> params, final ListCallback callback) {
		getApplicationInfo("@me", params, callback);
	}

	public static void loadApplicationList(final String userId, final Map<String, Object> params, final ListCallback callback) {
		getApplicationInfo((userId == null || userId.length() == 0) ? "@me" : userId, params, callback);
	}
	
	/**
	 * No credential check is made here, unlike getApplicationInfo, and the whole entry map is
	 * returned rather than one user's array.
	 */
	public static void getMulti(String[] userIds, final Map<String, Object> params, final MultiListCallback callback){
		StringBuilder userId = new StringBuilder();
		
		// Each ID gets a trailing comma, and the last one is cut off below; for {"12","34"} the
		// path becomes "12,34/myapp". userIds must hold at least one ID, because with none the
		// substring end index is -1 and the call throws.
		for(String id: userIds){
			userId.append(id).append(",");
		}
		
		if (isDebug) {
            Logger.debug(TAG, "requesting my list of application : " + userId.substring(0, userId.length() - 1) + "/myapp");
        }
		
		ApiRequest request = new ApiRequest(ConfigStore.getParams());
		request.send(userId.substring(0, userId.length() - 1) + "/myapp", "get", params, null, false, 
				new ResponseCallback<String>() {
			@Override
			public void onSuccess(int statusCode, Map<String, List<String>> headers,
                    String response) {
				// Any exception from parsing or from reading the result is reported as onFailure,
				// with the exception text, ":" and the raw response.
				try {
					Response r = DependencyInjector.get(Gson.class).fromJson(response, Response.class);
					
					if (isVerbose) {
                        Logger.verbose(TAG, "result:" + r.offset + " " + r.limit + " " + r.hasMore());
                    }
					if (callback != null) {
						callback.onSuccess(r.offset, r.hasMore(), r.limit, r.entry);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onFailure(statusCode, headers, e.toString() + ":" + response);
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Map<String, List<String>> headers,
			        String response) {
				if (callback != null) {
					callback.onFailure(statusCode, headers, response);
				}
			}
		});
	}

	/**
	 * Throws IllegalStateException at once, before any request, when no credentials are stored;
	 * callers must be ready for this synchronous exception.
	 */
	private static void getApplicationInfo(final String userId, final Map<String, Object> params, final ListCallback callback) {
		if (!DependencyInjector.get(AuthService.class).hasStoredCredentials()){
			Logger.error(TAG, "Not authorized.");
			throw new IllegalStateException();
		}
		
		ApiRequest request = new ApiRequest(ConfigStore.getParams());

		if (isDebug) {
            Logger.debug(TAG, "requesting my list of application : " + userId + "/myapp");
        }
		
		request.send(userId + "/myapp", "get", params, null, false, new ResponseCallback<String>(){

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers,
                    String response) {
            	try {
					Response r = DependencyInjector.get(Gson.class).fromJson(response, Response.class);
					
					if (isVerbose) {
                        Logger.verbose(TAG, "result:" + r.offset + " " + r.limit + " " + r.hasMore());
                    }
					if (callback != null) {
						// The array is taken from the entry map under the exact ID used in the
						// path, such as "@me". It is null if the reply has no entry under that
						// key.
						callback.onSuccess(r.offset, r.hasMore(), r.limit, r.getApplicationInfo(userId));
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onFailure(statusCode, headers, e.toString() + ":" + response);
					}
				}
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers,
                    String response) {
            	if (callback != null) {
            		callback.onFailure(statusCode, headers, response);
            	}
            }
		});
	}

	/**
	 * Mirrors the reply JSON; has_more is an int flag rather than a boolean.
	 */
	private class Response {
		public Map<String, AppInfo[]> entry;
		public int offset;
		public int limit;
		public int has_more;

		public AppInfo[] getApplicationInfo(String userId) {
			return entry.get(userId);
		}

		public boolean hasMore() {
			// Only the value 1 means more pages; 0 or any other number reads as false.
			return has_more == 1;
		}
	}
}
