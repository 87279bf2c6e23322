package net.talveren.reward.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import net.talveren.reward.compress.Base64ImageDecoder;
import net.talveren.reward.compress.RewardActionRunner;

/**
 * Reports to the reward server that the user finished the action a campaign asks for. The server
 * is chosen by the DEVELOP_MODE and TEST_MODE meta-data, as for the promotion view.
 */
public class GreeRewardAction {
    private Context context;
    private String siteId;
    private String siteKey;
    private String url;

    /**
     * @param campaignId the campaign whose action was finished
     */
    public GreeRewardAction(Context context, String siteId, String siteKey, int campaignId) {
        this.context = context;
        this.siteId = siteId;
        this.siteKey = siteKey;
        // The modes are set before the URL is built because getBaseUrl reads them. A later mode
        // change does not move this action.
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Without meta-data, the static modes keep whatever an earlier caller set.
            if (info.metaData != null) {
                Base64ImageDecoder.setDevelopMode(Base64ImageDecoder.getBooleanMetaData(info, "DEVELOP_MODE"));
                Base64ImageDecoder.setTestMode(Base64ImageDecoder.getBooleanMetaData(info, "TEST_MODE"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Base64ImageDecoder.logError("GreeRewardAction", "init", e);
        }
        // Example: site "12", campaign 5 gives <base URL>3.0.12a?campaign_id=5.
        this.url = Base64ImageDecoder.getBaseUrl() + "3.0." + siteId + "a?campaign_id=" + campaignId;
    }

    /**
     * Sends the report in the background. It may be called from any thread; the request task is
     * started on the main thread.
     */
    public void send() {
        // AsyncTask must be started on the main thread, so the start is posted there even when
        // send is called from it.
        new Handler(Looper.getMainLooper()).post(new RewardActionRunner(this));
    }

    /**
     * These static accessors give code outside this class the private fields.
     */
    public static Context accessContext(GreeRewardAction action) {
        return action.context;
    }

    public static String accessSiteId(GreeRewardAction action) {
        return action.siteId;
    }

    public static String accessSiteKey(GreeRewardAction action) {
        return action.siteKey;
    }

    public static String accessUrl(GreeRewardAction action) {
        return action.url;
    }
}
