/*
 * Shows the promotion layout as a full-screen activity. onCreate builds the layout and picks
 * built-in site settings by environment, unless the app's manifest meta-data opts out. It then
 * copies campaign, user and item values from the launching intent's extras onto the layout and
 * shows the promotion. Back-key presses go to the layout first, so it can consume them before the
 * activity's default handling.
 */
package net.talveren.reward.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;

import net.talveren.reward.compress.Base64ImageDecoder;

public class GreeRewardPromotionActivityForGree extends Activity  {
    private GreeRewardPromotionLayout promotionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title-bar request above must stay ahead of setContentView further down, because
        // Android rejects window features requested after content is set.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        promotionManager = new GreeRewardPromotionLayout(this);
        // Starts true, so missing or unreadable meta-data still falls back to the built-in
        // settings; only an IS_FIRST value read as true clears it.
        boolean initFlag = true;
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                // A null meta-data bundle is routed into the same catch as a missing package, so
                // it is only logged and the defaults are kept.
                throw new PackageManager.NameNotFoundException();
            }
            // the built-in site settings are skipped when the app's meta-data sets IS_FIRST
            if (Base64ImageDecoder.getBooleanMetaData(info, "IS_FIRST")) {
                initFlag = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Base64ImageDecoder.logError("GreeRewardPromotionActivityForGree","init", e);
        }

        if (initFlag){
            // Putting the constant first means a null environment takes the production branch
            // instead of throwing.
            if ("sandbox".equals(Base64ImageDecoder.getEnvironment())){
               promotionManager.setSiteKey("YOUR_SANDBOX_SITE_KEY");
               promotionManager.setSiteId("YOUR_SANDBOX_SITE_ID");
               promotionManager.setMediaId(52);
            }else{
               promotionManager.setSiteKey("YOUR_SITE_KEY");
               promotionManager.setSiteId("YOUR_SITE_ID");
               promotionManager.setMediaId(193);
           }
        }
        if (bundle != null){
            // Extras use 0, false and null to mean "not given", so a CAMPAIGN_ID of 0 is ignored,
            // and CLICK_CAMPAIGN is read only when a non-zero campaign id is present.
            if (bundle.getInt("CAMPAIGN_ID",0)!=0) {
                promotionManager.setCampaignId(bundle.getInt("CAMPAIGN_ID"));
                if ( bundle.getBoolean("CLICK_CAMPAIGN" ,false)){
                    promotionManager.setClickCampaign(bundle.getBoolean("CLICK_CAMPAIGN"));
                }
            }
            if (bundle.getString("IDENTIFIER") != null ){
                promotionManager.setIdentifier(bundle.getString("IDENTIFIER"));
            }
            // Price, name and image are applied only when ITEM_IDENTIFIER is present; an
            // ITEM_PRICE of 0 leaves the layout's price untouched.
            if (bundle.getString("ITEM_IDENTIFIER") != null ){
                promotionManager.setItemIdentifier(bundle.getString("ITEM_IDENTIFIER"));
                if (bundle.getInt("ITEM_PRICE",0) != 0 ){
                    promotionManager.setItemPrice(bundle.getInt("ITEM_PRICE"));
                }
                if (bundle.getString("ITEM_NAME") != null ){
                    promotionManager.setItemName(bundle.getString("ITEM_NAME"));
                }
                if (bundle.getString("ITEM_IMAGE") != null ){
                    promotionManager.setItemImage(bundle.getString("ITEM_IMAGE"));
                }
            }
        }
        // A click campaign is not set as the content view. The view is still shown and
        // the activity then finishes right away.
        if (promotionManager.getClickCampaign()==false){
            promotionManager.setOrientation(LinearLayout.VERTICAL);
            setContentView(promotionManager);
        }
        // Runs in both cases; for a click campaign, finish() below then closes the activity within
        // this same onCreate call.
        promotionManager.showPromotionView();
        if ( promotionManager.getClickCampaign()){
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A true result means the layout handled the back press, so the activity stays
                // open; otherwise the default Activity handling runs.
                if (promotionManager.onKeyDown(keyCode, event)) {
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
