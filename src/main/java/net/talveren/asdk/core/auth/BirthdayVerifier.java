/*
 * Checks a user's birth date against the server: verifyBirthday builds a JSON body with the target
 * mail and a nested birth object, posts it unauthenticated to the birth-verify endpoint, and
 * reports the answer to a VerifyCallback. Any success response counts as verified and its body is
 * ignored, while a failure passes status, headers and body through. A null callback means no
 * result is reported.
 */
package net.talveren.asdk.core.auth;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ApiEndpoints;

import org.json.JSONException;
import org.json.JSONObject;

public class BirthdayVerifier
{
  private static final String TAG = "BirthdayVerifier";

  public void verifyBirthday(String mail, int year, int month, int day, final VerifyCallback callback)
  {
    JSONObject root = new JSONObject();
    try {
      root.put("target_user_mail", mail);

      JSONObject birth = new JSONObject();
      // Fields are zero-padded strings of ASCII digits whatever the device's locale, e.g. 1990, 3,
      // 7 becomes "1990", "03", "07".
      birth.put("year", String.format(Locale.US, "%04d", year));
      birth.put("month", String.format(Locale.US, "%02d", month));
      birth.put("day", String.format(Locale.US, "%02d", day));
      root.put("birth", birth);
    } catch (JSONException e) {
      Logger.error(TAG, e);
      if (callback != null) {
        // Status 0 and null headers mark a failure that happened locally, before any request was
        // sent.
        callback.onError(0, null, e.getMessage());
        return; }
    }
    JsonRequests postData = new JsonRequests();
    // Any success response lands in notifyVerified, which reads neither status, headers nor body,
    // so the server's reply content never changes the outcome.
    postData.postJsonUnauthenticated(ApiEndpoints.getBirthVerifyUrl(), 1, root
      .toString(), false, new ResponseCallback()
    {
      @Override
      public void onSuccess(int statusCode, Map headers, Object body)
      {
        notifyVerified(statusCode, headers, (String) body);
      }

      @Override
      public void onFailure(int statusCode, Map headers, String body)
      {
        if (callback != null)
          callback.onError(statusCode, headers, body);
      }

      public void notifyVerified(int statusCode, Map<String, List<String>> headers, String body)
      {
        if (callback != null)
          callback.onVerified();
      }
    });
  }

  /**
   * Results arrive from the response callback, so callers should not assume which thread they run
   * on.
   */
  public static interface VerifyCallback
  {
    public void onVerified();

    public void onError(int statusCode, Map<String, List<String>> headers, String body);
  }
}
