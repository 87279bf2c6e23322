package net.talveren.asdk.core.request;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.session.ApiEndpoints;

/**
 * Method names and the encodings of request parameters.
 */
public final class RequestUtils {

    /**
     * The method names, in the order of RequestConstants.HttpMethod.
     */
    public static final String[] HTTP_METHODS = {"GET", "POST", "PUT", "DELETE"};

    /**
     * Lower-case method names to their codes, as HttpMethodParser.fromCode takes them.
     */
    public static final Map<String, Integer> METHOD_CODES = new HashMap<String, Integer>();

    static {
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
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (buffer.length() > 0) {
                buffer.append('&');
            }
            buffer.append(ApiEndpoints.encodeLegacy(param.getKey())).append('=')
                    .append(ApiEndpoints.encodeLegacy(String.valueOf(param.getValue())));
        }
        return buffer.toString();
    }
}
