/*
 * Sends a call to an API path. The method name is mapped through RequestUtils.METHOD_CODES to a
 * code that picks how params travel. Codes 1 and 2 serialize them into a JSON body. Codes 0 and 3
 * append them to the URL as a query string. Debug logging is enabled by Core's debugging flag,
 * which is captured once when the request object is built.
 */
package net.talveren.asdk.core.appinfo;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.RequestUtils;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.session.ConfigStore;

public final class ApiRequest {

	private static final String TAG = "ApiRequest";

	/**
	 * Set by either constructor; send uses its own params argument instead.
	 */
	Map<String, Object> params = null;
	boolean debug;

	public ApiRequest(){
	    params = ConfigStore.getParams();
	    debug = Core.getInstance().debugging();
	}

	public ApiRequest(Map<String, Object> params){
	    this.params = params;
	    debug = Core.getInstance().debugging();
	}

	/**
	 * Calls a raw API.
	 * 
	 * @param path api path
	 * @param method REST method
	 * @param params query parameters
	 * @param headers a map of string of headers  value of the header is separated by "," if it has more than one value
	 * @param authenticate authentication
	 * @param callback receives the response
	 */
	public void send(String path, String method, Map<String, Object> params, Map<String, String> headers, boolean authenticate, final ResponseCallback<String> callback){

		int methodCode;
		try{
			// An unknown method makes get return null, and unboxing null into the int throws; the
			// catch turns that into IllegalArgumentException.
			methodCode = RequestUtils.METHOD_CODES.get(method);
		}catch(Exception e){
			throw new IllegalArgumentException();
		}
		String url = null;

		// do not add parameter if it has no element.
		boolean inputParam = params != null && !params.isEmpty();

		// The path is resolved to a full API URL once, and both branches use that same base.
		String apiBase = ApiEndpoints.getApiUrl(path);

		switch(methodCode){
		case 1:
		case 2:
		{
			// Body branch: params go into the JSON body, and the caller's callback is passed
			// through directly, so responses here are not logged.
			String body = RequestUtils.toJsonBody(params);

			if (debug) {
                Logger.debug(TAG, "Json body:" + body);
            }

			new JsonRequests().postJsonWithHeadersAndBody(apiBase, method, headers, body, authenticate, callback);

			break;
		}
		// Query branch: a null or empty params map leaves the bare base URL; otherwise the URL
		// becomes base + "?" + the encoded params.
		case 0:
		case 3:
			url = apiBase;

			if(inputParam){
				url += "?" + RequestUtils.encodeParams(params);
			}

			if (debug) {
	            Logger.verbose(TAG, "Query string:" + url);
	        }
			// The callback is wrapped only to log the status and response in debug mode before
			// forwarding each result unchanged.
			new JsonRequests().postJsonWithHeaders(url, method, headers, authenticate, new ResponseCallback<String>() {

                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                    if (debug) {
                        Logger.verbose(TAG, "ResponseCode:" + statusCode + " Response:" + response);
                    }
                    callback.onFailure(statusCode, headers, response);

                }

                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                    if (debug) {
                        Logger.verbose(TAG, "Response:" + response);
                    }
                    callback.onSuccess(statusCode, headers, response);

                }

            });

			break;
		// Reached only when METHOD_CODES yields a code other than 0 to 3.
		default:
			throw new InvalidParameterException("Invalid method " + methodCode);
		}
	}
}
