/*
 * Holds the access token, token secret and user ID. Values passed in through ConfigStore at
 * construction take precedence while they are non-empty, with a private SharedPreferences file as
 * the fallback. Every getter calls reload first, so each read re-applies that precedence. Setters
 * write to the preferences and also overwrite the override, so a value set later wins over the one
 * from ConfigStore. clear drops the overrides and removes all three preference keys, after which
 * getters return an empty string.
 */
package net.talveren.asdk.core.auth;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import net.talveren.asdk.core.session.ConfigStore;

public final class TokenStore
{
  static final String PREFS_NAME = "Gree";
  static final String KEY_TOKEN = "token";
  static final String KEY_TOKEN_SECRET = "tokenSecret";
  static final String KEY_USER_ID = "userid";
  private SharedPreferences prefs;
  private volatile String token;
  private volatile String tokenSecret;
  private volatile String userId;
  /**
   * Chosen once by reflection: apply, added in Gingerbread, writes to disk asynchronously, while
   * commit blocks until the write finishes.
   */
  private boolean useApply = false;
  /**
   * An override such as a ConfigStore token "abc" makes getToken return "abc" whatever the
   * preferences hold; null or empty falls through to the stored value.
   */
  private String cachedToken;
  private String cachedTokenSecret;
  private String cachedUserId;

  public TokenStore(Context context)
  {
    try
    {
      SharedPreferences.Editor.class.getMethod("apply");
      this.useApply = true;
    }
    catch (NoSuchMethodException e) {
      this.useApply = false;
    }

    this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    this.cachedToken = ConfigStore.get(KEY_TOKEN);
    this.cachedTokenSecret = ConfigStore.get(KEY_TOKEN_SECRET);
    this.cachedUserId = ConfigStore.get(KEY_USER_ID);

    reload();
  }

  /**
   * Only reached when the reflection check found apply, which keeps older platforms from calling a
   * missing method.
   */
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  private void applyEditor(SharedPreferences.Editor editor) {
    editor.apply();
  }

  private void putValue(String key, String value) {
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.putString(key, value);
    if (this.useApply)
      applyEditor(editor);
    else
      editor.commit();
  }

  private synchronized void reload()
  {
    // A missing preference yields "", so with no override and nothing stored the getters return an
    // empty string rather than null.
    this.token = (TextUtils.isEmpty(this.cachedToken) ? this.prefs.getString(KEY_TOKEN, "") : this.cachedToken);
    this.tokenSecret = (TextUtils.isEmpty(this.cachedTokenSecret) ? this.prefs.getString(KEY_TOKEN_SECRET, "") : this.cachedTokenSecret);
    this.userId = (TextUtils.isEmpty(this.cachedUserId) ? this.prefs.getString(KEY_USER_ID, "") : this.cachedUserId);
  }

  public synchronized String getToken() {
    reload();
    return this.token;
  }

  public synchronized void setToken(String token) {
    putValue(KEY_TOKEN, token);
    this.token = token;
    this.cachedToken = token;
  }

  public synchronized String getTokenSecret() {
    reload();
    return this.tokenSecret;
  }

  public synchronized void setTokenSecret(String tokenSecret) {
    putValue(KEY_TOKEN_SECRET, tokenSecret);
    this.tokenSecret = tokenSecret;
    this.cachedTokenSecret = tokenSecret;
  }

  public synchronized String getUserId() {
    reload();
    return this.userId;
  }

  public synchronized void setUserId(String userId) {
    putValue(KEY_USER_ID, userId);
    this.userId = userId;
    this.cachedUserId = userId;
  }

  public synchronized boolean hasToken() {
    reload();
    return !TextUtils.isEmpty(this.token);
  }

  /**
   * Not synchronized; nulling the overrides makes the next reload fall back to the preferences,
   * which are emptied below, so later getters return "".
   */
  public void clear() {
    this.cachedToken = null;
    this.cachedTokenSecret = null;
    this.cachedUserId = null;

    SharedPreferences.Editor editor = this.prefs.edit();
    editor.remove(KEY_TOKEN);
    editor.remove(KEY_TOKEN_SECRET);
    editor.remove(KEY_USER_ID);
    if (this.useApply)
      applyEditor(editor);
    else
      editor.commit();
  }
}
