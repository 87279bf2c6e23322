/*
 * Receives push messages and registration events from GCM. onMessage shows a notification only
 * when the stored push_notification_on preference is "1"; tapping it opens SplashActivity with the
 * message in the notification extra. onRegistered sends the registration id with the current user
 * id in a background POST and does nothing when there is no user id.
 */
package net.talveren.android.pf.greeapp1a;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gcm.GCMBaseIntentService;

import net.talveren.asdk.api.notifications.locale.LocaleNotificationUpdater;

public class GCMIntentService extends GCMBaseIntentService {

	static final String OPEN_ID_KEY = "open_id";
	static final String REGIST_ID_KEY = "regist_id";
	static final String NOTIFICATION_KEY = "notification";
	private static volatile PreferenceStore pushStore;
	private NotificationManager notificationManager;
	private int notificationCount = 0;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@SuppressLint("NewApi")
	private void showNotification(String message) {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(getApplication(),SplashActivity.class);
        // A service needs NEW_TASK to start an activity; CLEAR_TOP brings an existing
        // SplashActivity back to the top instead of stacking another.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
        		                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra(NOTIFICATION_KEY, message);
        int id = 0;
        notificationIntent.putExtra("id", id);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap delivers the latest message.
        PendingIntent intent = PendingIntent.getActivity(this,id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        String title = this.getString(R.string.app_name); 
    	int icon = R.drawable.ic_stat_notify;
		Notification.Builder builder = new Notification.Builder(this);
		builder
                .setSmallIcon(icon)
		        .setContentTitle(title)
		        .setTicker(message)
                .setContentText(message)
		        .setContentIntent(intent);
		// Since Android 8.0 a notification is shown only in a channel: the SDK's one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LocaleNotificationUpdater.update(this, notificationManager);
			builder.setChannelId(LocaleNotificationUpdater.CHANNEL_ID);
		}
		
		Notification notification = builder.getNotification();
		// Auto-cancel dismisses the notification once it is tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Earlier notifications from this app are cleared and the new one is posted under a fixed
		// id, so at most one is visible at a time.
		notificationManager.cancelAll();
		notificationManager.notify(R.drawable.ic_stat_notify, notification);
    	notificationCount++;
	}

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    /**
     * Method called on Receiving a new message from GCM server
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
    	pushStore = PreferenceStore.getInstance(context);
    	String pushOn = pushStore.getString("push_notification_on");
    	if(pushOn.equals("1")){
    		String message = intent.getStringExtra("message");
    		AppUtils.log("message:"+message);
    		showNotification(message);
    	}
    }

    @Override
    public void onError(Context context, String errorId) {
    }

    /**
     * Method called on device registred
     */
	@Override
	public void onRegistered(Context context, String registrationId) {
		//regid
		AppUtils.log("registration id:"+registrationId);
		//gree user id
		String openId = net.talveren.asdk.api.ApiStrings.getUserId();
		//no user.
		if(openId == null){
			return;
		}
		AppUtils.log("gree user id:"+openId);
	    String urlStr ="https://push.example/web/devicetoken/registid.php";
	    // The arguments are the URL and the method, then alternating keys and values: regist_id
	    // with the registration id and open_id with the user id.
	    new HttpRequestTask().execute(
                urlStr,"POST",
	            REGIST_ID_KEY,registrationId,
	            OPEN_ID_KEY,openId);
	}

}
