package net.talveren.asdk.core.auth;

/**
 * Reports an outcome as a single string on success or failure.
 */
public abstract interface AuthResultListener
{
  public abstract void onSuccess(String result);

  public abstract void onFailure(String response);
}
