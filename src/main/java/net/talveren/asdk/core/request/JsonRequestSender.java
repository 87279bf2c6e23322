package net.talveren.asdk.core.request;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.request.http.HttpMethod;

public class JsonRequestSender extends JsonRequests {
    public void postJson(String url, int method, Map<String, String> headerMap, String jsonBody, boolean sync, ResponseCallback<String> callback) {
    	// The caller's map is changed in place: Content-Type is added to it, overwriting any value
    	// already there.
    	if (headerMap == null) {
    		headerMap = new HashMap<String, String>(1);
    	}
    	headerMap.put("Content-Type", "application/json");
    	
        StringResponseParser parser = new StringResponseParser();
        StringResponseHandler handler = new StringResponseHandler(callback);

        // The JSON body is passed through toUri rather than as a separate body parameter.
        new RequestBuilder(url, HttpMethod.fromCode(method)).toUri(jsonBody).setHeaders(headerMap).setSync(sync).execute(parser, handler);
    }    
}
