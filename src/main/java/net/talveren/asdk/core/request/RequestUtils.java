package net.talveren.asdk.core.request;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.session.ApiEndpoints;

/**
 * Method names, the encodings of request parameters, and the reading and logging of bodies.
 */
public final class RequestUtils {

    private static final String LOG_TAG = "RequestUtil";

    /**
     * The method names, in the order of RequestConstants.HttpMethod.
     */
    public static final String[] HTTP_METHODS = {"GET", "POST", "PUT", "DELETE"};

    /**
     * Lower-case method names to their codes, as HttpMethodParser.fromCode takes them.
     */
    public static final Map<String, Integer> METHOD_CODES = new HashMap<String, Integer>();

    static {
        // The array index is the code: "get" 0, "post" 1, "put" 2, "delete" 3.
        for (int code = 0; code < HTTP_METHODS.length; code++) {
            METHOD_CODES.put(HTTP_METHODS[code].toLowerCase(), code);
        }
    }

    private RequestUtils() {
    }

    /**
     * @return the parameters as a JSON object; a map among the values becomes a nested object
     */
    public static String toJsonBody(Map<String, Object> params) {
        return new Gson().toJson(params);
    }

    /**
     * @return the parameters form-encoded, as "name=value&amp;name=value"
     */
    public static String encodeParams(Map<String, Object> params) {
        StringBuilder buffer = new StringBuilder();
        // Pairs follow the map's iteration order; a null value is sent as the text "null".
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (buffer.length() > 0) {
                buffer.append('&');
            }
            // Names and values are both form-encoded, e.g. {q="a b"} gives "q=a+b".
            buffer.append(ApiEndpoints.encodeLegacy(param.getKey())).append('=')
                    .append(ApiEndpoints.encodeLegacy(String.valueOf(param.getValue())));
        }
        return buffer.toString();
    }

    /**
     * Reads the provided <code>InputStream</code> fully into a UTF-8
     * <code>String</code> and logs it.
     * 
     * @param inputStream
     *            The input stream to be converted to a string.
     * @param limit
     *            Not used.
     * @return A <code>String</code> based on the input stream that was provided
     *         as a parameter, or null if reading failed.
     */
    public static String readStream(InputStream inputStream, long limit) {
        String out = null;
        try {
            // The stream is read to its end but not closed here; the caller still owns it.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int readCount;
            // Reads until end of stream in 1 KB blocks; the limit argument is not applied, so the
            // whole body is held in memory.
            while ((readCount = inputStream.read(buffer)) >= 0) {
                baos.write(buffer, 0, readCount);
            }
            // A read failure leaves out as null, and that null is both logged and returned.
            out = baos.toString("UTF-8");

        } catch (UnsupportedEncodingException e) {
            Logger.debug(LOG_TAG, e);
        } catch (IOException e) {
            Logger.debug(LOG_TAG, e);
        }

        RequestLogger.getInstance().logVerbose(LOG_TAG, "Entity:" + out);
        return out;
    }

    /**
     * Encodes provided value to form a URL query string for HTTP requests.
     * 
     * @param value
     *            String that needs to be encoded.
     * @return String that is safe for use in HTTP requests as a URL query
     *         string.
     */
    public static String encodeForRequest(String value) {
        // The non-strict legacy encoding is used for request values.
        boolean rfc3986 = false;
        return encodeValue(value, rfc3986);
    }

    /**
     * Encodes a String for inclusion in an HTTP request as a URL query string.
     * 
     * @see #encodeForRequest(String)
     * @param toEncode
     *            String that needs to be encoded.
     * @param rfc3986
     *            Whether to use the strict encoding.
     * @return The encoded string.
     */
    public static String encodeValue(String toEncode, boolean rfc3986) {
        // For "a b*~" the strict form gives "a%20b%2A~" and the legacy form "a+b*%7E".
        if (rfc3986) {
            return ApiEndpoints.encodeStrict(toEncode);
        } else {
            return ApiEndpoints.encodeLegacy(toEncode);
        }
    }

    /**
     * 
     * @param codedParamMap
     *          A map of parameters names and their URL encoded values
     * @return a query string of the the any parameters provided 
     */
    public static String buildQueryString(Map<String, String> codedParamMap) {

        // return empty string if nothing provided
        if (codedParamMap == null) {
            return "";
        }
        String params = "";
        // Values are expected to be encoded already; keys are joined as given, in the map's
        // iteration order. For example, {a=1, b=2} gives "a=1&b=2", and an empty map gives "".
        if (codedParamMap.size() > 0) {
            for (Map.Entry<String, String> entry : codedParamMap.entrySet()) {
                params += entry.getKey() + "=" + entry.getValue() + "&";
            }
            params = params.substring(0, params.length() - 1); // Remove
                                                                // trailing '&'
        }
        return params;
    }
    
    /**
     * Log entity
     * 
     * @param
     *        json
     * @return json
     */
    public static String logEntity(String json) {
        // Null goes back without logging.
        if(json == null){
            return null;
        }
        RequestLogger.getInstance().logVerbose(LOG_TAG, "Entity:" + json);
        return json;
    }
    
    public static String toJson(Map<String, String> paramsMap) {
        String params = "";
        // The token fixes the serialized type as a string-to-string map.
        Type paramToken = new TypeToken<Map<java.lang.String, java.lang.String>>() {
        }.getType();

        // Null and empty maps both give "" rather than "{}".
        if (paramsMap == null) {
            return params;
        }

        if (paramsMap.size() > 0) {
            // The injected Gson is used here, not a new one, so its configuration applies.
            params = DependencyInjector.get(Gson.class).toJson(paramsMap, paramToken);
        }
        return params;
    }
    
    /**
     * Log json
     * 
     * @param
     *        paramsMap
     * @return paramsJson
     */
    public static String toJsonLogged(Map<String, String> paramsMap) {
        if(paramsMap == null){
            return null;
        }
        String paramsJson = toJson(paramsMap);
        if(paramsJson == null){
            return null;
        }
        // An empty map logs "Entity:" with nothing after it and returns "".
        RequestLogger.getInstance().logVerbose(LOG_TAG, "Entity:" + paramsJson);
        return paramsJson;
    }
}
