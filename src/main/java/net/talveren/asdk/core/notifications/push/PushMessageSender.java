/*
 * Builds a push message for other players and posts it to the "/push/@me/@outbox" API endpoint.
 * Callers chain setBody, setRecipients and setExtraParams, then call send. send merges these into
 * one sorted map, checks that a body and recipients exist from either source, turns the map into
 * JSON and posts it. The request's result is logged and passed to an optional SendCallback.
 */
package net.talveren.asdk.core.notifications.push;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.RequestUtils;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ApiEndpoints;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageSender {

  private static final String TAG = "PushMessageSender";

  private Map<String, Object> extraParams = null;
  private String body = null;
  private JSONArray recipients = null;

  public PushMessageSender setBody(String body) {
    this.body = body;
    return this;
  }

  public PushMessageSender setExtraParams(Map<String, Object> extraParams) {
    this.extraParams = extraParams;
    return this;
  }

  /**
   * 配信先のプレイヤーIDを指定します
   *
   * @param ids Gree playerIds
   * @return this
   */
  public PushMessageSender setRecipients(String[] ids) {
    // A null or empty array leaves any earlier recipients in place; it does not clear them.
    if (ids != null && ids.length > 0) {
      recipients = new JSONArray();
      for (String id : ids) {
        recipients.put(id);
      }
    }
    return this;
  }

  public void send(final SendCallback callback) {
    TreeMap<String, Object> params;
    if (extraParams != null) {
      // Copying into a TreeMap leaves the caller's map unchanged and makes iteration follow sorted
      // key order.
      params = new TreeMap<String, Object>(extraParams);
    } else {
      params = new TreeMap<String, Object>();
    }

    // Body and recipients may come from the extra parameters instead of the setters. For example,
    // extras holding "body" with no setBody call pass this check. An empty body string counts as
    // unset.
    if (!params.containsKey("body") && TextUtils.isEmpty(body)) {
      throw new IllegalStateException("body is not specified");
    }
    if (!params.containsKey("recipients") && recipients == null) {
      throw new IllegalStateException("recipients is not specified");
    }

    // Values set through the setters overwrite keys of the same name taken from the extra
    // parameters.
    if (!TextUtils.isEmpty(body)) {
      Logger.debug(TAG, "set body : " + body);
      params.put("body", body);
    }
    if (recipients != null) {
      Logger.debug(TAG, "set recipients : " + recipients);
      params.put("recipients", recipients);
    }

    // A value that JSONObject rejects is logged and dropped, so the request still goes out without
    // that key.
    JSONObject json = new JSONObject();
    for (Map.Entry<String, Object> e : params.entrySet()) {
      try {
        json.put(e.getKey(), e.getValue());
      } catch (JSONException ex) {
        Logger.error(TAG, ex);
      }
    }

    // Posts the JSON string with no extra headers, using the second entry of
    // RequestUtils.HTTP_METHODS.
    new JsonRequests().postJsonWithHeadersAndBody(
        ApiEndpoints.getApiUrl("/push/@me/@outbox"),
        RequestUtils.HTTP_METHODS[1], null, json.toString(), false,
        new ResponseCallback() {

          @Override
          public void onSuccess(int responseCode, Map headers, Object response) {
            // The raw map and response are narrowed to the typed forms SendCallback expects. The
            // cast assumes the response is a String.
            handleSuccess(responseCode, headers, (String) response);
          }

          public void handleSuccess(int responseCode, Map<String, List<String>> headers,
                                    String response) {
            Logger.debug(TAG, "responseCode : " + responseCode);
            Logger.debug(TAG, "headers : " + headers);
            Logger.debug(TAG, "response : " + response);
            // With no callback, the outcome is only logged.
            if (callback != null) {
              callback.onSuccess(responseCode, headers, response);
            }
          }

          @Override
          public void onFailure(int responseCode, Map headers, String response) {
            Logger.debug(TAG, "responseCode : " + responseCode);
            Logger.debug(TAG, "headers : " + headers);
            Logger.debug(TAG, "response : " + response);
            if (callback != null) {
              callback.onFailure(responseCode, headers, response);
            }
          }
        }
    );
  }

  /**
   * Receives the outcome of send. Both methods get the status code, the response headers and the
   * response body.
   */
  public interface SendCallback {

    public void onSuccess(int responseCode, Map<String, List<String>> headers, String response);

    public void onFailure(int responseCode, Map<String, List<String>> headers, String response);
  }
}
