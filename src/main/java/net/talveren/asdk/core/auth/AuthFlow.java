package net.talveren.asdk.core.auth;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import org.json.JSONArray;

/**
 * Contract for an authorization flow: configured through init and the setters, then fed redirect
 * URIs and outcome callbacks.
 */
public abstract interface AuthFlow
{
  public abstract void handleRedirect(Uri uri);

  public abstract void setHandler(Handler handler);

  public abstract void setRedirectUrl(String url);

  public abstract void init(AuthService authorizer, Context context, SetupActivity.SetupListener listener);

  public abstract void setExtras(JSONArray extras);

  public abstract void setFinished(boolean finished);

  public abstract boolean isFinished();

  public abstract void onAuthorized();

  public abstract void onCancelled();

  public abstract void onFailed();

  public abstract boolean isSsoInProgress();

  public abstract void markCompleted();

  public abstract boolean isCompleted();
}
