/*
 * Shows the Facebook login state and the user's name and picture. onCreate registers auth and
 * logout listeners with SessionEvents, sets up the login button with the permissions array, shows
 * any name stored in UserDefault, and asks for user data when a session is valid but nothing is
 * cached. Network and bitmap work runs off the UI thread, and mHandler, created in onCreate on the
 * UI thread, carries each view update back.
 */
package com.raldanix.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldanix.facebook.BaseRequestListener;
import com.raldanix.facebook.LoginButton;
import com.raldanix.facebook.SessionEvents;
import com.raldanix.facebook.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookStatusDialog extends Activity {
	private TextView mText;
	private ImageView mUserPic;
	private LoginButton mLoginButton;
	
	private Handler mHandler;
	private FbAPIsAuthListener mAuthListener = new FbAPIsAuthListener();
	private FbAPIsLogoutListener mLogoutListener = new FbAPIsLogoutListener();
	
	/**
	 * Permissions passed to the login button when it starts authorization.
	 */
	String[] permissions = {"offline_access","publish_stream","user_photos","publish_checkins","photo_upload"};
	
	/**
	 * Request code shared by the login button and onActivityResult, which matches on it.
	 */
	static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook);
		
		mHandler = new Handler();
		
		mLoginButton = (LoginButton) findViewById(R.id.login);
		mUserPic = (ImageView) findViewById(R.id.user_pic);
		mText = (TextView) findViewById(R.id.fbstatus);
		
			
		// Set up the Facebook Button with our preferred permissions.

		SessionEvents.addAuthListener(mAuthListener);
		// Listeners are added on every onCreate and removed in onDestroy.
		SessionEvents.addLogoutListener(mLogoutListener);
		mLoginButton.init(this, AUTHORIZE_ACTIVITY_RESULT_CODE , Utility.mFacebook, permissions);
		
		
		UserDefault ud = UserDefault.sharedInstance();
		if(ud.getString(UserDefault.KEY_FB_USERNAME)!=null){
			mText.setText("Welcome " + ud.getString(UserDefault.KEY_FB_USERNAME)+"!");
			if(Utility.getUserPicBitmap() != null){
				mUserPic.setImageBitmap(Utility.getUserPicBitmap());
			}else{
				new Thread() {
					@Override
					public void run() {
						
						// The bitmap is fetched off the UI thread, then shown through the main
						// thread handler.
						final Bitmap bitmap = Utility.getBitmap(ud.getString(UserDefault.KEY_FB_USERIMAGE));
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mUserPic.setImageBitmap(bitmap);
							}
						});
					}
				}.start();
			}
		}	
			
		// Requests data only when a session is valid and neither a name nor a picture URL is
		// cached; with no session and nothing cached the logged-out text is shown; if either is
		// cached, nothing changes here.
		if(Utility.mFacebook.isSessionValid() && Utility.getUserName() == null && Utility.getUserPicUrl()==null){
			requestUserData();
		} else if(Utility.getUserName() == null && Utility.getUserPicUrl()==null){
			mText.setText(R.string.fblogout);
		}	
		
	}
	@Override
	protected void onDestroy() {
		SessionEvents.removeAuthListener(mAuthListener);
		SessionEvents.removeLogoutListener(mLogoutListener);
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only an OK result for the authorize request is forwarded; other codes and results are
		// dropped.
		switch (requestCode) {
		case AUTHORIZE_ACTIVITY_RESULT_CODE: {
			if (resultCode == Activity.RESULT_OK) {
				Utility.mFacebook.authorizeCallback(requestCode, resultCode, data);
			}
		}
		}
	}
	
	public class FbAPIsAuthListener implements SessionEvents.AuthListener {
		
		public void onAuthSucceed() {
			requestUserData();
		}
		
		public void onAuthFail(String error) {
			mText.setText("Login Failed: " + error);
		}
	}
	
	public class FbAPIsLogoutListener implements SessionEvents.LogoutListener {
		
		public void onLogoutBegin() {
			// Clears the cached name, picture URL and bitmap as soon as logout starts.
			Utility.setUserNameAndPic(null, null, null);
			mText.setText(R.string.fblogouting);
		}
		
		public void onLogoutFinish() {
			mText.setText(R.string.fblogout);
			mUserPic.setImageBitmap(null);
		}
	}

	public void requestUserData() {
		mText.setText(R.string.fblogining);
		Bundle params = new Bundle();
		// Only the name and picture fields are asked for; onComplete also reads id, so a reply
		// without it lands in the JSONException handler.
		params.putString("fields", "name, picture");
		Utility.mAsyncRunner.request("me", params, new UserRequestListener());
	}
	
	public class UserRequestListener extends BaseRequestListener {
		
		public void onComplete(final String response, final Object state) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(response);
				// The picture URL sits at picture.data.url; a missing key throws JSONException,
				// which is printed and leaves the logging-in text on screen.
				final String picURL = jsonObject.getJSONObject("picture").getJSONObject("data").getString("url");
				final String name = jsonObject.getString("name");
				// userUID is set on the callback thread, before the name and bitmap are stored
				// through the handler.
				Utility.userUID = jsonObject.getString("id");
				// The bitmap is downloaded here, off the UI thread.
				final Bitmap bitmap = Utility.getBitmap(picURL);

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Utility.setUserNameAndPic(name, picURL, bitmap);
						mText.setText("Welcome " + name + "!");
						mUserPic.setImageBitmap(bitmap);
					}
				});
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
