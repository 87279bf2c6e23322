/*
 * Groups the constants shared across the app into nested static classes: message IDs and parameter
 * keys exchanged with web content over the JavaScript bridge, sound and image resource names, URL
 * fragments, colors, and app settings such as preference names, keys, placeholders and timings.
 * Most fields are compile-time constants. Urls.sessionQueryTemplate, sessionQuery and uParam, and
 * AppSettings.pendingCode, pendingMessage and pendingButton, are non-final static fields that any
 * code can reassign at run time. Urls builds its session query strings from AppSettings
 * placeholders. AppSettings reads the SDK level, device name and user agent from Build when the
 * class first loads.
 */
package net.talveren.android.pf.greeapp1a;

import android.graphics.Color;
import android.os.Build;

/**
 * configuration
 */
class Config {
    /**
     * JavaScriptブリッジのメッセージID定数クラス
     * Webコンテンツとのやり取りに使用される
     */
    public static final class JsMessages {
        /**
         * Most values are dotted message IDs grouped by topic under the headings below; the
         * undotted ones are parameter keys, tab names or labels.
         */
        public static final String connectionCheck = "connection.check";

        // アプリライフサイクル関連
        public static final String appInit = "app.init";
        public static final String appRetry = "app.retry";
        public static final String appRestart = "app.restart";
        public static final String loadingStart = "loading.start";
        public static final String loadingFinish = "loading.finish";
        public static final String sessionStart = "session.start";
        public static final String sessionExpired = "session.expired";

        // フレーム関連
        public static final String iframeInit = "iframe.init";
        public static final String iframeUpdate = "iframe.update";
        public static final String height = "height";

        // サウンド関連
        public static final String musicPlay = "music.play";
        public static final String musicStop = "music.stop";
        public static final String musicStatus = "music.status";
        public static final String volume = "volume";

        /**
         * Unlike the dotted IDs around them, these two are bare words.
         */
        public static final String loValue = "lo";
        public static final String defaultValue = "default";

        // 効果音関連
        public static final String sePlay = "se.play";
        public static final String seExtPlay = "se.ext.play";
        public static final String seStop = "se.stop";
        public static final String voicePlay = "voice.play";
        public static final String voiceStop = "voice.stop";

        public static final String vibrationPlay = "vibration.play";

        // ゲーム関連
        public static final String versionGet = "version.get";
        public static final String gcCall = "gc.call";
        public static final String rescue = "rescue";
        public static final String draApp = "draapp";

        // UI関連
        public static final String errorDraw = "error.draw";
        public static final String titleDraw = "title.draw";
        public static final String menuShow = "menu.show";
        public static final String menuHide = "menu.hide";
        public static final String settingMenuShow = "settingmenu.show";
        public static final String settingMenuHide = "settingmenu.hide";
        public static final String scrollUpdate = "scroll.update";
        public static final String scrollTop = "scroll.top";

        // パラメータキー
        public static final String urlKey = "url";
        public static final String fileKey = "file";
        /**
         * fileKeyAlt holds the same "file" as fileKey, and loopAlt the same "loop" as loop, so a
         * comparison against either constant of a pair matches the same key.
         */
        public static final String fileKeyAlt = "file";
        public static final String immediate = "immediate";
        public static final String loop = "loop";
        public static final String loopAlt = "loop";
        public static final String ducking = "ducking";
        public static final String upgrade = "upgrade";
        public static final String update = "update";
        public static final String valueKey = "value";

        // アップデート関連
        public static final String appstoreUpdate = "appstore.update";
        public static final String appstoreReview = "appstore.review";

        // ブラウザ関連
        public static final String browserOpen = "browser.open";

        public static final String backEnable = "back.enable";
        public static final String backDisable = "back.disable";
        public static final String bankTab = "bank";
        public static final String cacheTab = "cache";
        public static final String callbackKey = "callback";
        public static final String open = "open";

        /**
         * Each badge name is its tab name plus "_badge", for example "home" gives "home_badge";
         * gacha_free and fusion have no badge entry here.
         */
        public static final String homeTab = "home";
        public static final String allyTab = "ally";
        public static final String gachaTab = "gacha";
        public static final String gachaFreeTab = "gacha_free";
        public static final String fusionTab = "fusion";
        public static final String homeBadge = "home_badge";
        public static final String allyBadge = "ally_badge";
        public static final String gachaBadge = "gacha_badge";

        // アイドルタイマー
        public static final String idleTimerDisable = "idletimer.disable";
        public static final String idleTimerEnable = "idletimer.enable";

        public static final String idKey = "id";
        public static final String messageKey = "message";
        public static final String buttonKey = "button";
        public static final String retryLabel = "RETRY";

        // デバッグ関連
        public static final String debugDestroyWebview = "debug.destroywebview";
        public static final String debugRequestUpdate = "debug.requestupdate";

        public static final String schemeSeparator = "://";
        public static final String clipboardCopy = "clipboard.copy";

        public static final String homeLabel = "HOME";
    }

    /**
     * サウンドエフェクトに使用する定数クラス
     */
    public static final class SoundEffects {
        public static final String tap = "se_tap";
        public static final String decide = "se_decide";
        public static final String decide2 = "se_decide2";

        public static final String dkPrefix = "se_dk_";
        /**
         * decideAlt holds the same "se_decide" as decide.
         */
        public static final String decideAlt = "se_decide";
        public static final String cancel = "se_cancel";
        public static final String startDragonRoar = "se_start_dragonroar";
    }

    /**
     * 画像リソースのファイル名定数
     */
    public static final class Backgrounds {
        // 背景画像
        public static final String prologueBg = "bg_prologue";
        public static final String dcThemeBg = "bg_dc_theme";
    }

    /**
     * デフォルト値クラス
     */
    public static final class DefaultValues {
        public static final int zero = 0;
    }

    /**
     * URL関連定数クラス
     */
    public static final class Urls {
        /**
         * The id query value equals AppSettings.packageName, so the two must change together.
         */
        public static final String playStoreUrl = "https://play.google.com/store/apps/details?id=net.talveren.android.pf.greeapp1a";
        /**
         * Bare page file names with no path.
         */
        public static final String errorPage = "error.html";
        public static final String plainPage = "plain.html";
        public static final String sessionTimeoutPage = "session_timeout.html";
        /**
         * These are already percent-encoded: %2F is "/", so this reads "/alk/web/", and
         * encodedLoadPageParam reads "?load_page=" (%3F is "?", %3D is "="). They can therefore
         * sit inside another URL's query value without a second encoding step.
         */
        public static final String encodedWebPath = "%2Falk%2Fweb%2F";
        public static final String encodedContentViewerPath = "%2Falk%2Fweb%2Fcontent_viewer%2Fcontent_viewer.php";
        public static final String encodedLoadPageParam = "%3Fload_page%3D";
        /**
         * Starts with "&", so it can only follow a query that already has "?".
         */
        public static final String replayParam = "&replay=yes";

        public static final String deviceTokenKey = "device_token";

        // WebView関連
        public static String sessionQueryTemplate = "PHPSESSID%3D"
                +AppSettings.sessionIdPlaceholder
                +"%26opensocial_viewer_id%3D"
                +AppSettings.viewerIdPlaceholder
                +"%26u%3D";

        /**
         * Holds the session and viewer id placeholders, which the caller replaces with the current
         * ids when it builds a URL.
         */
        public static String sessionQuery = "?PHPSESSID="
                +AppSettings.sessionIdPlaceholder
                +"&opensocial_viewer_id="
                +AppSettings.viewerIdPlaceholder;

        /**
         * Plain "&u=" to follow sessionQuery, matching the encoded tail of sessionQueryTemplate;
         * not final.
         */
        public static String uParam = "&u=";

        public static final String openIdKey = "open_id";
        public static final String isAndroidKey = "is_android";
    }

    /**
     * 色定数クラス
     */
    public static final class Colors {
        // 半透明
        public static final int translucentYellow = Color.argb(80, 255, 255, 50);
        /**
         * Alpha as a share of 255: translucentYellow 80 is about 31%, dimLight and dimDefault 120
         * about 47%, dimMedium 180 about 71%. dimDefault equals dimLight.
         */
        public static final int dimLight = Color.argb(120, 0, 0, 0);
        public static final int dimMedium = Color.argb(180, 0, 0, 0);
        public static final int dimDefault = Color.argb(120, 0, 0, 0);

        // 基本色
        public static final int black = Color.argb(255, 0, 0, 0);
    }

    /**
     * アプリケーション設定定数クラス
     */
    public static final class AppSettings {
        /**
         * SharedPreferences file names; PreferenceStore opens prefsName in private mode.
         */
        public static final String prefsName = "DRA_APP_PREF";
        public static final String restPrefsName = "DRA_APP_REST";
        public static final String timeoutPrefsName = "DRA_TIMEOUT";

        // アセット管理
        public static final String assetVersionKey = "asset_version";

        // URL パス
        public static final String timePath = "/__time";
        /**
         * Both start with "/", unlike the bare page names in Urls.
         */
        public static final String existPath = "/__exist";

        // 文字列定数
        public static final String trueValue = "true";
        /**
         * Equal to String.valueOf(true) and String.valueOf(false).
         */
        public static final String falseValue = "false";

        public static final String appVersionName = "1.0.0";
        /**
         * AppConstants.pfBaseUrl already ends with "/", so "1" is appended straight after that
         * slash with no extra separator.
         */
        public static final String pfBaseUrl1 = AppConstants.pfBaseUrl + "1";
        public static final String devPath = "/dev";
        /**
         * Must match the id in Urls.playStoreUrl.
         */
        public static final String packageName = "net.talveren.android.pf.greeapp1a";
        /**
         * This field, deviceName and userAgent depend on Build, so they are not compile-time
         * constants and are set when AppSettings first loads.
         */
        public static final int sdkVersion = Build.VERSION.SDK_INT;
        /**
         * Used only to build userAgent.
         */
        private static final String platformName = "Android";

        // プレースホルダー定数
        public static final String sessionIdPlaceholder = "___*SESSION_ID*___";
        public static final String viewerIdPlaceholder = "___*VIEWER_ID*___";
        public static final String gotoPagePlaceholder = "__**GOTOPAGE**__";
        public static final String errMessagePlaceholder = "__**ERR_MESSAGE**__";
        public static final String timePlaceholder = "__**TIME**__";
        public static final String buttonPlaceholder = "__**BUTTON**__";
        public static final String varPlaceholder = "__**var**__";
        public static final String augPlaceholder = "__**aug**__";
        public static final String hWvPlaceholder = "__*H_WV*__";
        public static final String wWvPlaceholder = "__*W_WV*__";

        // デバイス情報
        public static final String deviceName = Build.MANUFACTURER+","+Build.MODEL;
        /**
         * For release 13, manufacturer M and model X it reads "Mozilla/5.0 (Android;Android 13/"
         * then the app tag, " 1.0.0/M,X/dev", reusing the same Build fields as deviceName.
         */
        public static final String userAgent = "Mozilla/5.0 (" + platformName + ";" + platformName + " "
                + Build.VERSION.RELEASE + "/DraColleApp " + appVersionName
                +"/"+ Build.MANUFACTURER + "," + Build.MODEL + "/dev";

        // UI関連
        public static final String copyrightText = "\u7b02\u92002013 Sample Studio";
        public static final String dummyValue = "dummy";

        // フラグ
        public static final boolean debugLogEnabled = true;
        public static final boolean webCacheEnabled = true;
        public static final boolean offlineModeEnabled = false;
        public static final boolean testModeEnabled = false;
        /**
         * Copies AppConstants.pushEnabled, which is currently true.
         */
        public static final boolean pushNotificationEnabled = AppConstants.pushEnabled;

        /**
         * Mutable shared state. The starting -1 is the same as noValue, and the empty strings
         * match emptyString.
         */
        public static int pendingCode     = -1;

        public static String  pendingMessage = "";
        public static String  pendingButton  = "";

        // アプリ更新
        public static final String appVersionKey = "app_version";

        // GCM/プッシュ通知
        public static final String pushNotificationOnKey = "push_notification_on";
        /**
         * Preference keys, read and written as strings through PreferenceStore or similar.
         */
        public static final String notificationFirstSettingKey = "notification_first_setting";
        public static final String firstInstallKey = "first_install";
        public static final String firstUidSendKey = "first_uid_send";

        // URI関連
        public static final String appDomainKey = "app_domain";
        public static final String appUriKey = "app_uri";

        // UI機能フラグ
        public static final boolean soundEnabled = true;
        public static final boolean vibrationEnabled = true;
        public static final boolean animationEnabled = true;

        // タイミング・数値設定
        public static final long touchDelayMs = 200L;
        public static final int retryDelayMs = 1000;
        public static final int halfSecondMs = 500;
        public static final int shortDelayMs = 900;
        /**
         * 900000 ms is 15 minutes; minuteMs 60000 is one minute; halfSecondMs is 500 ms.
         */
        public static final long idleTimeoutMs = 900000L;
        public static final int minuteMs = 60000;
        /**
         * Five steps of 0.2f add up to about 1.0, within float rounding.
         */
        public static final float volumeStep = 0.2f;
        public static final int scrollSpeed = 75;
        /**
         * An int on a different scale from the float volumeStep.
         */
        public static final int volumeDefault = 50;

        // その他の定数
        public static final int noValue = -1;
        public static final String emptyString = "";

        // サウンド設定キー
        public static final String bgmVolumeKey = "vol_bgm";
        /**
         * Keys for the per-channel volumes and the player's sound, current track and loop state.
         */
        public static final String seVolumeKey = "vol_se";
        public static final String voiceVolumeKey = "vol_voice";
        public static final String soundOnKey = "player_sound_on";
        public static final String currentBgmKey = "player_cur_bgm";
        public static final String currentLoopKey = "player_cur_loop";
    }

}
