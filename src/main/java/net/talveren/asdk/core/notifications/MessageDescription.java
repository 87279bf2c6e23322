/*
 * Holds the settings for one notification message as a mutable bean: text, icon as a resource id
 * or bitmap, click intent, duration, type, bit flags for sound, vibration and lights, badge count,
 * sound name and identifier. Callers fill it through the constructor and setters and read it back
 * through getters. Most setters log the new value at debug level, and none of them checks its
 * argument. The only derived value is isSoundEnabled, which tests one bit of soundFlag.
 */
package net.talveren.asdk.core.notifications;

import android.content.Intent;
import android.graphics.Bitmap;

import net.talveren.asdk.core.Logger;

public class MessageDescription {
	
    /**
     * Bit masks combined with | into defaultFlags. The three defaults take bits 0 to 2 (values 1,
     * 2, 4) and the FLAG_ values take bits 8 to 11 (256 to 2048), so no two masks share a bit.
     */
    public static final int FLAG_NONE = 0;
    public static final int DEFAULT_SOUND = 1;
    public static final int DEFAULT_VIBRATE = 1 << 1;
    public static final int DEFAULT_LIGHTS = 1 << 2;
    public static final int FLAG_HIGH_PRIORITY = 1 << 8;
    public static final int FLAG_PERSISTENT = 1 << 9;
	public static final int FLAG_SILENT = 1 << 10;
	public static final int FLAG_LOCAL_ONLY = 1 << 11;
	public static final String ON_CLICK_INTENT_KEY = "onClickIntent";
	public static final String CLEAR_ALL_ACTION = "clearAll";
	
	/**
	 * Display durations in milliseconds; a new instance starts with the shorter one.
	 */
	public static final int DEFAULT_DURATION_MS = 2000;
	public static final int LONG_DURATION_MS = 3500;
	
	/**
	 * Message types are powers of two (1, 2, 4). An instance starts as TYPE_NORMAL, and setType
	 * accepts any int.
	 */
	public static final int TYPE_NORMAL = 1;
	public static final int TYPE_URGENT = 2;
	public static final int TYPE_SILENT = 4;
	public static final int TYPE_DEFAULT = TYPE_NORMAL;
	
	private static final String LOG_TAG = "MessageDescription";
	
	private String additionalResId;
	private Intent intent;
	private String message = "";
	private int icon;
	private Bitmap bitmapIcon;
	private int duration = DEFAULT_DURATION_MS;
	private boolean enabled = true;
	private int type = TYPE_DEFAULT;
	private String title = "";

	private int defaultFlags;
	private String uid;
	private int badge;
	private String rawSound;
	private int soundFlag;
	private String contentType;
	
	/**
	 * A null message keeps the empty string and a null bitmap leaves no bitmap icon, so getMessage
	 * returns non-null right after construction. defaultFlags starts as 4 | 1 | 2 = 7, with all
	 * three defaults on, and soundFlag starts at 1, so isSoundEnabled is true until setSoundFlag
	 * changes it.
	 */
	public MessageDescription(Bitmap src, String message) {
		if (message != null) {
			this.setMessage(message);
		}
		if (src != null) {
			this.setBitmapIcon(src);
		}
			this.defaultFlags = DEFAULT_LIGHTS | DEFAULT_SOUND | DEFAULT_VIBRATE;
		this.uid = null;
		this.badge = 0;
		this.duration = DEFAULT_DURATION_MS;
		this.soundFlag = DEFAULT_SOUND;
	}
	
	public Intent getIntent() {
		return this.intent;
	}
	
	public void setIcon(int icon) {
		Logger.debug(LOG_TAG, "setIcon:[" + icon + "]");
		this.icon = icon;
	}
	
	public void setIntent(Intent intent) {
		this.intent = intent;
	}
	
	public void setBitmapIcon(Bitmap icon) {
		Logger.debug(LOG_TAG, "setBitmapIcon");
		this.bitmapIcon = icon;
	}
	
	public void setMessage(String message) {
		Logger.debug(LOG_TAG, "setMessage:[" + message + "]");
		this.message = message;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public String getMessage() {
		return this.message;
	}
	
	public void setDuration(int duration) {
		Logger.debug(LOG_TAG, "setDuration:[" + duration + "]");
		this.duration = duration;
	}
	
	public void setAdditionalResId(String resId) {
		Logger.debug(LOG_TAG, "setAdditionnalResId:[" + resId + "]");
		this.additionalResId = resId;
	}
	
	public int getIcon() {
		return this.icon;
	}
	
	public void setType(int type) {
		Logger.debug(LOG_TAG, "setType:[" + type +"]");
		this.type = type;
	}
	
	public void setContentType(String types) {
		Logger.debug(LOG_TAG, "setContentType:[" + types +"]");
		this.contentType = types;
	}
	
	public Bitmap getBitmapIcon() {
		return this.bitmapIcon;
	}
	
	public void setDefaultFlags(int flag) {
		Logger.debug(LOG_TAG, "setDefaultFlag:[" + flag +"]");
		this.defaultFlags = flag;
	}
	
	public void setUid(String uid) {
		Logger.debug(LOG_TAG, "setUid:[" + uid +"]");
		this.uid = uid;
	}
	
	public int getDuration() {
		return this.duration;
	}
	
	public void setBadge(int badge) {
		Logger.debug(LOG_TAG, "setBadge:[" + badge + "]");
		this.badge = badge;
	}
	
	public void setRawSound(String sound) {
		Logger.debug(LOG_TAG, "setRawSound:[" + sound + "]");
		this.rawSound = sound;
	}
	
	public int getType() {
		return this.type;
	}
	
	public void setSoundFlag(int soundFlag) {
		Logger.debug(LOG_TAG, "setSoundFlag:[" + soundFlag + "]");
		this.soundFlag = soundFlag;
	}

	public String getAdditionalResId() {
		return this.additionalResId;
	}

	public String getContentType() {
		return this.contentType;
	}

	public int getDefaultFlags() {
		return this.defaultFlags;
	}
	
	public String getUid() {
		return this.uid;
	}
	
	public int getBadge() {
		return this.badge;
	}
	
	public String getRawSound() {
		return this.rawSound;
	}
	
	public int getSoundFlag() {
		return this.soundFlag;
	}
	
	/**
	 * True only when bit 0 is set: soundFlag 3 gives 3 & 1 == 1, which is true, and soundFlag 2
	 * gives 0, which is false. Other bits are ignored.
	 */
	public boolean isSoundEnabled() {
		return (this.soundFlag & DEFAULT_SOUND) == DEFAULT_SOUND;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	@Override
	public String toString() {
		return "Notification " + this.type + " " + title + " " + message;
	}
}
