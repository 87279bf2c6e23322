/*
 * Fetches photo entries from the photo entries REST path under ServerConfig's connect URL, either
 * one page of an album or one entry by id. Both loaders build a URL and send it with method code 0
 * through sendRequest. That method passes the text response to the callback and keeps the URL and
 * code for getLastUrl and getLastMethod.
 */
package net.talveren.asdk.core.endpoint;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.request.StringResponseHandler;
import net.talveren.asdk.core.request.RequestBuilder;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.request.StringResponseReader;
import net.talveren.asdk.core.request.util.HttpMethodParser;

public class PhotoEndpoint {

	private String baseUrl;
	
	private RequestBuilder request;
	
	private String lastUrl;
	private int lastMethod;
	
	public PhotoEndpoint(ServerConfig serverConfig) {
		this.baseUrl = serverConfig.getConnectUrl() + "/api/rest/photo/entries/";
	}
	
	public String getBaseUrl() {
		return baseUrl;
	}
	

	private void sendRequest(String url, int method, ResponseCallback<String> responseCallback) {
		
		Map<String, String> headerItems = new HashMap<String, String>();
		headerItems.put("Content-Type", "application/json");
		
		StringResponseReader responseReader = new StringResponseReader();
		StringResponseHandler responseHandler = new StringResponseHandler(responseCallback);

		(request != null ? request.setBody(null) : new RequestBuilder(url, HttpMethodParser.fromCode(method)))
			.setHeaders(headerItems)
			.setSync(true)
			.execute(responseReader, responseHandler);

		lastUrl = url;
		lastMethod = method;
	}

	/**
	 * The ids, offset and limit go into the query string unchecked and unescaped; e.g. userId
	 * "u1", albumId "a2", offset 20 and limit 10 give baseUrl +
	 * "u1?album_id=a2&offset=20&limit=10".
	 */
	public void loadAlbumPhotos(String userId, String albumId, int offset, int limit, ResponseCallback<String> callback) {

		StringBuilder url = new StringBuilder(baseUrl);
		url.append(userId).append("?album_id=").append(albumId);
		url.append("&offset=").append(offset);
		url.append("&limit=").append(limit);

		sendRequest(url.toString(), 0, callback);
	}
	
	public void loadPhotoEntries(String userId, String entry, ResponseCallback<String> callback) {

		// Same shape as the mood entry lookup: baseUrl + userId + "/" + entry, with no query
		// string.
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
