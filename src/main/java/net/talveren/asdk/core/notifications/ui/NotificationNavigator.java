/*
 * Turns a destination type and its extras into a dashboard URL and opens that URL in
 * DashboardActivity. launch builds the URL first. If the device is online but no credentials are
 * stored, it runs authorization and opens the dashboard only after authorization succeeds;
 * otherwise it opens the dashboard at once. Both paths first tell the injected
 * NotificationCategory that the dashboard is opening. launchTimeline and launchTimelineWithExtras
 * are shortcuts for the timeline type.
 */
package net.talveren.asdk.core.notifications.ui;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.TreeMap;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.notifications.NotificationCategory;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.session.ConnectivityChecker;
import net.talveren.asdk.api.auth.Authorization;

public class NotificationNavigator {
    public static final int TYPE_HOME = 0;
    public static final int TYPE_ACTION = 1;
    public static final int TYPE_URL = 2;
    public static final int TYPE_TIMELINE = 4;
    public static final int TYPE_SERVICE_DETAIL = 5;
    public static final int TYPE_MESSAGE_DETAIL = 6;

    private static final String TIMELINE_QUERY = "?action=ggp_timeline&filter=game&header=off";

    private static final String GROUP_KEY = "NB0";

    /**
     * Read once when the class loads, so every URL built here uses the dashboard address in effect
     * at that moment.
     */
    private static final String BASE_URL = ApiEndpoints.getDashboardUrl();

    private NotificationNavigator() {
    }

    public static String timelineUrl() {
        return BASE_URL + TIMELINE_QUERY;
    }

    /**
     * An unknown type, or a type whose needed extras are missing, falls back to BASE_URL. For
     * example, TYPE_SERVICE_DETAIL without "info-key" gives the plain dashboard URL.
     */
    private static String buildUrl(int type, TreeMap<String, Object> extras) {
        String url = BASE_URL;
        switch (type) {
            case TYPE_HOME:
                url = BASE_URL;
                break;
            case TYPE_ACTION:
                url = BASE_URL;
                if (extras == null) {
                    extras = new TreeMap<String, Object>();
                }
                if (extras.containsKey("action")) {
                    Object action = extras.get("action");
                    // The action value is appended with no separator, so an "action" of "?x=1"
                    // yields BASE_URL followed by "?x=1".
                    url = url + action;
                }
                break;
            case TYPE_URL:
                url = BASE_URL;
                if (extras == null) {
                    extras = new TreeMap<String, Object>();
                }
                if (extras.containsKey("url")) {
                    // A "url" extra replaces the dashboard address entirely; the cast assumes it
                    // is a String.
                    url = (String) extras.get("url");
                }
                break;
            case TYPE_TIMELINE:
                url = timelineUrl();
                break;
            case TYPE_SERVICE_DETAIL:
                if (extras != null) {
                    if (extras.containsKey("info-key")) {
                        // FIXME must from != null
                        String from = "";
                        // Service details take the sender from "from". When that key is absent,
                        // the URL ends in an empty "?from=" parameter.
                        if (extras.containsKey("from")) {
                            from = (String) extras.get("from");
                        }
                        url = serviceDetailUrl((String) extras.get("info-key"), from);
                    }
                }
                break;
            case TYPE_MESSAGE_DETAIL:
                if (extras != null) {
                    if (extras.containsKey("info-key")) {
                        // FIXME must from != null
                        String from = "";
                        // A message names its sender under "from-uid"; without it, the URL ends
                        // in an empty "?from=" parameter.
                        if (extras.containsKey("from-uid")) {
                            from = (String) extras.get("from-uid");
                        }
                        url = messageDetailUrl((String) extras.get("info-key"), from);
                    }
                }
                break;
            default:
                break;
        }
        return url;
    }

    private static String serviceDetailUrl(String infoKey, String from) {
        // The key and sender are joined into the path and query exactly as given.
        return ApiEndpoints.webRootUrl() + "service/request/detail/" + infoKey + "?from=" + from;
    }

    private static String messageDetailUrl(String infoKey, String from) {
        return ApiEndpoints.webRootUrl() + "service/message/detail/" + infoKey + "?from=" + from;
    }

    public static boolean launchTimeline(final Activity host) {
        return launch(host, TYPE_TIMELINE, null, null);
    }

    public static boolean launchTimelineWithExtras(final Activity host, @Nullable final Bundle extras) {
        return launch(host, TYPE_TIMELINE, null, extras);
    }

    /**
     * Returns true when the dashboard opens at once, and false when it waits on authorization. The
     * extras feed buildUrl, while the bundle passes through to DashboardActivity unchanged.
     */
    public static boolean launch(final Activity host, int type,
                                 TreeMap<String, Object> extras, @Nullable final Bundle bundle) {
        final NotificationCategory category = DependencyInjector.get(NotificationCategory.class);
        final String url = buildUrl(type, extras);
        // An offline device skips authorization and opens the dashboard directly, as does a device
        // that already holds credentials.
        if (ConnectivityChecker.isConnected()
            && !DependencyInjector.get(AuthService.class).hasStoredCredentials()) {
            String mode = null;
            if (type == TYPE_TIMELINE) {
                // Only the timeline passes GROUP_KEY as the authorization mode; every other type
                // passes null.
                mode = GROUP_KEY;
            }
            DependencyInjector.get(AuthService.class).authorize(host, mode, new Authorization.AuthorizationListener() {
                @Override
                public void onAuthorized() {
                    // Runs only on success. Error, cancel and denial open nothing and leave the
                    // host activity as it is.
                    category.onDashboardOpen(host.getApplicationContext());
                    DashboardActivity.launch(host, url, true, null, bundle);
                }

                @Override
                public void onError() {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onDenied() {
                }

            }, null);
            // The dashboard may still open later from onAuthorized, but the caller learns only
            // that it did not open now.
            return false;
        } else {
            category.onDashboardOpen(host.getApplicationContext());
            DashboardActivity.launch(host, url, true, null, bundle);
            return true;
        }
    }

}
