/*
 * Specializes the shared setup screen for billing. setup launches it on a relogin URL made of the
 * billing relogin base plus the current auth context and caller user id. relogin chains two
 * setups: first the general setup URL, then, on success, a notification-center reset and a second
 * billing setup. In that second setup only a denial acts, closing the calling activity with result
 * 101.
 */
package net.talveren.asdk.billing.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.talveren.asdk.billing.util.BillingUrl;
import net.talveren.asdk.billing.util.CallerInfo;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.auth.AuthContexts;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.notifications.NotificationCenter;
import net.talveren.asdk.core.session.ApiEndpoints;

public class BillingSetupActivity extends SetupActivity {

    /**
     * With base B, context C and user U this gives B&context=C&user_id=U. The values are appended
     * unencoded, and the base must already hold a query string, since the first parameter starts
     * with &.
     */
    private static String createReloginUrl() {
        return new StringBuilder()
                .append(BillingUrl.getReloginUrl())
                .append("&context=").append(AuthContexts.getContext())
                .append("&user_id=").append(CallerInfo.getUserId())
                .toString();
    }

    public static void setup(Context context, final SetupListener listener) {
        final Intent intent = new Intent(context, BillingSetupActivity.class);
        setup(context, intent, createReloginUrl(), listener);
    }

    @Override
    protected boolean needUuid(String uri) {
        // URIs under the billing relogin base always need a UUID; any other URI follows the
        // parent's rule.
        if (uri.startsWith(BillingUrl.getReloginUrl())) {
            return true;
        }
        return super.needUuid(uri);
    }

    @Override
    protected boolean needDismissButton(String uri) {
        return true;
    }

    public static void relogin(final Context context) {
        final Intent intent = new Intent(context, BillingSetupActivity.class);
        setup(context, intent, ApiEndpoints.getSetupUrl(), new SetupListener() {
            @Override
            public void onSuccess() {
                DependencyInjector.get(NotificationCenter.class).reset();
                setup(context, new SetupListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onDenied() {
                        Logger.debug("BillingSetupActivity", "onDenied");
                        // The context may be any Context; only an Activity that is not finishing
                        // gets the result code and is finished.
                        if (context instanceof Activity && !((Activity) context).isFinishing()) {
                            ((Activity) context).setResult(101);
                            ((Activity) context).finish();
                        }
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onDenied() {
            }

            @Override
            public void onError() {
            }
        });
    }
}
