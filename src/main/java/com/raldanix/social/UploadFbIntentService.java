/*
 * Uploads one photo with a caption to the Graph "me/photos" edge for each start request, and
 * reports on it through notifications. onStartCommand runs first on the main thread: it takes the
 * next notification number from settings, shows an uploading notice under it, and records the
 * number in map under the photo's key. onHandleIntent then runs on the worker thread, finds the
 * number by the same key and sends the request. Its PhotoUploadListener replaces the notice, under
 * the same ID, with a done notice carrying a thumbnail or with a failure notice.
 */
package com.raldanix.social;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import com.raldanix.facebook.BaseRequestListener;
import com.raldanix.facebook.Utility;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UploadFbIntentService extends IntentService{
	/**
	 * Extras keys: the image URI as a string, the image bytes, the caption, and the sender name
	 * that selects URI or bytes.
	 */
	public static final String FACEBOOK_SHARE_URI = "com.raldanix.isharing.UploadFbService.uri";
	public static final String FACEBOOK_SHARE_BYTE = "com.raldanix.isharing.UploadFbService.byte";
	public static final String FACEBOOK_SHARE_STR = "com.raldanix.isharing.UploadFbService.str";
	public static final String FACEBOOK_SHARE_FROM = "com.raldanix.isharing.UploadFbService.from";
	private static final String TAG = "UploadFbIntentService";
	private NotificationManager notificationManager;
	private Intent notifyIntent;
	private PendingIntent appIntent;
	private Notification notification;
	private RemoteViews contentView;
	/**
	 * Maps an upload key (the URI string, or the byte array turned into a string) to its
	 * notification ID, so onHandleIntent can find the ID assigned in onStartCommand. The main
	 * thread and the worker thread both use it.
	 */
	private Map<String, Integer> map = Collections.synchronizedMap(new HashMap<String, Integer>());
	
	public UploadFbIntentService(){
		super("UploadFbIntentService");
	}
	
	/**
	 * Runs once from onCreate; the pending intent, notification and custom views made here are
	 * reused by all three setNotification methods.
	 */
	private void initNotification(){
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notifyIntent = new Intent(this, UploadFbIntentService.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
		notification = new Notification();
		
		contentView = new RemoteViews(getPackageName(), R.layout.notification);
	}
	
	/**
	 * Posts a plain notification; a repeated ID replaces the notification already shown under it.
	 * The three setNotification methods share the notification and its views, and run on the main
	 * thread and on upload callbacks, so one runs at a time.
	 */
	private synchronized void setNotification(int icon, String tickerText, String title, String context, 
			int flags, int ID){
		notification.icon = icon;
		notification.tickerText = tickerText;
		notification = new Notification.Builder(this).setSmallIcon(icon).setTicker(tickerText)
				.setContentTitle(title).setContentText(context).setContentIntent(appIntent).build();
		notification.flags = flags;
		notificationManager.notify(ID, notification);
	}
	
	/**
	 * Builds the custom-layout notice: a thumbnail read from the URI at one sixteenth of its width
	 * and height, then the title, the text and the current time. The notice is shown on the
	 * notification object last built by setNotification. If the URI can't be opened, the shared
	 * views keep the image from an earlier call.
	 */
	private synchronized void setNotificationUri(int icon, String tickerText, String title, String context, 
			int flags, Uri uri, int ID){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 16;
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			contentView.setImageViewBitmap(R.id.image, bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
		contentView.setTextViewText(R.id.title, title);
		contentView.setTextViewText(R.id.text, context);
		
		
		Time t = new Time();
		t.setToNow();
		int hour = t.hour; // 0-23
		int minute = t.minute;
		// Hour and minute are joined without padding, so 9:05 shows as 9:5.
		contentView.setTextViewText(R.id.text_time, hour + ":" + minute);

		notification.icon = icon;
		notification.contentView = contentView;
		notificationManager.notify(ID, notification);
	}
	
	/**
	 * Same layout and thumbnail scale as setNotificationUri, but the thumbnail is decoded from the
	 * bytes.
	 */
	private synchronized void setNotificationByte(int icon, String tickerText, String title, String context, 
			int flags, byte[] bytes, int ID){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 16;
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		contentView.setImageViewBitmap(R.id.image, bitmap);
		contentView.setTextViewText(R.id.title, title);
		contentView.setTextViewText(R.id.text, context);
		
		Time t = new Time();
		t.setToNow();
		int hour = t.hour; // 0-23
		int minute = t.minute;
		contentView.setTextViewText(R.id.text_time, hour + ":" + minute);
		
		notification.icon = icon;
		notification.contentView = contentView;
		notificationManager.notify(ID, notification);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();	
		initNotification();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		UserDefault userDefault = UserDefault.sharedInstance();
		// This number becomes the ID of every notice for this upload, and the next number is saved
		// before returning so the next start gets a different one.
		int notiNum = userDefault.getInt(UserDefault.KEY_FB_UPLOADNOTENUM);
		setNotification(R.drawable.uploading, "", "MyCloud for Facebook", 
		(String)getResources().getText(R.string.uploading), Notification
		.FLAG_AUTO_CANCEL,notiNum);	
		
		Bundle bundle = intent.getExtras();
		// Only the sender named ApplicationsActivity sends a URI; any other sender sends bytes,
		// keyed by their string form.
		if(bundle.getString(FACEBOOK_SHARE_FROM).equals("ApplicationsActivity")){
			Uri uri = Uri.parse(bundle.getString(FACEBOOK_SHARE_URI));
			// A second start with the same URI, made before the first is handled, overwrites this
			// entry, so both uploads then look up the later ID.
			map.put(uri.toString(), notiNum);
		}else{
			byte[] bytes = bundle.getByteArray(FACEBOOK_SHARE_BYTE);
			try {
				map.put(InputStreamUtils.byteTOString(bytes), notiNum);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// IDs cycle from 0 to 99: after 99 the stored number goes back to 0. The hundred-and-first
		// upload therefore reuses an ID and replaces that older notice.
		if(notiNum >=99){
			userDefault.putInt(UserDefault.KEY_FB_UPLOADNOTENUM, 0, true);
		}else{
			userDefault.putInt(UserDefault.KEY_FB_UPLOADNOTENUM, notiNum+1, true);
		}
		
		// The superclass queues the intent for onHandleIntent on its worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		String str = bundle.getString(FACEBOOK_SHARE_STR);
		if(bundle.getString(FACEBOOK_SHARE_FROM).equals("ApplicationsActivity")){
			Uri uri = Uri.parse(bundle.getString(FACEBOOK_SHARE_URI));
			// The key must be built exactly as in onStartCommand, or the lookup finds no ID.
			uploadPhoto(uri, str, map.get(uri.toString()));
		}else{
			byte[] bytes = bundle.getByteArray(FACEBOOK_SHARE_BYTE);
			try {
				uploadPhoto(bytes, str, map.get(InputStreamUtils.byteTOString(bytes)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The result arrives through PhotoUploadListener, not as a return value; the listener keeps
	 * the bytes so it can show them as a thumbnail.
	 */
	private void uploadPhoto(byte[] bs, String str, int id) {
		Bundle params = new Bundle();
		params.putByteArray("photo", bs);
        params.putString("caption", str);
        Utility.mAsyncRunner.request("me/photos", params, "POST",
                new PhotoUploadListener(id, bs), null);
	}

	/**
	 * If the image can't be read and scaled, the request is still sent, with only the caption.
	 */
	private void uploadPhoto(Uri uri, String str, int id) {
		Bundle params = new Bundle();
		try {
			params.putByteArray("photo", 
					Utility.scaleImage(getApplicationContext(), uri));
		} catch (IOException e) {
			e.printStackTrace();
		}
        params.putString("caption", str);
        Utility.mAsyncRunner.request("me/photos", params, "POST",
                new PhotoUploadListener(id, uri), null);
	}
	
	@Override
	public void setIntentRedelivery(boolean enabled) {
		super.setIntentRedelivery(enabled);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Holds the ID of the notice to replace and either a URI or bytes, set by one constructor
	 * each, so onComplete knows how to build the thumbnail.
	 */
	public class PhotoUploadListener extends BaseRequestListener {
		private Uri uri = null;
		private byte[] data = null;
		private int id;

		public PhotoUploadListener(int id, Uri uri) {
			this.id = id;
			this.uri = uri;
		}

		public PhotoUploadListener(int id, byte[] bytes) {
			this.id = id;
			data = bytes;
		}

		public void onComplete(final String response, final Object state) {
			Log.i("UploadFbService", "FB Share OK~!!");
			// The uploading notice is cancelled first, then the result is posted under the same
			// ID.
			notificationManager.cancel(id);
			if (uri != null && data == null) {
				setNotificationUri(R.drawable.ok, "", "MyCloud for Facebook",
						(String) getResources().getText(R.string.uploaded), Notification.FLAG_AUTO_CANCEL, uri, id);
			} else if (uri == null && data != null) {
				setNotificationByte(R.drawable.ok, "", "MyCloud for Facebook",
						(String) getResources().getText(R.string.uploaded), Notification.FLAG_AUTO_CANCEL, data, id);
			}			
		}

		/**
		 * Each failure callback logs the error and shows the same failure text under the upload's
		 * ID.
		 */
		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			e.printStackTrace();
			notificationManager.cancel(id);
			setNotification(R.drawable.error, "", "MyCloud for Facebook",
					(String)getResources().getText(R.string.uploadfail), Notification.FLAG_AUTO_CANCEL, id);
		}

		@Override
		public void onIOException(IOException e, Object state) {
			e.printStackTrace();
			notificationManager.cancel(id);
			setNotification(R.drawable.error, "", "MyCloud for Facebook",
					(String)getResources().getText(R.string.uploadfail), Notification.FLAG_AUTO_CANCEL, id);		
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			e.printStackTrace();
			notificationManager.cancel(id);
			setNotification(R.drawable.error, "", "MyCloud for Facebook",
					(String)getResources().getText(R.string.uploadfail), Notification.FLAG_AUTO_CANCEL, id);
		}

		@Override
		public void onFacebookError(FacebookError error, Object state) {
			error.printStackTrace();
			notificationManager.cancel(id);
			setNotification(R.drawable.error, "", "MyCloud for Facebook",
					(String)getResources().getText(R.string.uploadfail), Notification.FLAG_AUTO_CANCEL, id);
		}

	}
}
