/*
 * Shows a login screen picked by the "loginType" config value and, when the user acts, runs
 * authorization at guest (lite) or normal grade, or account migration, finishing with RESULT_OK on
 * success. The layout, background and button styling come from ConfigStore keys. Every path
 * disables the buttons and terms links when a request starts and re-enables the buttons (and
 * re-arms any touch view) on cancel, denial or error. A second, timed path starts a lite
 * authorization at once and finishes only after both that authorization and a tap or a five-second
 * timer have happened, sharing flags guarded by the activity's monitor.
 */
package net.talveren.asdk.core.webviewapp;

import android.app.Activity;
import android.content.res.Resources.NotFoundException;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import net.talveren.asdk.R;
import net.talveren.asdk.api.auth.Authorization;
import net.talveren.asdk.api.auth.Authorization.AuthorizationListener;
import net.talveren.asdk.api.auth.Authorization.DoneCallback;
import net.talveren.asdk.api.migration.MigrationConfirmDialog;
import net.talveren.asdk.api.migration.MigrationConfirmDialog.ResultListener;
import net.talveren.asdk.api.dialog.ErrorDialogHelper;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.asdk.core.ui.GreeWebViewUtil;

import org.json.JSONObject;

public final class WebViewAppLoginActivity extends Activity {
    /**
     * Tag passed to Logger for the stack traces and errors logged here.
     */
    static String logTag = "WebViewAppLoginActivity";

    private static final int RESULT_OK = Activity.RESULT_OK;
    /**
     * Set by completeLogin once the tap or timer has happened; onAuthorized finishes at once only
     * if this is already true.
     */
    private boolean authReady = false;
    /**
     * Set when the background lite authorization succeeds; completeLogin finishes at once only if
     * this is already true.
     */
    private boolean authorized = false;
    /**
     * Set on lite authorization error so the next completeLogin restarts startLiteAuthorization
     * and clears it.
     */
    private boolean retryPending = false;
    /**
     * Error dialog held back until completeLogin shows it; cleared by a later success. These four
     * fields are read and written under the activity's monitor.
     */
    private ErrorDialogHelper pendingErrorDialog;
    
    /**
     * Grade of the latest startAuthorization call, reused by onResume when an upgrade is required;
     * LITE until a request is made.
     */
    private UserGrade userGrade = UserGrade.LITE;
    /**
     * Only the touch-driven screens set this; it stays null elsewhere, so the callbacks' null
     * checks skip re-arming it.
     */
    private View touchView = null;
    private TextView termsOfUseText = null;
    private TextView termsLinkText = null;
    private Button guestButton = null;
    /**
     * Typed as TextView because the default layout uses a text view here; a Button from
     * setupButton also fits, as Button extends TextView.
     */
    private TextView normalButton = null;
    private Button migrationButton = null;

    /**
     * Level is passed as the last argument of Authorization.authorize: LITE sends 1, NORMAL sends
     * 2.
     */
    enum UserGrade {
        LITE(1), NORMAL(2);
        
        int level;
        
        UserGrade(int level) {
                this.level = level;
            }
        
        int getLevel() {
            return level;
        }
    }
    
    /**
     * Parsed in onCreate from the upper-cased "loginType" value; valueOf throws
     * IllegalArgumentException for a name not listed here.
     */
    public enum LoginType {
        TYPE1,TYPE2,TYPE3,TYPE4,TYPE5,DEFAULT
    }
    
    /**
     * Buttons and terms links are disabled before the request so further taps cannot start a
     * second one; the failure callbacks or a focus change turn the buttons back on.
     */
    private OnClickListener normalLoginListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            setButtonsClickable(false);
            disableTermsLinks();
            startAuthorization(UserGrade.NORMAL);
        }
    };
    
    private OnClickListener guestLoginListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            setButtonsClickable(false);
            disableTermsLinks();
            startAuthorization(UserGrade.LITE);
        }
    };
    
    private OnClickListener migrationLoginListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            setButtonsClickable(false);
            disableTermsLinks();
            startAccountMigration();
        }
    };
    
    /**
     * Removes itself before starting so further touches do nothing until a failure callback or
     * focus change puts it back; returning true consumes the event.
     */
    private OnTouchListener touchDismissListener = new OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touchView.setOnTouchListener(null);
            disableTermsLinks();
            loadUserGrade();
            return true;
        }
    };

    /**
     * Opens the application URL in the device browser. If putting the URL fails, the exception is
     * ignored and the browser is launched with params lacking "URL".
     */
    private View.OnClickListener termsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            JSONObject params = new JSONObject();
            try {
                params.put("URL", Authorization.getApplicationUrl());
            } catch (Exception e) {
            }
            WebViewAppLoginActivity.this.disableTermsLinks();
            GreeWebViewUtil.launchNativeBrowser(WebViewAppLoginActivity.this, params, null);
        }
    };
    
    private View setupLoginLayout(LoginType type){
        String defaultValue = "webviewapp_login_layout";
        if(type == LoginType.TYPE5){
            defaultValue = "webviewapp_login_layout_type5";
        }
        String loginBackgroundValue = ConfigStore.get("loginBackground", defaultValue);
        
        int resId = 0;
        if (loginBackgroundValue.startsWith("R.layout.")) {
            resId = ResourceIds.getLayoutId(loginBackgroundValue.substring("R.layout.".length()));
        } else if (loginBackgroundValue.startsWith("@layout/")){
            resId = ResourceIds.getLayoutId(loginBackgroundValue.substring("@layout/".length()));
        }
        if(resId == 0){
            resId = ResourceIds.getLayoutId(defaultValue);
        }
        setContentView(resId);
        
        FrameLayout image_layout = (FrameLayout) findViewById(R.id.login_background_layout);
        try {
            if (loginBackgroundValue.startsWith("http://") |
                    loginBackgroundValue.startsWith("https://")) {
                WebView backgroundWeb = new WebView(this);
                // Giving the WebView a client whose override returns the base result makes links
                // load inside this WebView instead of handing them to another app.
                backgroundWeb.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });
                backgroundWeb.loadUrl(loginBackgroundValue);
                image_layout.addView(backgroundWeb, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            } else if (loginBackgroundValue.startsWith("@drawable/")) {
                loginBackgroundValue = loginBackgroundValue.substring("@drawable/".length());
                addBackgroundImage(image_layout,loginBackgroundValue);
            } else if (loginBackgroundValue.startsWith("R.drawable.")) {
                loginBackgroundValue = loginBackgroundValue.substring("R.drawable.".length());
                addBackgroundImage(image_layout,loginBackgroundValue);
            } else if(loginBackgroundValue.startsWith("R.layout.") || 
                    loginBackgroundValue.startsWith("@layout/")){
            } else {
                addBackgroundImage(image_layout,loginBackgroundValue);
            }
        } catch (NotFoundException e) {
            Logger.printStackTrace(logTag, e);
            this.finish();
        }

        // The returned view is new and not attached to the layout.
        View rootView = new View(this);
        return rootView;
    }
    
    /**
     * Config keys are built from loginType, e.g. for "Guest": showGuestButton,
     * loginGuestButtonImage, loginGuestButtonTextSize, loginGuestButtonTextColor,
     * loginGuestButtonText and the loginGuestButtonTextShadow* keys. A hidden button returns null
     * so its field stays null and setButtonsClickable skips it.
     */
    private Button setupButton(int id, String loginType ,OnClickListener listener){
        Button button = (Button) findViewById(id);
        // Boolean.valueOf is true only for "true" in any case; any other value hides the button.
        boolean showButton = Boolean.valueOf(ConfigStore.get("show"+loginType+"Button", "true"));
        if(!showButton) {
            try {
                button.setVisibility(Button.GONE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return null;
        }
        
        String loginButtonImage = ConfigStore.get("login"+loginType+"ButtonImage", null);
        String loginButtonPx = ConfigStore.get("login"+loginType+"ButtonTextSize", null);
        String loginButtonColor = ConfigStore.get("login"+loginType+"ButtonTextColor", "#FFFFFF");
        
        // With useDefaultButtonText false, defaultText stays null, so a missing loginXButtonText
        // leaves the layout's own text.
        String defaultText = null;
        boolean useDefaultButtonText = Boolean.valueOf(ConfigStore.get("useDefaultButtonText", "true"));
        if (useDefaultButtonText) {
            if (loginType.equals("Normal")) {
                defaultText = "Login with GREE";
            } else if (loginType.equals("Guest")) {
                defaultText = "Play Now";
            } else if (loginType.equals("Migration")) {
                defaultText = "Account Migration";
            }
        }
        String loginButtonTitle = ConfigStore.get("login"+loginType+"ButtonText", defaultText);
        
        String loginButtonShadowColor = ConfigStore.get("login"+loginType+"ButtonTextShadowColor", "#1188AA");
        String loginButtonShadowOffset = ConfigStore.get("login"+loginType+"ButtonTextShadowOffset", "-1,-1");
        String loginButtonShadowRadius = ConfigStore.get("login"+loginType+"ButtonTextShadowRadius", "1.0");
        
        // The offset is "dx,dy": the default "-1,-1" gives dx -1 and dy -1. With no comma index is
        // -1, substring throws IndexOutOfBoundsException, and the remaining styling in this block
        // is skipped.
        int index = loginButtonShadowOffset.indexOf(',');
        try {
            button.setShadowLayer(Float.parseFloat(loginButtonShadowRadius),
            Float.parseFloat(loginButtonShadowOffset.substring(0, index)),Float.parseFloat(loginButtonShadowOffset.substring(index+1)),Color.parseColor(loginButtonShadowColor));
            if (loginButtonImage != null) {
                if (loginButtonImage.startsWith("@drawable/")) {
                    loginButtonImage = loginButtonImage.substring("@drawable/".length());
                } else if (loginButtonImage.startsWith("R.drawable.")) {
                    loginButtonImage = loginButtonImage.substring("R.drawable.".length());
                }
                // A missing image resource finishes the activity, but setup of this button still
                // continues below.
                int resId = ResourceIds.getDrawableId(loginButtonImage);
                if (resId != 0) {
                    button.setBackgroundResource(resId);
                } else {
                    String errorTxt = "Can't find the image resource for login"+loginType+"ButtonImage";
                    Logger.error(logTag, errorTxt);
                    this.finish();
                }
            }
            if (loginButtonTitle != null) {
                if (loginButtonTitle.startsWith("@string/")) {
                    loginButtonTitle = loginButtonTitle.substring("@string/".length());
                } else if (loginButtonTitle.startsWith("R.string.")) {
                    loginButtonTitle = loginButtonTitle.substring("R.string.".length());
                }
                // A name that resolves to a string resource uses it; otherwise the value is shown
                // as literal text, e.g. "@string/play" shows the "play" resource if it exists,
                // else the word "play".
                int resId = ResourceIds.getStringId(loginButtonTitle);
                if (resId != 0) {
                    button.setText(resId);
                } else {
                    button.setText(loginButtonTitle);
                }

            }
            button.setTextColor(Color.parseColor(loginButtonColor));
            if (loginButtonPx != null) {
                // setTextSize(float) takes the value in scaled pixels.
                button.setTextSize(Float.parseFloat(loginButtonPx));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the view id is absent, button is null, the NullPointerException is discarded and null
        // is returned.
        try {
            button.setOnClickListener(listener);
        } catch (NullPointerException e) {
         // just discard.
        }
        
        return button;
    }
    
    /**
     * Fills the background with a centre-cropped full-size image; an unknown drawable name throws
     * NotFoundException for setupLoginLayout to handle.
     */
    private void addBackgroundImage(FrameLayout image_layout,String resName){
        ImageView ig = new ImageView(this);
        int resId = ResourceIds.getDrawableId(resName);
        if (resId != 0) {
            ig.setImageResource(resId);
            ig.setScaleType(ScaleType.CENTER_CROP);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            image_layout.addView(ig, params);
        } else {
            throw new NotFoundException(
                    "Can't find the image resource for loginBackgroundImage.");
        }
    }
       
    /**
     * Success finishes with RESULT_OK. Cancel, denial and error hide the progress, re-enable the
     * buttons and re-arm the touch view so the user can try again; only error may also show an
     * error dialog.
     */
    private void startAuthorization(UserGrade grade) {
        userGrade = grade;
        showProgress();
        Authorization.authorize(this, new AuthorizationListener() {

            @Override
            public void onAuthorized() {
                setResult(WebViewAppLoginActivity.RESULT_OK);
                finish();
            }

            @Override
            public void onCancel() {
                hideProgress();
                setButtonsClickable(true);
                if (touchView != null) {
                    touchView.setOnTouchListener(touchDismissListener);
                }
            }

            @Override
            public void onDenied() {
                hideProgress();
                setButtonsClickable(true);
                if (touchView != null) {
                    touchView.setOnTouchListener(touchDismissListener);
                }
            }

            @Override
            public void onError() {
                hideProgress();
                if (ErrorDialogHelper.shouldShowError(WebViewAppLoginActivity.this)) {
                    new ErrorDialogHelper(WebViewAppLoginActivity.this).show();
                }
                setButtonsClickable(true);
                if (touchView != null) {
                    touchView.setOnTouchListener(touchDismissListener);
                }
            }

        }, new DoneCallback() {
            @Override
            public void onDone() {

            }
        }, grade.getLevel());

    }
    
    /**
     * Null checks are needed because hidden buttons and unused screens leave these fields null.
     */
    private void setButtonsClickable(boolean isClickable) {
        if (null != normalButton) {
            normalButton.setClickable(isClickable);
        }
        if (null != guestButton) {
            guestButton.setClickable(isClickable);
        }
        if (null != migrationButton) {
            migrationButton.setClickable(isClickable);
        }
    }
    
    private void disableTermsLinks() {
        if (termsOfUseText != null) {
            termsOfUseText.setClickable(false);
        }
        
        if (termsLinkText != null) {
            termsLinkText.setClickable(false);
        }
    }

    /**
     * The DEFAULT type stops after making the terms clickable; every other type, including TYPE4
     * which reaches here through the DEFAULT case, also applies the configured text and link
     * colours, which needs both text views in the layout.
     */
    private void setupTerms(LoginType type) {
        View termsOfUse = findViewById(R.id.terms_of_use_layout);
        if (termsOfUse != null) {
            termsOfUse.setVisibility(View.VISIBLE);
            termsOfUse.setOnClickListener(termsClickListener);
            if (type.equals(LoginType.DEFAULT)) {
                return;
            }
            String termsOfUseTextColor = ConfigStore.get("TermsOfUseTextColor", "#FFFFFF");
            String termsOfUseLinkColor = ConfigStore.get("TermsOfUseLinkColor", "#00BEEB");
            termsOfUseText = (TextView) findViewById(R.id.terms_of_use_text);
            termsOfUseText.setTextColor(Color.parseColor(termsOfUseTextColor));
            termsLinkText = (TextView) findViewById(R.id.terms_of_use_link);
            termsLinkText.setTextColor(Color.parseColor(termsOfUseLinkColor));
        }
    }
    
    /**
     * A button hidden by config leaves its field null.
     */
    private void setupTypeTwoButtons(){
        guestButton = setupButton(R.id.login_guest_button,"Guest",guestLoginListener);
        normalButton = setupButton(R.id.login_normal_button,"Normal",normalLoginListener);
    }
    
    /**
     * If the guest button is missing, the NullPointerException skips hiding the normal button too.
     * The touch view must exist, since setOnTouchListener is called on it unchecked.
     */
    private void setupTypeThreeTouch(){
        try {
            findViewById(R.id.login_guest_button).setVisibility(View.GONE);
            findViewById(R.id.login_normal_button).setVisibility(View.GONE);
        } catch (NullPointerException e) {
            // just discard.
        }
        
        touchView = findViewById(R.id.login_touch_view);
        
        touchView.setOnTouchListener(touchDismissListener);
    }

    /**
     * Same as the two-button setup plus the migration button.
     */
    private void setupTypeFiveButtons(){
        guestButton = setupButton(R.id.login_guest_button,"Guest",guestLoginListener);
        normalButton = setupButton(R.id.login_normal_button,"Normal",normalLoginListener);
        migrationButton = setupButton(R.id.login_migration_button,"Migration",migrationLoginListener);
    }
    
    /**
     * Starts lite authorization at once; completeLogin is then triggered by the first tap or by a
     * thread after 5000 ms, whichever comes first.
     */
    private void setupTimedTouch() {
        try {
            findViewById(R.id.login_guest_button).setVisibility(View.GONE);
            findViewById(R.id.login_normal_button).setVisibility(View.GONE);
        } catch (NullPointerException e) {
            // just discard.
        }
        
        touchView = findViewById(R.id.login_touch_view);
        
        startLiteAuthorization();
        
        touchView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                completeLogin();
                return true;
            }
        });

        new Thread() {
            @Override
            public void run() {
                try {
                    // If interrupted, the stack trace is printed and completeLogin still runs,
                    // only sooner.
                    sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                completeLogin();
            }
        }.start();
    }

    /**
     * Paired with completeLogin through authReady and authorized. Example: success at 2 s with no
     * tap sets authorized only, and the 5 s timer's completeLogin finishes; a tap at 1 s sets
     * authReady, so success at 3 s finishes here at once.
     */
    private void startLiteAuthorization() {
        Authorization.authorize(this, new AuthorizationListener() {
            @Override
            public void onAuthorized() {
                synchronized (WebViewAppLoginActivity.this) {
                    authorized = true;
                    if (authReady) {
                        setResult(WebViewAppLoginActivity.RESULT_OK);
                        finish();
                    }
                    // if authorization succeeds, the notice will be no need to show
                    pendingErrorDialog = null;
                }
            }
        
            // Unlike startAuthorization, cancel and denial here end the activity with
            // RESULT_CANCELED.
            @Override
            public void onCancel() {
                setResult(RESULT_CANCELED);
                finish();
            }
        
            @Override
            public void onDenied() {
                setResult(RESULT_CANCELED);
                finish();
            }
        
            // The error dialog is stored rather than shown and retryPending set, so completeLogin
            // shows it and restarts authorization.
            @Override
            public void onError() {
                if(authReady){
                    // hide the progress shown by completeLogin()
                    hideProgress();
                }
        
                synchronized (WebViewAppLoginActivity.this) {
                    if (ErrorDialogHelper.shouldShowError(WebViewAppLoginActivity.this)) {
                        pendingErrorDialog = new ErrorDialogHelper(WebViewAppLoginActivity.this);
                    }
                    retryPending = true;
                }
        
                setButtonsClickable(true);
                if (touchView != null) {
                    touchView.setOnTouchListener(touchDismissListener);
                }
            }
        }, new DoneCallback() {
            @Override
            public void onDone() {
            }
        }, UserGrade.LITE.getLevel());

    }
    
    /**
     * Posted to the UI thread because callers include the timer thread and authorization
     * callbacks. The overlay fades from fully transparent to half opacity over 500 ms and
     * fillAfter keeps it there; a layout without the progress views only prints the
     * NullPointerException.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FrameLayout progress_layout = (FrameLayout) findViewById(R.id.progress_layout);
                    ProgressBar bar = (ProgressBar) findViewById(R.id.progress_bar);
                    progress_layout.setVisibility(View.VISIBLE);
                    bar.setVisibility(View.VISIBLE);
                    
                    AlphaAnimation anim = new AlphaAnimation(0.0F, 0.5F);
                    anim.setFillAfter(true);
                    anim.setDuration(500);
                    progress_layout.startAnimation(anim);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }
    
    /**
     * Clears the fade animation before hiding, otherwise the held animation state would keep
     * applying.
     */
    private void hideProgress(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FrameLayout progress_layout = (FrameLayout) findViewById(R.id.progress_layout);
                    ProgressBar bar = (ProgressBar) findViewById(R.id.progress_bar);
                    progress_layout.setAnimation(null);
                    progress_layout.setVisibility(View.GONE);
                    bar.setVisibility(View.GONE);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }
    
    /**
     * "loginUserGrade" is upper-cased, so "normal" gives NORMAL; an unknown value such as "gold"
     * is logged and falls back to LITE.
     */
    private void loadUserGrade(){
        UserGrade configUserGrade = null;
        try {
            configUserGrade = UserGrade.valueOf(ConfigStore.get(
                    "loginUserGrade", UserGrade.LITE.name()).toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            Logger.printStackTrace(logTag, e);
            configUserGrade = UserGrade.LITE;
        }
        startAuthorization(configUserGrade);
    }
    
    /**
     * Outcomes are handled as in startAuthorization: success finishes with RESULT_OK, the others
     * restore the buttons and touch view, and error may show a dialog.
     */
    private void startAccountMigration() {
        showProgress();
        MigrationConfirmDialog dialog = new MigrationConfirmDialog(this);
        dialog.show(new ResultListener() {
            @Override
            public void onSuccess() {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError() {
                hideProgress();
                if (ErrorDialogHelper.shouldShowError(WebViewAppLoginActivity.this)) {
                    new ErrorDialogHelper(WebViewAppLoginActivity.this).show();
                }
                setButtonsClickable(true);
                if (touchView != null) {
                    touchView.setOnTouchListener(touchDismissListener);
                }
            }

            @Override
            public void onCancel() {
                hideProgress();
                setButtonsClickable(true);
                if (touchView != null) {
                    touchView.setOnTouchListener(touchDismissListener);
                }
            }

            @Override
            public void onDenied() {
                hideProgress();
                setButtonsClickable(true);
                if (touchView != null) {
                    touchView.setOnTouchListener(touchDismissListener);
                }
            }
        });
    }
    
    /**
     * Synchronized with the locked blocks in startLiteAuthorization so checking authorized and
     * setting authReady cannot interleave with onAuthorized. finish does not return, so the steps
     * after it still run.
     */
    synchronized void completeLogin() {
        showProgress();
        
        if (touchView != null) {
            // Removes the touch handler so later taps do not call this again.
            touchView.setOnTouchListener(null);
        }
        setButtonsClickable(true);
        
        authReady = true;
        if (authorized) {
            setResult(WebViewAppLoginActivity.RESULT_OK);
            finish();
        }
        
        if (pendingErrorDialog != null) {
            pendingErrorDialog.show();
            pendingErrorDialog = null;
            hideProgress();
        }
        
        if (retryPending) {
            retryPending = false;
            // Restarted on the UI thread because this method may run on the timer thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startLiteAuthorization();
                }
            });
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set, so this comes before
        // every layout call below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String loginTypeName = ConfigStore.get("loginType", LoginType.DEFAULT.name());
        LoginType loginType = LoginType.valueOf(loginTypeName.toUpperCase(Locale.US));
        switch (loginType) {
        case TYPE1:
            // TYPE1 shows no screen and reports cancellation.
            setResult(RESULT_CANCELED);
            this.finish();
            break;
        case TYPE2:
            setupLoginLayout(loginType);
            setupTypeTwoButtons();
            break;
        case TYPE3:
            setupLoginLayout(loginType);
            setupTypeThreeTouch();
            break;
        case TYPE5:
            setupLoginLayout(loginType);
            setupTypeFiveButtons();
            break;
        case TYPE4:
            // no break here by intention. login type 4 equals to default
        case DEFAULT:
            setContentView(R.layout.webviewapp_login_default);
            // Kept in the fields, so a tap disables both as on the other screens.
            guestButton = (Button) findViewById(R.id.default_guest_button);
            guestButton.setOnClickListener(guestLoginListener);
            normalButton = (TextView) findViewById(R.id.default_normal_text);
            normalButton.setOnClickListener(normalLoginListener);
            setupTerms(loginType);
            break;
        }
        // "showTermsOfUse" adds the terms to any type, so the default and TYPE4 screens run
        // setupTerms a second time when it is true.
        boolean showTermsOfUseConfig = Boolean.valueOf(ConfigStore.get("showTermsOfUse", "false"));
        if (showTermsOfUseConfig) {
            setupTerms(loginType);
        }
        
    }
    

    @Override
    public void onResume() {
        super.onResume();
        // This also runs right after onCreate; when an upgrade is required it re-authorizes at the
        // latest grade, LITE if none was chosen yet.
        if (Authorization.isUpgradeRequired()) {
            startAuthorization(userGrade);
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        boolean shouldHideProgress = false;

        // progress is hidden on focus only when buttons or a touch view are present
        if (normalButton != null || guestButton != null || migrationButton != null) {
            // Buttons are clickable only while the window has focus, so a dialog or screen on top
            // disables them and regaining focus enables them again.
            setButtonsClickable(hasFocus);
            shouldHideProgress = hasFocus;
        }

        if (touchView != null) {
            // The touch handler is re-armed on every focus change, whether gained or lost.
            touchView.setOnTouchListener(touchDismissListener);
            shouldHideProgress = hasFocus;
        }
        if (shouldHideProgress) {
            hideProgress();
        }
    }
}
