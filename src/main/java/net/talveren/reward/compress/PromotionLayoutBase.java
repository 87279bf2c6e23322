/*
 * Abstract LinearLayout that shows a reward promotion page and an inquiry page in two WebViews
 * that subclasses create in makeLayout. Site key, site id and media id are read from the app
 * manifest's meta-data when the view is constructed, and setters can override them and add
 * identifier, item and campaign values before showPromotionView runs. Those values are combined
 * into a sorted parameter map and a request URL that is either opened with an external ACTION_VIEW
 * intent or loaded into the promotion WebView. The back key steps through WebView history and
 * returns from the inquiry page to a reloaded promotion page.
 */
package net.talveren.reward.compress;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.SortedMap;
import java.util.TreeMap;

public abstract class PromotionLayoutBase extends LinearLayout {

    private String siteId;
    private String siteKey;
    /**
     * Zero means unset; prepare fills it from the MEDIA_ID meta-data only in that case.
     */
    private int mediaId = 0;
    private String identifier = "";
    private String itemIdentifier = "";

    private int itemPrice = 0;

    private String itemName = "";

    private String itemImage = "";

    private int campaignId = 0;

    /**
     * When true, showPromotionView hands the "c" URL to an external viewer instead of loading the
     * embedded page.
     */
    private boolean clickCampaign = false;
    
    /**
     * Package-visible so CloseClickListener can finish it as an Activity.
     */
    Context context;
    
    protected RelativeLayout promotionLayout;
    protected RelativeLayout inquiryLayout;
    
    protected WebView promotionWebView;
    protected WebView inquiryWebView;  

    protected ProgressBar loadpromotionProgress;
    protected View loadInquiryProgress;

    
    public PromotionLayoutBase(Context context) {
        super(context);
        this.context = context;
        // The context must be assigned first, because prepare reads the package manager through it
        // and makeLayout builds the views from it.
        prepare();
        makeLayout(this.context);
    }
    
    public PromotionLayoutBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        prepare();
        makeLayout(this.context);
    }

    /**
     * The TreeMap keeps the parameters ordered by key, so the query string is built in the same
     * order whatever order the puts happen in.
     */
    private String buildUrl(String path) {
        SortedMap<String, String> params = new TreeMap<String, String>();
        String uid = Base64ImageDecoder.getDeviceId((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE));
        params.put("IDENTIFIER".toLowerCase(), identifier);
        params.put("MEDIA_ID".toLowerCase(), String.valueOf(mediaId));
        params.put("user", Base64ImageDecoder.hashId(uid));
        params.put("model", Build.MODEL);
        params.put("system", Build.VERSION.RELEASE);
        params.put("sdk_ver", "1.7.1".toLowerCase());
        params.put("lang", Base64ImageDecoder.getLanguage());
        params.put("country", Base64ImageDecoder.getCountry());
        // Item parameters are sent only together, and only for a non-empty identifier with a
        // positive price; a null itemIdentifier throws NullPointerException here.
        if (itemIdentifier.length() != 0 && itemPrice > 0) {
            params.put("ITEM_IDENTIFIER".toLowerCase(), itemIdentifier);
            params.put("ITEM_PRICE".toLowerCase(), String.valueOf(itemPrice));
            params.put("ITEM_NAME".toLowerCase(), itemName);
            params.put("ITEM_IMAGE".toLowerCase(), itemImage);
        }
        // Only the "i" and "c" requests carry a campaign, and a campaign "i" request is sent to
        // the "r" path instead. For example, with siteId "123" and campaignId 5, buildUrl("i")
        // yields base + "3.0.123r?..." and buildUrl("c") yields base + "3.0.123c?...".
        if ((campaignId != 0) && (path.equals("i") || path.equals("c"))) {
            params.put("CAMPAIGN_ID".toLowerCase(), String.valueOf(campaignId));
            path = path.equals("i") ? "r" : path;
        }
        if (Base64ImageDecoder.isPrivileged()) {
            params.put("privileged", "1");
        }
        String query = Base64ImageDecoder.buildSignedQuery(params, siteKey);
        // The site id and the one-letter path are joined with no separator.
        String url = Base64ImageDecoder.getBaseUrl() + "3.0." + siteId + path + "?" + query;
        return url;
    }

    /**
     * Logs instead of throwing, so a misconfigured view still displays.
     */
    private static void warnIfEmpty(String title, String value) {
        if (value == null || value.equals("")) {
            Base64ImageDecoder.log("GreeRewardPromotionLayoutBase", title + " is null or empty.");
        }
    }

    public boolean getClickCampaign() {
        return this.clickCampaign;
    }

    /**
     * Uses the superclass setVisibility directly, so any override of setVisibility in a subclass
     * is bypassed.
     */
    public void hidePromotionView() {
        super.setVisibility(View.GONE);
    }

    public void hidePromotionView(Animation animation) {
        hidePromotionView();
        // The animation starts after the view is already GONE.
        this.startAnimation(animation);
    }

    protected abstract void makeLayout(Context context);
  
    public void onInquiryPageLoadFinished(WebView view,
        String url) {
        this.loadInquiryProgress.setVisibility(View.GONE);
    }
  
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back first walks the visible promotion page's history, then the visible inquiry page's
        // history, and the key is consumed in each of those cases.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	// promotion
            if ((promotionWebView != null)
            		&& (promotionWebView.getVisibility() == View.VISIBLE)
            		&& promotionWebView.canGoBack()) {
                promotionWebView.goBack();
                return true;
            }
            // inquiry
            else if ((inquiryWebView != null)
            		&& (inquiryWebView.getVisibility() == View.VISIBLE)) {
                if (inquiryWebView.canGoBack()) {
                	inquiryWebView.goBack();
                    return true;
                    
                } else {
                    // The inquiry page has no history left, so the keyboard is dismissed, the
                    // promotion layout is brought back and the promotion URL is rebuilt and
                    // reloaded. promotionWebView is not null-checked on this branch.
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inquiryLayout.getWindowToken(),
                            0);
                    inquiryWebView.setVisibility(View.GONE);
                    inquiryLayout.setVisibility(View.GONE);
                    promotionLayout.setVisibility(View.VISIBLE);
                    promotionWebView.setVisibility(View.VISIBLE);

                    String url = buildUrl("i");
                    promotionWebView.loadUrl(url);
                    promotionWebView.setVisibility(View.VISIBLE);
                }
                
                return true;
            }
        }
        // Every other key, and Back when neither page handles it, goes to the default LinearLayout
        // handling.
        return super.onKeyDown(keyCode, keyEvent);
    }
  
    public void onPromotionPageLoadFinished(WebView view, String url) {
        loadpromotionProgress.setVisibility(View.GONE);
    }

    protected void onPromotionPageLoadStarted(WebView view,
            String url) {
    }

    /**
     * Runs from the constructors, where mediaId still holds its initializer 0, so MEDIA_ID
     * meta-data is read whenever it is present. If the application has no meta-data, the
     * NameNotFoundException is logged and siteKey and siteId stay null until their setters are
     * called.
     */
    protected void prepare() {
        try {
            ApplicationInfo myInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (myInfo.metaData == null) {
                throw new PackageManager.NameNotFoundException();
            }

            Base64ImageDecoder.setDevelopMode(Base64ImageDecoder.getBooleanMetaData(myInfo, "DEVELOP_MODE"));
            Base64ImageDecoder.setTestMode(Base64ImageDecoder.getBooleanMetaData(myInfo, "TEST_MODE"));
            siteKey = Base64ImageDecoder.getStringMetaData(myInfo, "SITE_KEY");
            siteId = Base64ImageDecoder.getStringMetaData(myInfo, "SITE_ID");
            if (mediaId == 0) {
                String mediaIdStr = Base64ImageDecoder.getStringMetaData(myInfo, "MEDIA_ID");
                if (mediaIdStr != null) {
                    mediaId = Integer.parseInt(mediaIdStr);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Base64ImageDecoder.logError("GreeRewardPromotionLayoutBase", "init", e);
        }
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public void setClickCampaign(boolean clickCampaign) {
        this.clickCampaign = clickCampaign;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setItemIdentifier(String itemIdentifier) {
        this.itemIdentifier = itemIdentifier;
    }

    public void setItemImage(String itemImage) {
        this.itemImage = itemImage;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setItemPrice(int itemPrice) {
        this.itemPrice = itemPrice;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void setSiteKey(String siteKey) {
        this.siteKey = siteKey;
    }

    /**
     * The promotion WebView must already exist from makeLayout unless clickCampaign is set.
     * Configuration set after this call does not affect the URL already requested.
     */
    public void showPromotionView() {
        super.setVisibility(View.VISIBLE);
        warnIfEmpty("SITE_KEY", siteKey);
        warnIfEmpty("SITE_ID", siteId);
        warnIfEmpty("MEDIA_ID", String.valueOf(mediaId));
        warnIfEmpty("IDENTIFIER", identifier);

        if (clickCampaign) {
            String url = buildUrl("c");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // Returns before any WebView setup, so in click-campaign mode the embedded page is
            // never configured or loaded.
            context.startActivity(intent);
            return;
        }

        // The client receives this layout, which ties page events back to this view. JavaScript is
        // enabled before the URL is loaded.
        promotionWebView.setWebViewClient(new PromotionWebViewClient(this));
        promotionWebView.getSettings().setBuiltInZoomControls(true);
        promotionWebView.getSettings().setJavaScriptEnabled(true);
        String url = buildUrl("i");
        promotionWebView.loadUrl(url);
        promotionWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    /**
     * The arguments replace any manifest media id and any earlier identifier before the URL is
     * built.
     */
    public void showPromotionView(int mediaID, String identifier) {
        setMediaId(mediaID);
        setIdentifier(identifier);
        showPromotionView();
    }

    public void showPromotionView(Animation animation) {
        showPromotionView();
        this.startAnimation(animation);
    }
}
