package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.Logger;

/**
 * Activity invoked by the redirect uri.
 */
public class OAuthResponseRedirectActivity extends Activity {
    private static final String TAG = OAuthResponseRedirectActivity.class.getSimpleName();
    private boolean awaitingResult = false;

    /**
     * The injector's one flow, shared by every instance of this activity. Looked up on each call:
     * initialising the SDK again replaces the injector and the flow in it.
     */
    private AuthFlow getAuthorizer() {
        return DependencyInjector.get(AuthFlow.class);
    }

    /**
     * Clears awaitingResult first, so a redirect that arrives while an SSO result is awaited is
     * not later treated as a cancel in onResume.
     */
    private void handleRedirect(Uri data){
        awaitingResult = false;
        AuthFlow authorizer = getAuthorizer();
        if (authorizer.isFinished()){
            // finished, go to the setup activity
            Intent intent = new Intent(this, SetupActivity.class);
            intent.setData(data);
            startActivity(intent);
        }else{
            // let the authorizer handle the redirect
            authorizer.handleRedirect(data);
        }

        // Stays open during SSO so onResume can detect the user returning without a result.
        if (!authorizer.isSsoInProgress()) {
            finish();
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature cannot be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // empty content view
        TextView tv = new TextView(this);
        tv.setText("");
        setContentView(tv);

        try{
            // get result Uri
            Intent intent = getIntent();
            Uri data = intent.getData();
            if (data == null) {
                finish();
            } else {
                handleRedirect(data);

            }
        } catch (NullPointerException npe) {
            Logger.printStackTrace(TAG, npe);
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        try{
            Uri data = intent.getData();
            if (data == null) {
                finish();
            } else {
                handleRedirect(data);
            }
        } catch (NullPointerException npe) {
            Logger.printStackTrace(TAG, npe);
            finish();
        }
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * On the first resume it records whether SSO is running; a later resume with that flag set
     * means the user came back, so a flow that is not completed is cancelled.
     */
    public void onResume() {
        super.onResume();

        AuthFlow authorizer = getAuthorizer();
        if (awaitingResult) {
            // this activity can terminate
            finish();
            if (authorizer.isCompleted()){
                // all done!
                return;
            }

            // not completed, cancel the authorization
            authorizer.onCancelled();
        } else {
            awaitingResult = authorizer.isSsoInProgress();
        }
    }
}
