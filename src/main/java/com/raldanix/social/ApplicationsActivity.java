/*
 * Home list of four actions: upload a gallery image to the storage server, share an image to
 * Facebook, do both, or open the upload manager. Each item starts its screen with
 * startActivityForResult, using its position as the request code, and onActivityResult routes the
 * result back by that code. Uploads run through SaveTask and then UploadManager.run, while
 * Facebook shares go to UploadFbIntentService with a caption typed in YourMindDialog. Without a
 * valid Facebook session, a warning leads to FacebookStatusDialog instead. Output file names are
 * built from the current time.
 */
package com.raldanix.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.raldanix.facebook.BaseRequestListener;
import com.raldanix.facebook.Utility;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class ApplicationsActivity extends ListActivity {

	/**
	 * Each position is both the list index and the request code; POSITION_MAX is the item count,
	 * and POSITION_MAX - 1 (3) equals POSITION_UPLOAD_MANAGER, so the Facebook status dialog and
	 * the upload manager share that code.
	 */
	private static final int POSITION_PHOTOS = 0;
	private static final int POSITION_FACEBOOK = 1;
	private static final int POSITION_PHOTOS_AND_FACEBOOK = 2;
	private static final int POSITION_UPLOAD_MANAGER = 3;
	private static final int POSITION_MAX = 4;
	private static final String IMAGE_PATH_KEY = "mImagePath";
	
	/**
	 * Bitmap of the image picked for a Facebook-only share, shown as the dialog preview and
	 * recycled when that dialog closes.
	 */
	private Bitmap webviewBmp;
	private ProgressDialog mDialog;
	private Handler handler;
	private String mImagePath;
	private Time time;
    /**
     * Time of the back press that last showed the exit toast; 0 makes the first press show it.
     */
    private long exitTime = 0;
	
	/**
	 * Joins year mod 2000, 1-based month, day, hour, minute and second with no zero padding, so
	 * the name's length varies. It needs time, which is only set in onCreate.
	 */
	private String getNowFileName(){
		time.setToNow();
		return new StringBuilder()
		.append(Integer.toString(time.year % 2000))
		.append(Integer.toString(time.month + 1))
		.append(Integer.toString(time.monthDay))
		.append(Integer.toString(time.hour))
		.append(Integer.toString(time.minute))
		.append(Integer.toString(time.second))
		.toString();
	}

	/**
	 * Only POSITION_PHOTOS and POSITION_PHOTOS_AND_FACEBOOK get a ".jpg" suffix; other codes return the
	 * bare time string.
	 */
	private String generateOutputName(int request) {
		String ret;
		try {
			// If time is still null, the NullPointerException is caught and the name falls back to
			// "ERROR_NAME_" plus the current milliseconds.
			ret = getNowFileName();
		} catch (NullPointerException e) {
			Log.i("ERROR_ApplicationsActivity", "ret = null");
			ret = "ERROR_NAME_" + System.currentTimeMillis();
		}
		switch (request) {
		case POSITION_PHOTOS:
			ret += ".jpg";
			break;
		case POSITION_PHOTOS_AND_FACEBOOK:
			ret += ".jpg";
			break;
		}
		return ret;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		// Filled in position order, so each index matches the constant that onListItemClick
		// switches on.
		ApplicationsListItem[] list = new ApplicationsListItem[POSITION_MAX];
		int position = POSITION_PHOTOS;
		list[position++] = new ApplicationsListItem(R.drawable.photos,
				R.string.uploadphoto);
		list[position++] = new ApplicationsListItem(
				R.drawable.facebook, R.string.sharefacebook);
		list[position++] = new ApplicationsListItem(
				R.drawable.uploadboth, R.string.facebookandphotos);
		list[position++] = new ApplicationsListItem(
				R.drawable.uploadmanager, R.string.uploadmanager);
		// Created on the UI thread; PhotoUploadListener posts its UI work through it.
		handler = new Handler();

		ApplicationsArrayAdapter listAdapter = new ApplicationsArrayAdapter(
				this, R.layout.imagelistitem, list);

		setListAdapter(listAdapter);
		time = new Time();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the pending image path when the activity is destroyed and recreated, for example
		// while another screen is on top.
		outState.putString(IMAGE_PATH_KEY, mImagePath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		mImagePath = state.getString(IMAGE_PATH_KEY);
	}
	
	/**
	 * Starts the action for the tapped list item.
	 * 
	 * @param position
	 *            index of the tapped list item.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent;
		switch (position) {
		case POSITION_PHOTOS:
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, POSITION_PHOTOS); 
			break;
		case POSITION_FACEBOOK:
			if (!Utility.mFacebook.isSessionValid()) { // 尚未登入FB帳號
				notLoginFBdo();
			} else {
				try {
					// This pick sets no MIME type; if starting it throws, the error is only
					// logged.
					intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, POSITION_FACEBOOK);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case POSITION_PHOTOS_AND_FACEBOOK:
			if (!Utility.mFacebook.isSessionValid()) { // 尚未登入FB帳號
				notLoginFBdo();
			} else {
				intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(intent, POSITION_PHOTOS_AND_FACEBOOK);
			}
			break;
		case POSITION_UPLOAD_MANAGER:
			intent = new Intent(this, UploadListActivity.class);
			startActivityForResult(intent, POSITION_UPLOAD_MANAGER);
			break;
		}
	}

	/**
	 * OK opens FacebookStatusDialog with code POSITION_MAX - 1; onActivityResult finishes this
	 * activity if that dialog returns the same value as its result code.
	 */
	public void notLoginFBdo() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

		alertBuilder.setTitle("Warning");

		alertBuilder.setMessage(R.string.mustloginfb);
		alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(ApplicationsActivity.this,
						FacebookStatusDialog.class);
				startActivityForResult(i, POSITION_MAX - 1);
			}
		});
		alertBuilder.create().show();
	}

	/**
	 * Callbacks of a Facebook request. Each one closes mDialog inside a try block that ignores
	 * failure, such as when mDialog is null or not shown.
	 */
	public class PhotoUploadListener extends BaseRequestListener {
		public void onComplete(final String response, final Object state) {
			try {
				mDialog.dismiss();
			} catch (Exception e) {
			}
			Log.i("Tag_ApplicationsActivity", "FB Share OK~!!");
			// Posted through handler so that startActivity runs on the thread that created it. The
			// message says Facebook only when UploadManager has no pending request, and says both
			// otherwise.
			handler.post(new Runnable() {
				public void run() {
					if (UploadManager.sharedInstance().checkRequestIsNull()) {
						Intent i = new Intent(ApplicationsActivity.this,
								FbShareOkDialog.class);
						i.putExtra(FbShareOkDialog.FACEBOOK_SHARE_OK_TEXT,
								"FACEBOOK_SHARE_OK");
						startActivity(i);
					} else {
						Intent i = new Intent(ApplicationsActivity.this,
								FbShareOkDialog.class);
						i.putExtra(FbShareOkDialog.FACEBOOK_SHARE_OK_TEXT,
								"FACEBOOK_AND_NAS_SHARE_OK");
						startActivity(i);
					}
				}
			});
		}

		public void onFacebookError(FacebookError error) {
			try {
				mDialog.dismiss();
			} catch (Exception e) {
			}
			Toast.makeText(getApplicationContext(),
					"Facebook Error: " + error.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

		/*
		 * Called when a malformed URL was used to access a resource using the
		 * Facebook.generalRequest method.
		 */
		public void onMalformedURLException(MalformedURLException e, Object state) {
			Log.e("Facebook", String.valueOf(e.getMessage()));
			try {
				mDialog.dismiss();
			} catch (Exception e1) {
			}
			e.printStackTrace();
		}

		/*
		 * Called if an IO exception occured while trying to read the URL using
		 * the Facebook.generalRequest method.
		 */
		public void onIOException(IOException e, Object state) {
			// an exception may have no message, and Log takes no null
			Log.e("Facebook", String.valueOf(e.getMessage()));
			try {
				mDialog.dismiss();
			} catch (Exception e1) {
			}
			e.printStackTrace();
		}

		/*
		 * Called if a FileNotFoundException was thrown due to a URL not pointing
		 * to a valid file while using the Facebook.generalRequest method.
		 */
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			Log.e("Facebook", String.valueOf(e.getMessage()));
			try {
				mDialog.dismiss();
			} catch (Exception e1) {
			}
			e.printStackTrace();
		}

		/*
		 * Called whenever a Facebook API error is encountered, such as when an
		 * invalid OAuth token is used or the user has not authorized the app.
		 */
		public void onFacebookError(FacebookError error, Object state) {
			try {
				mDialog.dismiss();
			} catch (Exception e1) {
			}
			Log.i("ERROR_SharePictoFacebook", "onFacebookError~~!!");
		}
	}

	/**
	 * Passes the source tag, caption and URI string to UploadFbIntentService; nothing reports back
	 * to this activity.
	 */
	private void shareToFacebook(Uri uri, String str) {
		Bundle extras = new Bundle();
		Intent in = new Intent(this, UploadFbIntentService.class);

		extras.putString(UploadFbIntentService.FACEBOOK_SHARE_FROM,
				"ApplicationsActivity");
		extras.putString(UploadFbIntentService.FACEBOOK_SHARE_STR, str);
		extras.putString(UploadFbIntentService.FACEBOOK_SHARE_URI, uri.toString());

		in.putExtras(extras);
		startService(in);
	}

	/**
	 * Opens the picked URI with this activity's resolver and has SaveTask store it under
	 * outputName, starting UploadManager once the task finishes. The image counter is raised as
	 * soon as the task is started. If opening the stream throws, neither happens.
	 */
	private void uploadToMycloud(Uri uri, ContentResolver cr, String outputName) {
		ContentResolver cr2 = getContentResolver();

		try {
			InputStream istr = cr2.openInputStream(uri);
			SaveTask task = new SaveTask(istr, outputName) {
				protected void onPostExecute(Boolean result) {
					UploadManager.sharedInstance().run();
					super.onPostExecute(result);
				}
			};
			task.execute();

			UserDefault ud = UserDefault.sharedInstance();
			int count = ud.getInt(UserDefault.KEY_IMG_COUNT);
			ud.putInt(UserDefault.KEY_IMG_COUNT, count + 1, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/***
	 * Handles the image picked from the gallery: uploads it and/or shares it
	 * to Facebook depending on the request.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// finish does not return, so the code below still runs; a result code of 3 is not
		// RESULT_OK (-1), so nothing more happens for it.
		if (requestCode == POSITION_MAX - 1 && resultCode == POSITION_MAX - 1) {
			finish();
		}
		
		ContentResolver cr = null;
		if (resultCode == Activity.RESULT_OK) {
			// Built for every OK result, including one from the upload manager, which no case
			// below handles.
			final String outputName = generateOutputName(requestCode);

			switch (requestCode) {
			case POSITION_PHOTOS:
				try {
					// A result with no data Intent throws here; the error is caught and logged,
					// and nothing is uploaded.
					Uri photoUri = data.getData();
					uploadToMycloud(photoUri, cr, outputName);
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				break;
			case POSITION_PHOTOS_AND_FACEBOOK: {
				if (resultCode == Activity.RESULT_OK) {
					final Uri photoUri2 = data.getData();
					if (photoUri2 != null) {
						try {
							final ContentResolver cr2 = getContentResolver();
							final String outputName2 = generateOutputName(requestCode);
							Bitmap webviewBmp = null;
							try {
								// Decoded only as a preview for the dialog; if decoding fails, the
								// dialog gets null.
								webviewBmp = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri2);
							} catch (FileNotFoundException f) {
								f.printStackTrace();
							} catch (IOException i) {
								i.printStackTrace();
							}

							// Nothing is uploaded or shared until the user confirms; OK uploads
							// the picture and shares it with the typed caption, and Cancel only
							// closes the dialog.
							YourMindDialog yourMindDialog = new YourMindDialog(this, webviewBmp) {
								public void okButtonClicked(String str) {
									uploadToMycloud(photoUri2, cr2, outputName2);
									shareToFacebook(photoUri2, str);
									dismiss();
								}

								public void cancelButtonClicked(View view) {
									dismiss();
								}
							};
							yourMindDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						if (mDialog != null) {
							mDialog.dismiss();
						}
						Toast.makeText(getApplicationContext(),
								"Error selecting image from the gallery\nphotoUri=null.",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					mDialog.dismiss();
					Toast.makeText(getApplicationContext(), "No image selected for upload\nresultCode != Activity.RESULT_OK.",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case POSITION_FACEBOOK:
				if (resultCode == Activity.RESULT_OK) {
					final Uri photoUri = data.getData();
					if (photoUri != null) {
						// Uses the field, unlike the combined case, whose local bitmap of the same
						// name is never recycled.
						webviewBmp = null;
						try {
							webviewBmp = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
						} catch (FileNotFoundException f) {
							f.printStackTrace();
						} catch (IOException i) {
							i.printStackTrace();
						}

						YourMindDialog sharetofacebook = new YourMindDialog(this, webviewBmp) {
							public void okButtonClicked(String str) {
								shareToFacebook(photoUri, str);
								
								dismiss();
								// Recycles the field, so the bitmap must not be used again after
								// the dialog closes; a picture that did not decode has none.
								if (webviewBmp != null)
									webviewBmp.recycle();
							}

							public void cancelButtonClicked(View view) {
								dismiss();
								if (webviewBmp != null)
									webviewBmp.recycle();
							}
						};
						sharetofacebook.show();
					} else {
						if (mDialog != null) {
							mDialog.dismiss();
						}
						Toast.makeText(getApplicationContext(),
								"Error selecting image from the gallery.",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					mDialog.dismiss();
					Toast.makeText(getApplicationContext(), "No image selected for upload.",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}// end switch
		}// end if
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
        // A press more than 2000 ms after the last toast shows it again and restarts the window; a
        // press within it logs out and leaves. Example: a toast at t=10000, then a press at 11500
        // (1500 ms later) exits, while one at 12500 would show the toast again.
        if((System.currentTimeMillis()-exitTime) > 2000){  
            Toast.makeText(getBaseContext(), R.string.pressagaintoexit, Toast.LENGTH_SHORT).show();       
            exitTime = System.currentTimeMillis();   
        } else {
        	NetworkAccess.sharedInstance().logout();
            super.onBackPressed();
        }
	}
}
