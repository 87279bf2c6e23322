/*
 * Loads a user's mood entry from the mood entries REST path under ServerConfig's connect URL.
 * loadEntries forms baseUrl + userId + "/" + entry and sends it through sendRequest with method
 * code 0. The text response goes to the callback, and the URL and code are kept for getLastUrl and
 * getLastMethod.
 */
package net.talveren.asdk.core.endpoint;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.request.StringResponseHandler;
import net.talveren.asdk.core.request.RequestBuilder;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.request.StringResponseReader;
import net.talveren.asdk.core.request.util.HttpMethodParser;

public class MoodEndpoint {
	
	private String baseUrl;
	
	private RequestBuilder request;

	private String lastUrl;
	private int lastMethod;

	public MoodEndpoint(ServerConfig serverConfig) {
		this.baseUrl = serverConfig.getConnectUrl() + "/api/rest/mood/entries/";
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	private void sendRequest(String url, int method, ResponseCallback<String> responseCallback) {

		Map<String, String> headerItems = new HashMap<String, String>();
		headerItems.put("Content-Type", "application/json");

		StringResponseReader responseReader = new StringResponseReader();
		// A newly built request gets no body, and a reused request has its body cleared to null
		// before the headers are set.
		StringResponseHandler responseHandler = new StringResponseHandler(responseCallback);

		(request != null ? request.setBody(null) : new RequestBuilder(url, HttpMethodParser.fromCode(method)))
			.setHeaders(headerItems)
			.setSync(true)
			.execute(responseReader, responseHandler);

		// Set only once execute has returned, so a throwing request leaves the previous values in
		// place.
		lastUrl = url;
		lastMethod = method;
	}
	
	public void loadEntries(String userId, String entry, ResponseCallback<String> callback) {
		StringBuilder url = new StringBuilder(baseUrl).append(userId).append('/').append(entry);
		sendRequest(url.toString(), 0, callback);
	}

	public String getLastUrl() {
		return lastUrl;
	}

	public int getLastMethod() {
		return lastMethod;
	}

}
