/*
 * A singleton around the app's private SharedPreferences file that supplies a default per key when
 * a value is absent. initUserDefault must run before sharedInstance returns a usable object. All
 * writes share one pending editor. A put or remove with commit false adds to that editor, and the
 * next call with commit true commits every pending change and discards the editor.
 */
package com.raldanix.social;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

public class UserDefault {
	
	public static final String KEY_LOGIN = "Login";
	public static final String KEY_PASSWORD = "Password";
	public static final String KEY_PROXY = "Proxy";
	public static final String KEY_FIRST_INSTALL = "FirstInstall";
	public static final String KEY_IMG_COUNT = "ImgCount";
	public static final String KEY_SLIDE_SHOW_DELAY = "SlideShowDelay";
	public static final String KEY_UPLOAD_PROGRESS = "UploadProgress";
	public static final String KEY_IMG_UPLOAD_PATH = "ImgUploadPath";
	public static final String KEY_VDO_UPLOAD_PATH = "VdoUploadPath";
	public static final String KEY_ADO_UPLOAD_PATH = "AdoUploadPath";
	public static final String KEY_FB_USERNAME = "FbUserName";
	public static final String KEY_FB_USERIMAGE = "FbUserImage";
	public static final String KEY_FB_UPLOADNOTENUM = "FbNotificationNum";
	
	private static final String APP_PREFERENCE = "AppPref";
	
	private static UserDefault instance = null;
	/**
	 * Null when no changes are pending; the first write after a commit opens a new editor.
	 */
	private SharedPreferences.Editor mEditor;
	private SharedPreferences mPreferences;
	
	private UserDefault() {
		;
	}
	
	public static UserDefault sharedInstance() {
		return UserDefault.instance;
	}
	
	public static void initUserDefault(Application app) {
		UserDefault.instance = new UserDefault();
		UserDefault.instance.mPreferences = app.getSharedPreferences(APP_PREFERENCE, Activity.MODE_PRIVATE);
		UserDefault.instance.mEditor = null;
	}
	
	/**
	 * An absent key reads 0, except the slide show delay key, which reads 1.
	 */
	public int getInt(String key) {
		int ret;
		
		if (key.equals(UserDefault.KEY_SLIDE_SHOW_DELAY)) {
			ret = this.mPreferences.getInt(key, 1);
		} else if (key.equals(KEY_FB_UPLOADNOTENUM)) {
			ret = this.mPreferences.getInt(key, 0);
		} else {
			ret = this.mPreferences.getInt(key, 0);
		}
		return ret;
	}
	
	public void putInt(String key, int value, boolean commit) {
		if (this.mEditor == null) {
			this.mEditor = mPreferences.edit();
		}
		this.mEditor.putInt(key, value);
		if (commit) {
			// commit writes synchronously; nulling the editor makes the next write start a new
			// batch.
			this.mEditor.commit();
			this.mEditor = null;
		}
	}
	
	public void putString(String key, String value, boolean commit) {
		if (this.mEditor == null) {
			this.mEditor = mPreferences.edit();
		}
		this.mEditor.putString(key, value);
		if (commit) {
			this.mEditor.commit();
			this.mEditor = null;
		}
	}
	
	public void putBoolean(String key, boolean value, boolean commit) {
		if (this.mEditor == null) {
			this.mEditor = mPreferences.edit();
		}
		this.mEditor.putBoolean(key, value);
		if (commit) {
			this.mEditor.commit();
			this.mEditor = null;
		}
	}
	
	public boolean getBoolean(String key) {
		boolean ret;
		// Any absent boolean key reads true.
		ret = this.mPreferences.getBoolean(key, true);
		return ret;
	}
	
	/**
	 * The three upload-path keys default to fixed folders, the proxy key has its own default, and
	 * the two Facebook keys default to null. Every other key reads "", which UploadManager treats
	 * as no saved progress.
	 */
	public String getString(String key) {
		String ret;

		if (key.equals(KEY_IMG_UPLOAD_PATH)) {
			ret = this.mPreferences.getString(key, "/dav/home/Photos/");
		}
		else if (key.equals(KEY_VDO_UPLOAD_PATH)) {
			ret = this.mPreferences.getString(key, "/dav/home/Videos/");
		}
		else if (key.equals(KEY_ADO_UPLOAD_PATH)) {
			ret = this.mPreferences.getString(key, "/dav/home/Music/");
		}
		else if (key.equals(UserDefault.KEY_PROXY)) {
			ret = this.mPreferences.getString(UserDefault.KEY_PROXY, "cloud-proxy.example");
		}
		else if (key.equals(KEY_FB_USERNAME)) {
			ret = this.mPreferences.getString(UserDefault.KEY_FB_USERNAME, null);
		}
		else if (key.equals(KEY_FB_USERIMAGE)) {
			ret = this.mPreferences.getString(UserDefault.KEY_FB_USERIMAGE, null);
		}
		else {
			ret = this.mPreferences.getString(key, "");
		}
		return ret;
	}
	
	/**
	 * Follows the same pending-editor rule as the put methods.
	 */
	public void remove(String key, boolean commit) {
		if (this.mEditor == null) {
			this.mEditor = mPreferences.edit();
		}
		this.mEditor.remove(key);
		if (commit) {
			this.mEditor.commit();
			this.mEditor = null;
		}
	}
	
	/**
	 * Maps the stored value to a delay: 0 gives 2, 2 gives 5, 3 gives 10, 4 gives 20. Anything
	 * else, including the default 1, gives 3.
	 */
	public int getSlideShowDelay() {
		int ret;
		int value = this.getInt(UserDefault.KEY_SLIDE_SHOW_DELAY);
		
		switch (value) {
			case 0:
				ret = 2;
				break;			
			case 2:
				ret = 5;
				break;
			case 3:
				ret = 10;
				break;							
			case 4:
				ret = 20;
				break;
			default:
				ret = 3;
				break;			
		}
		return ret;
	}

}
