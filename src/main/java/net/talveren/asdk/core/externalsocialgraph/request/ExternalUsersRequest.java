/*
 * Requests one page of a user's external friends as a JSON-RPC 2.0 call and delivers the result to
 * a Listener. getExternalFriends builds the envelope with method, params and id, then posts it.
 * The callback parses the reply into Response, whose setType picks the friend array for the
 * requested type and tags each friend with that type. A non-empty array goes to onFriendsLoaded
 * with the reply's offset, has_more and limit; an empty or absent array, a parse failure or an
 * HTTP failure goes to onError.
 */
package net.talveren.asdk.core.externalsocialgraph.request;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.externalsocialgraph.ExternalFriend;
import net.talveren.asdk.core.externalsocialgraph.ExternalFriendsListeners;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.RequestUtils;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.vendor.json.core.parser.JsonParser;

public class ExternalUsersRequest {

    private static final String TAG = "ExternalUsersRequest";
    private static final String METHOD_EXTERNAL_FRIENDS = "ExternalSocialgraph.getExternalFriendsInGree";
    private static final int PROCEDURE_ID = 1;
    private static final String endpoint = "user/me/friends/extended";
 
    /**
     * Maps a type code to the service_type string; for example, 2 gives "facebook". Any code other
     * than 1 or 2 gives "greefriends", though only valid codes reach this method.
     */
    private String typeValueOf(int type) {
        if (type == ExternalFriend.TYPE_FACEBOOK) {
            return "facebook";
        } else if (type == ExternalFriend.TYPE_ADDRESSBOOK) {
            return "addressbook";
        } else {
            return "greefriends";
        }
    }

    /**
     * Returns false without sending when type fails isValidType; otherwise it returns true once
     * the request is issued, and the outcome arrives later on listener. offset and limit are
     * passed through unchecked.
     */
    public boolean getExternalFriends(final int type, int offset, int limit, final ExternalFriendsListeners.Listener listener) {
        if (!ExternalFriend.isValidType(type)) {
            return false;
        }

        final TreeMap<String, Object> map = new TreeMap<String, Object>();
        map.put("jsonrpc", "2.0");
        map.put("method", METHOD_EXTERNAL_FRIENDS);

        // params is put into map before it is filled; map holds a reference to it, so the later
        // puts still appear in the body.
        TreeMap<String, Object> param = new TreeMap<String, Object>();
        map.put("params", param);
        param.put("offset", offset);
        param.put("limit", limit);
        param.put("service_type", typeValueOf(type));

        // Every call sends the same id, 1.
        map.put("id",PROCEDURE_ID);
        String url = ApiEndpoints.getApiUrl(endpoint);
        ResponseCallback responseCallback = new ResponseCallback() {
            public void handleSuccess(int responseCode, Map<String, List<String>> headers,String response) {
                if (isDebug) {
                    Logger.debug(TAG, "Http code:" + responseCode + " response:" + response);
                }
                // Parse failures, including a missing entry object, reach listener through onError
                // with the response.
                try {
                    JsonParser parser = DependencyInjector.get(JsonParser.class);
                    Response result = parser.parse(response, Response.class);
                    if (isDebug) {
                        Logger.debug(TAG, "result:" + result.offset + " " + result.limit);
                    }
                    if (listener != null) {
                        ExternalFriend[] entry = result.setType(type);
                        if (entry != null && entry.length > 0) {
                            listener.onFriendsLoaded(
                                    result.offset, result.has_more,
                                    result.limit, entry);
                        } else {
                            // The message carries the type code; for example, type 1 gives "Type 1
                            // is empty."
                            listener.onError(responseCode, headers, "Type " + type + " is empty.");
                        }
                    }
                } catch (Exception e) {
                    Logger.printStackTrace(TAG, e);
                    if (listener != null) {
                        listener.onError(responseCode, headers, response);
                    }
                }
            }

            @Override
            public void onFailure(int responseCode, Map headers, String response) {
                if (listener != null) {
                    listener.onError(responseCode, headers, response);
                }
            }

            @Override
            public void onSuccess(int responseCode, Map headers, Object response) {
                handleSuccess(responseCode, headers, (String) response);
            }
        };

        new JsonRequests().postJsonWithHeadersAndBody(url,RequestUtils.HTTP_METHODS[1],null, RequestUtils.toJsonBody(map),false,responseCallback);
        return true;
    }

    private static class Response {
        public String jsonrpc;
        public FriendsArrays entry;
        public boolean has_more;
        public int offset;
        public int limit;

        /**
         * Picks the array that matches type, falling back to gree_friends for any other code, and
         * writes type into each element in place. A null array is returned as is; a null entry
         * object makes the field access throw.
         */
        public ExternalFriend[] setType(int type) {
            ExternalFriend[] entry;
            if (type == ExternalFriend.TYPE_FACEBOOK) {
                entry = this.entry.facebook_friends;
            } else if (type == ExternalFriend.TYPE_ADDRESSBOOK) {
                entry = this.entry.addressbook_friends;
            } else {
                entry = this.entry.gree_friends;
            }
            if (entry == null) { return entry; }
            for (int i = 0; i < entry.length; i++) {
                entry[i].setType(type);
            }
            return entry;
        }

    }

    private static class FriendsArrays {
        public ExternalFriend[] facebook_friends;
        public ExternalFriend[] gree_friends;
        public ExternalFriend[] addressbook_friends;
    }

    /**
     * Set to false, so the debug logging in handleSuccess is skipped.
     */
    private static boolean isDebug=false;

}
