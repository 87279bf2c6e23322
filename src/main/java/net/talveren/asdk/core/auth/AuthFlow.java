/*
 * Defines the contract for one login attempt: a flow is configured through setHandler,
 * setRedirectUrl, setExtras and init, is fed redirect URIs, and is told the outcome, exposing
 * finished, SSO-in-progress and completed flags.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import org.json.JSONArray;

public interface AuthFlow
{
  public void handleRedirect(Uri uri);

  public void setHandler(Handler handler);

  public void setRedirectUrl(String url);

  public void init(AuthService authorizer, Context context, SetupActivity.SetupListener listener);

  public void setExtras(JSONArray extras);

  public void setFinished(boolean finished);

  public boolean isFinished();

  public void onAuthorized();

  public void onCancelled();

  public void onFailed();

  public boolean isSsoInProgress();

  public void markCompleted();

  public boolean isCompleted();
}
