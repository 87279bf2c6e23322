/*
 * Decides at startup whether the user must sign in, then hands off to StartActivity. onCreate
 * calls checkAuthState. An already authorized session goes straight to startMain, and a stored
 * access token triggers a silent authorize. Otherwise showLoginView shows a StartView whose
 * Handler sends button tags back through onLoginMessage to handleAction. The login and guest tags
 * start authorize with a user grade, and a successful authorization ends in startMain, which
 * launches StartActivity and finishes this activity. Denied or cancelled attempts send the view
 * back to grade selection.
 */
package net.talveren.android.pf.greeapp1a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;

import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.api.auth.Authorization;
import net.talveren.asdk.core.Core;

public class AuthActivity extends Activity {
	
	private void showLoginView(){
		// A no-argument Handler binds to the looper of the thread that builds it, here the main
		// thread, so onLoginMessage and the view updates it leads to run on the UI thread.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onLoginMessage(msg);
			}
		};
		
		LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.start, null);
        // The view field is set only here, and authorize is reached only through this view's
        // messages, so its callbacks can use view without a null check.
        view = new StartView(this, handler);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        
        ll.addView(view);
        setContentView(ll);
	}

	/**
	 * On success the view shows completion and StartActivity starts with autoStart true. Denial or
	 * cancel returns to grade selection, and an error shows the error first.
	 */
	private void authorize(int userGrade){
		AppUtils.logTagged("AuthActivity:callAuthorize(" + userGrade + "):" +Thread.currentThread().toString(), "AuthActivity", 1);
		Authorization.authorize(this,
			new Authorization.AuthorizationListener(){
				@Override
				public void onAuthorized() {
					AppUtils.logTagged("AuthActivity:onAuthorized", "AuthActivity", 1);
					view.showComplete();
					startMain(true);
				}
				@Override
				public void onDenied() {
					AppUtils.logTagged("AuthActivity:onDenied", "AuthActivity", 1);
					view.selectGrade();
				}
				@Override
				public void onCancel() {
					AppUtils.logTagged("AuthActivity:onCancel", "AuthActivity", 1);
					view.selectGrade();
				}
				@Override
				public void onError() {
					AppUtils.logTagged("AuthActivity:onError", "AuthActivity", 1);
					view.showAuthError();
					view.selectGrade();
				}
			},
			
			new Authorization.DoneCallback(){
				@Override
				public void onDone() {
					AppUtils.logTagged("AuthActivity:onUpdateLocalUser", "AuthActivity", 1);
				}
			},
			userGrade);
	}
	
	private void handleAction(Object tag){
		Intent it = new Intent();

		// The opening tag plays the opening movie with next=AuthActivity and finishes this
		// activity so it is not left behind.
		if(tag.equals("opening")){
			it.setClass(getApplication(), OpningMovieActivity.class);
			it.putExtra("next", "AuthActivity");
			it.setAction(Intent.ACTION_VIEW);
			startActivity(it);
			finish();
			
		} else if(tag.equals("login") || tag.equals("guest")){
			AppUtils.logTagged("AuthActivity:" + tag, "AuthActivity", 1);
			// login asks for grade 2 and guest for grade 1, so tapping guest calls authorize(1).
			int userGrade = (tag.equals("login") ? 2 : 1);
			authorize(userGrade);
		} 
		
	}
	
	private void startMain(boolean fromLogin){
		if(view != null){
	        LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.start, null);
	        ll.removeView(view);
		}
		Intent it = new Intent();
		AppUtils.logTagged("AuthActivity:start(" + fromLogin, "AuthActivity", 1);
		it.setClass(getApplication(), StartActivity.class);
		// fromLogin tells StartActivity whether to start on its own: true after an interactive
		// login, false when the session was already valid.
		it.putExtra("autoStart", fromLogin);
		// Errors from the first-run bookkeeping are swallowed so they never block the hand-off to
		// StartActivity.
		try {
			if(!AppUtils.isFirstRun(this)){
				AppUtils.markFirstRun(this);
			}
		} catch (Exception e) {
			//Ignore errors 
		}

		// A notification extra given to this activity is forwarded so StartActivity still receives
		// it after the auth step.
		String notification = getIntent().getStringExtra("notification");
		if(notification != null){
			it.putExtra("notification", notification);
		}
		it.setAction(Intent.ACTION_VIEW);
		startActivity(it);
		finish();
	}
	
	StartView view = null;

	public void onLoginMessage(Message msg) {
		// Only a null message is filtered out; handleAction calls equals on msg.obj, so the sender
		// must put a non-null tag there.
		if (msg!=null) {
			handleAction(msg.obj);
		}
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
    	// Only volume keys go through normal dispatch; returning true consumes every other key
    	// here.
    	int code = event.getKeyCode();
    	if (code==KeyEvent.KEYCODE_VOLUME_DOWN || code==KeyEvent.KEYCODE_VOLUME_UP) {
    		return super.dispatchKeyEvent(event);    		
    	}
        return true;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.logTagged("AuthActivity:onCreate", "AuthActivity", 1);
		
		// requestWindowFeature must run before any content is set, and the only setContentView
		// comes later, in showLoginView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		
		checkAuthState();
	}
	
	private void authorizeWithUser(){
		AppUtils.logTagged("AuthActivity:callAuthorize:" + Thread.currentThread().toString(), "AuthActivity", 1);
		// The grade becomes 1 when the local user's grade is 1, 2 for any other grade, and -1 when
		// there is no local user, so the initial 1 is always overwritten.
		int userGrade = 1;
		GreeUser u = Core.getInstance().getLocalUser();
		if(u != null){
			userGrade = (u.getUserGrade() == 1 ? 1 : 2);
		} else {
			userGrade = -1;
		}
		// On success this goes to startMain(false); denial, cancel or error all fall back to the
		// login view.
		Authorization.authorize(this,
			new Authorization.AuthorizationListener(){
				@Override
				public void onAuthorized() {
					startMain(false);
				}
				@Override
				public void onDenied() {
					showLoginView();
				}
				@Override
				public void onCancel() {
					showLoginView();
				}
				@Override
				public void onError() {
					showLoginView();
				}
			},
			
			new Authorization.DoneCallback(){
				@Override
				public void onDone() {
				}
			},
			userGrade);
	}
	
	private void authorizeAndContinue(){
		Authorization.authorize(this,
				new Authorization.AuthorizeFlowListener(){
			@Override
			public void onStart() {
				view.selectGrade();
			}
			@Override
			public void onSkip() {
				view.selectGrade();
			}
			@Override
			public void onComplete() {
				view.selectGrade();
			}
		},
				new Authorization.AuthorizationListener(){
			@Override
			public void onAuthorized() {
				startMain(true);
			}
			@Override
			public void onDenied() {
				
			}
			@Override
			public void onCancel() {
				
			}
			@Override
			public void onError() {
				view.selectGrade();
			}
		},
		
		new Authorization.DoneCallback(){
			@Override
			public void onDone() {
			}
		});
	}
	
	private void checkAuthState(){
		boolean isAuth = Authorization.isAuthorized();
		// If the session is not authorized but the stored token is non-empty, re-authorization is
		// tried before the login view is shown.
		if(!isAuth){
			String accessToken = Authorization.getAccessToken();
			if(accessToken.length() > 0){
				authorizeWithUser();
			} else {
				showLoginView();
			}
		} else {
			AppUtils.logTagged("AuthActivity:authorized", "AuthActivity", 1);
			startMain(false);
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
            return true;  
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {  
            return true;  
        } else {  
            return super.onKeyDown(keyCode, event);  
        }  
    }

	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		
		AppUtils.logTagged("AuthActivity:onResume", "AuthActivity", 1);
		
		super.onResume();

		// Coming back to this activity puts an existing login view back to grade selection.
		if(view != null){
			view.resetToGradeSelection();
		}
	}

}
