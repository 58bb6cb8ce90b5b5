/*
 * Builds the app's main screen with two tabs: an applications list and a server folder browser
 * rooted at "/dav/". On creation it shows the help screen on first install and creates the shared
 * Facebook client and async runner in Utility. It then restores the saved session and, if that
 * session is valid, asks for the user's name and picture. UserRequestListener parses that reply
 * off the UI thread and hands the result back through mHandler. Upload work is started after the
 * tabs are added and stopped in onDestroy. The options menu is rebuilt from stored upload paths
 * each time it opens, and selections are told apart by their title text.
 */
package com.raldanix.social;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.TabHost;

import com.raldanix.facebook.BaseRequestListener;
import com.raldanix.facebook.SessionStore;
import com.raldanix.facebook.Utility;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.Util;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends TabActivity
{
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private Handler mHandler; 
	private static final int DIALOG_SLIDESHOW_SETTING_ID = 1;
	public static final int HOMEKEY_FINISH = 3;
	public static boolean finishTag = true;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		UserDefault ud = UserDefault.sharedInstance();
		// The flag is cleared before the help screen is launched, so the help screen appears on
		// the first start only.
		if (ud.getBoolean(UserDefault.KEY_FIRST_INSTALL) == true)
		{
			// first time start this app
			ud.putBoolean(UserDefault.KEY_FIRST_INSTALL, false, true);

			Intent intent = new Intent(this, HelpDialog.class);
			startActivity(intent);
		}

		if (APP_ID == null)
		{
			Util.showAlert(this, "Warning", "Facebook Applicaton ID must be "
					+ "specified before running this example: see FbAPIs.java");
		}
		else
		{
			Utility.mFacebook = new Facebook(APP_ID);
			Utility.mAsyncRunner = new AsyncFacebookRunner(Utility.mFacebook);
			SessionStore.restore(Utility.mFacebook, this);

			// mHandler is created only on this branch, which is also the only place the request is
			// sent. As a result, the handler already exists when UserRequestListener posts to it.
			if (Utility.mFacebook.isSessionValid())
			{
				// get profile name and picture
				mHandler = new Handler();
				Bundle params = new Bundle();
				// onComplete reads name, picture.data.url and id from the reply.
				params.putString("fields", "name, picture");
				
				Utility.mAsyncRunner.request("me", params, new UserRequestListener());	
			}

			
			Resources res = getResources();
			TabHost tabHost = getTabHost();
			TabHost.TabSpec spec;
			Intent intent;

			// Create an Intent to launch an Activity for the tab
			intent = new Intent().setClass(this, ApplicationsActivity.class);
			spec = tabHost.newTabSpec("applications")
					.setIndicator(res.getString(R.string.applications), res.getDrawable(R.drawable.application_select))
					.setContent(intent);
			tabHost.addTab(spec);

			intent = new Intent().setClass(this, FolderActivity.class);
			// The title and the starting path reach FolderActivity as extras.
			intent.putExtra("title", getResources().getString(R.string.myserver));
			intent.putExtra("path", "/dav/");
			spec = tabHost.newTabSpec("mynas")
					.setIndicator(res.getString(R.string.myserver), res.getDrawable(R.drawable.mynas_unselect))
					.setContent(intent);
			tabHost.addTab(spec);
			
			// A NullPointerException from starting uploads is logged and ignored, so the tabs stay
			// usable.
			try
			{
				UploadManager.sharedInstance().run();
			}
			catch (NullPointerException e)
			{
				Log.i("MainActivity", "UploadManager.sharedInstance().run();");
				Log.i("MainActivity", "NullPointerException");
			}

		}
	}
	
	@Override
	protected void onDestroy()
	{
		try
		{
			// Any NullPointerException is swallowed, so teardown always reaches super.onDestroy().
			UploadManager.sharedInstance().stopCurrentUpload();
		}
		catch (NullPointerException e)
		{
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// This method runs every time the menu is shown. Clearing first stops items from piling up
		// and lets the path entries show the current stored values.
		menu.clear();
		String str;
		
		UserDefault ud = UserDefault.sharedInstance();
		
		Resources res = getResources();
		
		//+ Slide Show Setting
		MenuItem mi = menu.add(res.getString(R.string.slideshowsetting));
		mi.setTitle(res.getString(R.string.slideshowsetting));
		mi.setIcon(res.getDrawable(R.drawable.menu_slide));
		//- Slide Show Setting
		
		//+ Upload Location
		SubMenu subMenu = menu.addSubMenu(res.getString(R.string.uploadlocation));
		str = ud.getString(UserDefault.KEY_IMG_UPLOAD_PATH);
		// The first four characters are dropped and the rest is URL-decoded for display. For
		// example, "/dav/Photos%20A" becomes "/Photos%20A" and then "/Photos A". A stored value
		// shorter than four characters would make substring throw.
		str = str.substring(4);
		subMenu.add(res.getString(R.string.photos) + ": " + URLDecoder.decode(str));
		
		str = ud.getString(UserDefault.KEY_VDO_UPLOAD_PATH);
		str = str.substring(4);
		subMenu.add(res.getString(R.string.videos) + ": " + URLDecoder.decode(str));
		
		str = ud.getString(UserDefault.KEY_ADO_UPLOAD_PATH);
		str = str.substring(4);
		subMenu.add(res.getString(R.string.audios) + ": " + URLDecoder.decode(str));
		subMenu.setIcon(res.getDrawable(R.drawable.menu_path));
		//- Upload Location
		
		//+ Logout
		Intent intent = new Intent(this, LoginActivity.class);
		mi = menu.add(res.getString(R.string.logout))
				.setIntent(intent);
		mi.setIcon(res.getDrawable(R.drawable.menu_logout));
		//- Logout
		
		//+ About
		mi = menu.add(res.getString(R.string.about));
		mi.setIcon(res.getDrawable(R.drawable.menu_about));
		//- About

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	
		// Fixed items are matched with equals. Upload-location items are matched with startsWith,
		// because their titles have ": " and a path appended.
		String title = item.getTitle().toString();
		
		Resources res = getResources();
		
		if (title.equals(res.getString(R.string.logout)))
		{

			NetworkAccess.sharedInstance().logout();
			
			UserDefault ud = UserDefault.sharedInstance();
			// Only the password is removed, so other stored settings survive logout.
			ud.remove(UserDefault.KEY_PASSWORD, true);

			finish();
		}
		else if (title.startsWith(res.getString(R.string.photos)))
		{
			Intent intent = new Intent(this, FolderManageListActivity.class);
			intent.putExtra("titleid", R.string.photos);
			// The preference key is passed as "type", so the list screen knows which of the three
			// stored upload paths it manages.
			intent.putExtra("type", UserDefault.KEY_IMG_UPLOAD_PATH);
			startActivity(intent);
		}
		else if (title.startsWith(res.getString(R.string.videos)))
		{
			Intent intent = new Intent(this, FolderManageListActivity.class);
			intent.putExtra("titleid", R.string.videos);
			intent.putExtra("type", UserDefault.KEY_VDO_UPLOAD_PATH);
			startActivity(intent);
		}
		else if (title.startsWith(res.getString(R.string.audios)))
		{
			Intent intent = new Intent(this, FolderManageListActivity.class);
			intent.putExtra("titleid", R.string.audios);
			intent.putExtra("type", UserDefault.KEY_ADO_UPLOAD_PATH);
			startActivity(intent);
		}
		else if (title.equals(res.getString(R.string.slideshowsetting)))
		{
			// Activity.showDialog calls onCreateDialog only the first time for an id; later calls
			// reuse that dialog.
			showDialog(DIALOG_SLIDESHOW_SETTING_ID);
		}
		else if (title.equals(res.getString(R.string.about)))
		{
			Intent intent = new Intent(this, AboutDialog.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		Resources res = getResources();

		if (id == DIALOG_SLIDESHOW_SETTING_ID)
		{
			builder.setTitle(res.getString(R.string.playeachslidefor));

			// The stored value is an index into R.array.slideshowdelay and is used as the checked
			// row. Each tap saves the new index at once, and the builder adds no buttons.
			builder.setSingleChoiceItems(
					R.array.slideshowdelay,
					UserDefault.sharedInstance().getInt(UserDefault.KEY_SLIDE_SHOW_DELAY),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							UserDefault.sharedInstance().putInt(UserDefault.KEY_SLIDE_SHOW_DELAY, which, true);
						}
					});
			dialog = builder.create();
		}
		// Any other id returns null.
		return dialog;
	}
	

	public class UserRequestListener extends BaseRequestListener
	{

		@Override
		public void onComplete(final String response, final Object state)
		{
			try
			{
				// process the response here: (executed in background thread)
				final JSONObject jsonObject = new JSONObject(response);
				// A missing "picture", "data" or "url" key throws JSONException. The catch below
				// only prints it, so the user's name and picture are never updated.
				final String picURL = jsonObject.getJSONObject("picture").getJSONObject("data").getString("url");
				final String name = jsonObject.getString("name");
				// userUID is set here on the background thread, before the UI update is posted.
				Utility.userUID = jsonObject.getString("id");

				// The JSON parsing and the picture fetch run on a background thread; the user update
				// is posted to the handler made on the UI thread in onCreate.
				final Bitmap bmPicture = Utility.getBitmap(picURL);
				mHandler.post(new Runnable() {
		    	        @Override
		    	        public void run() {
		    	        	Utility.setUserNameAndPic(name, picURL, bmPicture);
		    	        }
		    	    });
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
}
