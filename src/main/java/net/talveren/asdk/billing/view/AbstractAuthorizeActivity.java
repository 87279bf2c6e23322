/*
 * Gates a billing screen behind stored credentials. onCreate logs the target SDK version string,
 * hides the title bar and initializes the billing URL and resource holders, then asks the setup
 * hook whether to continue. When setup returns true, start runs at once if the auth service
 * already holds credentials. Otherwise the billing setup screen is launched, and its outcome is
 * routed to start, cancel, denied or error. By default these hooks just finish the activity;
 * denied also sets result code 101.
 */
package net.talveren.asdk.billing.view;

import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import net.talveren.asdk.billing.repository.BillingResource;
import net.talveren.asdk.billing.util.BillingUrl;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.auth.SetupActivity;

abstract class AbstractAuthorizeActivity extends AppCompatActivity {
    protected abstract void start();

    protected void cancel() {
        finish();
    }

    /**
     * Returns early when the activity is already finishing, so a later call neither sets the
     * result code nor finishes again.
     */
    protected void denied() {
        if (isFinishing()) {
            return;
        }
        setResult(101);
        finish();
    }

    protected void error() {
        finish();
    }

    /**
     * The default accepts any version. An override that returns false stops onCreate before
     * credentials are checked, and nothing here closes the screen, so the override must do that
     * itself.
     */
    protected boolean setup(String sdkVersion) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sdkVersion = getString(ResourceIds.getStringId("gree_billing_target_sdk_version"));
        Logger.info("GreeBillingLib", sdkVersion);
        // Window features must be requested before any content is added, so this runs early in
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //BillingUrlを初期化
        BillingUrl.initialize();
        //BillingResourceを初期化
        BillingResource.initialize();

        if (setup(sdkVersion)) {

            AuthService authService = DependencyInjector.get(AuthService.class);

            if (authService.hasStoredCredentials()) {
                start();
            } else {
                BillingSetupActivity.setup(this, new SetupActivity.SetupListener() {
                    @Override
                    public void onSuccess() {
                        start();
                    }

                    @Override
                    public void onCancel() {
                        cancel();
                    }

                    @Override
                    public void onDenied() {
                        denied();
                    }

                    @Override
                    public void onError() {
                        error();
                    }
                });
            }
        }
    }
}
