/*
 * Sends like and unlike requests for a user's mood or photo entry to the like REST path under
 * ServerConfig's connect URL. Each public call builds its URL with buildMoodUrl or buildPhotoUrl.
 * It then hands that URL and a numeric method code to sendRequest, which runs the request and
 * passes the text response to the caller's callback. The URL and code of the latest request are
 * kept for getLastUrl and getLastMethod.
 */
package net.talveren.asdk.core.endpoint;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.request.StringResponseHandler;
import net.talveren.asdk.core.request.RequestBuilder;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.request.StringResponseReader;
import net.talveren.asdk.core.request.util.HttpMethodParser;

public class LikeEndpoint {
  
	@SuppressWarnings("unused")
	private static final String TAG = "LikeEndpoint";

	private String baseUrl;
	
	private RequestBuilder request;

	private String lastUrl;
	private int lastMethod;
	
	public LikeEndpoint(ServerConfig serverConfig) {
		// Fixed at construction, so a later change to the server settings does not reach an
		// existing endpoint.
		this.baseUrl = serverConfig.getConnectUrl() + "/api/rest/like/";
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Ids are appended as given, without escaping; e.g. userId "u1" and entryId "e9" give baseUrl
	 * + "u1/e9/mood".
	 */
	private String buildMoodUrl(String userId, String entryId) {
		StringBuilder buffer = new StringBuilder(baseUrl);
		buffer.append(userId);
		buffer.append('/');
		buffer.append(entryId);
		buffer.append("/mood");
		return buffer.toString();
	}

	private void sendRequest(String url, int method, ResponseCallback<String> responseCallback) {

		// Every like request sends the same empty JSON object as its body.
		String requestJson  = "{}";

		Map<String, String> headerItems = new HashMap<String, String>();
		headerItems.put("Content-Type", "application/json");
		
		StringResponseReader responseReader = new StringResponseReader();
		StringResponseHandler responseHandler = new StringResponseHandler(responseCallback);

		(request != null ? request : new RequestBuilder(url, HttpMethodParser.fromCode(method)))
			.setBody(requestJson)
			.setHeaders(headerItems)
			.setSync(true)
			.execute(responseReader, responseHandler);
		
		// Recorded only after execute returns, so if it throws, getLastUrl and getLastMethod still
		// report the previous request.
		lastUrl = url;
		lastMethod = method;
	}
	
	public void createMoodLike(String userId, String entryId, ResponseCallback<String> callback) {
		// Creating and deleting a like use the same URL and differ only in the method code: 1 here
		// and 3 in the delete methods.
		sendRequest(buildMoodUrl(userId, entryId), 1, callback);
	}

	public String getLastUrl() {
		return lastUrl;
	}

	public void deleteMoodLike(String userId, String entryId, ResponseCallback<String> callback) {
		sendRequest(buildMoodUrl(userId, entryId), 3, callback);
	}

	public int getLastMethod() {
		return lastMethod;
	}

	private String buildPhotoUrl(String userId, String entryId) {
		StringBuilder buffer = new StringBuilder(baseUrl);
		buffer.append(userId);
		buffer.append('/');
		buffer.append(entryId);
		buffer.append("/photo");
		return buffer.toString();
	}

	public void createPhotoLike(String userId, String entryId, ResponseCallback<String> callback) {
		sendRequest(buildPhotoUrl(userId, entryId), 1, callback);
	}

	public void deletePhotoLike(String userId, String entryId, ResponseCallback<String> callback) {
		sendRequest(buildPhotoUrl(userId, entryId), 3, callback);
	}

}
