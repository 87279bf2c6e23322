/*
 * Sends a JSON body with the given HTTP method through a RequestBuilder with a string reader and
 * StringResponseHandler. A null header map is replaced, but a non-null one is modified in place,
 * so the caller's map gains the Content-Type header.
 */
package net.talveren.asdk.core.request;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.request.util.HttpMethodParser;

public class JsonRequestSender extends JsonRequests {
    public void postJson(String url, int method, Map<String, String> headerMap, String jsonBody, boolean sync, ResponseCallback<String> callback) {
    	if (headerMap == null) {
    		headerMap = new HashMap<String, String>(1);
    	}
    	headerMap.put("Content-Type", "application/json");
    	
        StringResponseReader parser = new StringResponseReader();
        StringResponseHandler handler = new StringResponseHandler(callback);

        new RequestBuilder(url, HttpMethodParser.fromCode(method)).setBody(jsonBody).setHeaders(headerMap).setSync(sync).execute(parser, handler);
    }    
}
