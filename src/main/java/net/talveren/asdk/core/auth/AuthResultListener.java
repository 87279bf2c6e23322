/*
 * Callback pair taking a result string on success or a response string on failure.
 */
package net.talveren.asdk.core.auth;

public interface AuthResultListener
{
  public void onSuccess(String result);

  public void onFailure(String response);
}
