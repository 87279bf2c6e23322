/*
 * Drives one login attempt from redirect URIs. handleRedirect routes each URI by prefix: an
 * authorized URL starts the OAuth token fetch, an SSO URL launches SSO, and an external URL with
 * target=browser opens the browser. After a successful token fetch, a background thread runs a
 * synchronous SSO confirm request, and if a confirm URI comes back, a dialog's choice decides
 * between success and cancel. init must run first, since authorizer, context and listener are used
 * on every path. The listener hears one final result at most, because each notify method clears it
 * on the UI thread.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.auth.sso.SsoLauncher;
import net.talveren.asdk.core.binding.Inject;
import net.talveren.asdk.core.session.AppInfo;
import net.talveren.asdk.core.session.ConnectivityChecker;
import net.talveren.oauth.lib.exception.OAuthRequestException;

import org.json.JSONArray;

public class NormalAuthDao implements AuthFlow
{
  private static final String TAG = "NormalAuthDao";

  private AuthService authorizer;
  private Context context;
  private SetupActivity.SetupListener listener;
  private String redirectUrl;
  private Handler handler;
  private JSONArray extras;
  /**
   * Starts true, so no attempt counts as running until a caller sets it false; each of the three
   * outcome callbacks sets it back to true.
   */
  private boolean finished = true;
  private boolean ssoInProgress = false;
  private boolean completed = false;
  /**
   * Written by the dialog's result callback and read when the dialog is dismissed; if dismissal
   * comes without a positive result it stays false and the attempt is reported as cancelled.
   */
  private boolean dialogConfirmed = false;

  @Inject
  public NormalAuthDao()
  {
  }

  private void startOAuth(String urlString)
  {
    // The authorizer is deactivated on both paths: right after the confirm step starts on success,
    // and only once the error dialog closes on failure.
    authorizer.fetchAccessToken(null, urlString, new AuthController.ResultCallback<Void>()
    {
      @Override
      public void onSuccess(Void v)
      {
        showSsoConfirm();
        authorizer.deactivate();
        Logger.debug(TAG, "OAuth Authorize is done.");
      }

      @Override
      public void onFailure(OAuthRequestException e)
      {
        // The listener's error is held back until the user closes the error display.
        AuthErrorHandler.showError(e, context, null, null, new AuthErrorHandler.Callback()
        {
          @Override
          public void onClosed()
          {
            authorizer.deactivate();
            notifyError();
          }
        });
      }
    });
  }

  private void showSsoConfirm()
  {
    // Runs on its own thread because the confirm request below is executed synchronously and
    // blocks until it returns.
    new Thread(new Runnable()
    {
      public void run()
      {
        SsoConfirmRequest.ConfirmListener cb = new SsoConfirmRequest.ConfirmListener()
        {
          public void onConfirmRequired(final String ssoConfirmURI)
          {
            final AuthDialog dialog = new AuthDialog(context, ssoConfirmURI, new AuthDialog.AuthListener()
            {
              @Override
              public void onResult(boolean result)
              {
                dialogConfirmed = result;
              }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
              @Override
              public void onDismiss(DialogInterface dialog)
              {
                if (dialogConfirmed) {
                  notifySuccess();
                } else {
                  notifyCancel();
                }
              }
            });
            dialog.show();
          }
        };
        SsoConfirmRequest confirmRequest = new SsoConfirmRequest(context).setSynchronous(true).setListener(cb);
        confirmRequest.execute();
        // No confirmation needed: treat as accepted right away
        if (confirmRequest.getConfirmUri() == null)
        {
          dialogConfirmed = true;
          notifySuccess();
        }
      }
    })
    .start();
  }

  /**
   * Posts to the UI thread and clears the listener there, so a second success, cancel or error
   * after the first is dropped, also when it was posted before the first ran.
   */
  private void notifySuccess()
  {
    if (listener != null) {
      ConnectivityChecker.runOnUiThread(new Runnable()
      {
        @Override
        public void run() {
          if (listener != null) {
            listener.onSuccess();
            listener = null;
          }
        }
      });
    }
  }

  /**
   * Same once-only UI-thread delivery as notifySuccess, reporting onCancel.
   */
  private void notifyCancel()
  {
    if (listener != null) {
      ConnectivityChecker.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          if (listener != null) {
            listener.onCancel();
            listener = null;
          }
        }
      });
    }
  }

  /**
   * Same once-only UI-thread delivery as notifySuccess, reporting onError.
   */
  private void notifyError()
  {
    if (listener != null) {
      ConnectivityChecker.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          if (listener != null) {
            listener.onError();
            listener = null;
          }
        }
      });
    }
  }

  @Override
  public void handleRedirect(Uri uri)
  {
    // Cleared on every redirect and set again only in the SSO and browser branches, which hand the
    // result to a later callback.
    ssoInProgress = false;

    if (uri == null) {
      notifyError();
    } else {
      String uriStr = uri.toString();

      if (uriStr.startsWith(AppInfo.getAuthorizedUrlPrefix())) {
        // A non-empty denied parameter means the user refused; for example "...?denied=1" reports
        // an error, while a missing or empty value goes on to OAuth with the full redirect URI.
        String errMsg = uri.getQueryParameter("denied");
        if (!TextUtils.isEmpty(errMsg)) {
          Logger.debug(TAG, "SSO is denied");
          notifyError();
        } else {
          startOAuth(uriStr);
        }
      } else if (uriStr.startsWith(AppInfo.getSsoUrlPrefix())){
        ssoInProgress = true;
        // Passes the stored redirect URL, extras and handler, so setRedirectUrl, setExtras and
        // setHandler must be called before this redirect arrives.
        SsoLauncher.launch(this.context, this.redirectUrl, this.extras, null, this.handler);
      } else if (uriStr.startsWith(AppInfo.getExternalUrlPrefix())) {
        // Any other target value, or a URI matching none of the prefixes, is ignored and the
        // listener is not told anything.
        String runAt = uri.getQueryParameter("target");
        if ("browser".equals(runAt)) {
          ssoInProgress = true;
          // When the browser opens, the result comes back later through onAuthorized, onCancelled
          // or onFailed.
          if (!ConnectivityChecker.openBrowser(this.context, this.redirectUrl)) {
            notifyError();
          }
        }
      }
    }
  }

  @Override
  public void setHandler(Handler handler)
  {
    this.handler = handler;
  }

  @Override
  public void setRedirectUrl(String url)
  {
    this.redirectUrl = url;
  }

  @Override
  public void init(AuthService authorizer, Context context, SetupActivity.SetupListener listener)
  {
    this.authorizer = authorizer;
    this.context = context;
    this.listener = listener;
  }

  @Override
  public void setExtras(JSONArray extras)
  {
    this.extras = extras;
  }

  @Override
  public void setFinished(boolean finished)
  {
    this.finished = finished;
  }

  @Override
  public boolean isFinished()
  {
    return finished;
  }

  @Override
  public void onAuthorized()
  {
    finished = true;
    ssoInProgress = false;
    // Only a successful authorization marks the flow completed; cancel and failure leave the
    // completed flag unchanged.
    markCompleted();
    notifySuccess();
  }

  @Override
  public void onCancelled()
  {
    finished = true;
    ssoInProgress = false;
    notifyCancel();
  }

  @Override
  public void onFailed()
  {
    finished = true;
    ssoInProgress = false;
    notifyError();
  }

  @Override
  public boolean isSsoInProgress()
  {
    return ssoInProgress;
  }

  @Override
  public void markCompleted()
  {
    completed = true;
  }

  @Override
  public boolean isCompleted()
  {
    return completed;
  }
}
