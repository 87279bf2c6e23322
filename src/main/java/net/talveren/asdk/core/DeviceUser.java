/*
 * Represents user records tied to the device and loads them from the server. load posts to the
 * device-users endpoint with the auth context appended. It parses the reply body into Response
 * with the JsonParser from DependencyInjector and hands the count and entries to the listener. Any
 * exception during parsing or delivery sends the same status, headers and body to onLoadFailed
 * instead. The private constructor and getter-only fields mean instances come from parsing, not
 * from callers.
 */
package net.talveren.asdk.core;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.auth.AuthContexts;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.vendor.json.core.parser.JsonParser;

public class DeviceUser {

    /**
     * The three values are distinct bits and can be combined with OR, for example AUTH_BIT_UDID |
     * AUTH_BIT_MAIL gives 3.
     */
    public static final int AUTH_BIT_UDID = 0x0001;
    public static final int AUTH_BIT_MAIL = 0x0002;
    public static final int AUTH_BIT_TELNO = 0x0004;

    private String birthday;
    private String id;
    private String authBit;
    private String nickname;
    private String profileUrl;
    private String userGrade;

    private static final String TAG = DeviceUser.class.getSimpleName();

    public String getBirthDay() {
        return birthday;
    }

    public String getId() {
        return id;
    }

    public String getAuthBit() {
        return authBit;
    }

    public String getNickName() {
        return nickname;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public String getUserGrade() {
        return userGrade;
    }

    /**
     * Private, so callers obtain instances only as entries of a parsed load response.
     */
    private DeviceUser() {
    }

    public interface LoadListener {
        void onLoaded(int totalResults, DeviceUser entries[]);

        void onLoadFailed(int statusCode, Map<String, List<String>> headers,
                          String body);
    }

    /**
     * Shape the response body is parsed into: a total count plus the array of user entries.
     */
    private static class Response {
        public int totalResults;
        public DeviceUser entry[];
    }

    /**
     * A null listener is accepted, and then the request still runs but its result is dropped.
     */
    public static void load(final LoadListener listener) {
        String url = AuthContexts
                .appendContext(ApiEndpoints.getDeviceUsersUrl());
        new JsonRequests().postJson(url, 0, null, false,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(int statusCode,
                                          Map headers, Object o) {
                        // The success payload is cast to String before parsing, so this callback
                        // expects the body as text.
                        parseResponse(statusCode, headers, (String) o);
                    }

                    public void parseResponse(int statusCode,
                                              Map<String, List<String>> headers, String body) {
                        try {
                            // The parser comes from DependencyInjector, so it is the JsonParser
                            // instance registered by the core module.
                            JsonParser p = DependencyInjector
                                    .get(JsonParser.class);
                            Response obj = p.parse(body,
                                    Response.class);
                            if (listener != null) {
                                listener.onLoaded(obj.totalResults, obj.entry);
                            }
                        } catch (Exception e) {
                            Logger.printStackTrace(TAG, e);
                            // A parse failure is reported exactly like an HTTP failure, reusing
                            // the original status code, headers and body.
                            onFailure(statusCode, headers, body);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                                          Map headers, String body) {
                        if (listener != null) {
                            listener.onLoadFailed(statusCode, headers, body);
                        }
                    }
                });
    }

}
