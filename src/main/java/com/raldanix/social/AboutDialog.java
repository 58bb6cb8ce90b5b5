package com.raldanix.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldanix.facebook.BaseRequestListener;
import com.raldanix.facebook.LoginButton;
import com.raldanix.facebook.SessionEvents;
import com.raldanix.facebook.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows app version, NAS server details, disk usage and the Facebook login state, and keeps the
 * name and picture in step with login and logout events.
 */
public class AboutDialog extends Activity {
	private TextView mVersion;
	private TextView mDevice;
	private TextView mUsername;
	private TextView mUpnp;
	private TextView mLanip;
	private TextView mCapacity;
	private TextView mAvailable;
	private TextView mUsed2;
	private ProgressBar mhddUsedPb;
	
	ProgressDialog dialog;
	
	private LoginButton mLoginButton;
	private TextView mText;
	private ImageView mUserPic;
	
	private Handler mHandler;
	private FbAPIsAuthListener mAuthListener = new FbAPIsAuthListener();
	private FbAPIsLogoutListener mLogoutListener = new FbAPIsLogoutListener();
	
	String[] permissions = {"offline_access", "publish_stream", "user_photos", "publish_checkins", "photo_upload"};
	
	static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
        
		NetworkAccess access = NetworkAccess.sharedInstance();
		// The window attributes are widened to full width after setContentView so the activity,
		// shown as a dialog, spans the screen; the cast back is needed because setAttributes takes
		// WindowManager.LayoutParams.
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.FILL_PARENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes((WindowManager.LayoutParams) params);
		
		mVersion = (TextView)findViewById(R.id.versionName);
		mDevice = (TextView)findViewById(R.id.serverName);
		mUsername = (TextView)findViewById(R.id.userName);
		mUpnp = (TextView)findViewById(R.id.upnp);
		mLanip = (TextView)findViewById(R.id.lanip);
		mCapacity = (TextView)findViewById(R.id.capacity);
		mAvailable = (TextView)findViewById(R.id.available);
		mUsed2 = (TextView)findViewById(R.id.used2);
		mhddUsedPb = (ProgressBar)findViewById(R.id.hddProgressBar);
        
		mVersion.setText(getVersion());
		mDevice.setText(access.getServerName());
		mUsername.setText(access.getUser());
		mUpnp.setText(access.getUpnp());
		mLanip.setText(access.getLanIP());
		// Capacity, available and used figures are shown with a fixed " GB" suffix, so the
		// NetworkAccess getters are taken to return gigabytes already.
		mCapacity.setText(access.getBlocks() + " GB");
		mAvailable.setText(access.getAvailable() + " GB");
		mUsed2.setText(access.getUsed() + " GB (" + access.getPercent() + "%)");
		// The same percent drives the text and the bar; with the bar's default maximum of 100, a
		// value of 42 fills 42% of it.
		mhddUsedPb.setProgress(access.getPercent());
		

        mHandler = new Handler();
		mLoginButton = (LoginButton) findViewById(R.id.login);
        mUserPic = (ImageView) findViewById(R.id.user_pic);
        mText = (TextView) findViewById(R.id.txt);
        
        // Set up the Facebook Session Event Listeners
        SessionEvents.addAuthListener(mAuthListener);
        SessionEvents.addLogoutListener(mLogoutListener);
        
        // Initiate the Login button
        mLoginButton.init(this, AUTHORIZE_ACTIVITY_RESULT_CODE, Utility.mFacebook, permissions);
        
        
        final UserDefault ud = UserDefault.sharedInstance();
        
        // If there is a saved name and picture, display it
        if(ud.getString(UserDefault.KEY_FB_USERNAME) != null){
        	mText.setText("Welcome " + ud.getString(UserDefault.KEY_FB_USERNAME) + "!");
        	
        	if (Utility.getUserPicBitmap() != null) {
                mUserPic.setImageBitmap(Utility.getUserPicBitmap());
            } else {
            	// The picture is downloaded off the UI thread, then shown through the main-thread
            	// handler.
            	new Thread() {
					public void run() {
			        	final Bitmap userPic = Utility.getBitmap(ud.getString(UserDefault.KEY_FB_USERIMAGE));
			        	mHandler.post(new Runnable() {
			        		public void run() {
			        			mUserPic.setImageBitmap(userPic);
			        		}
			        	});
					}
				}.start();
            	
            }
        }
        
        // If the session is valid but no user data is stored yet, download the name
        // and picture; if there is no session and no stored data, show the logged-out text
        if (Utility.mFacebook.isSessionValid() && Utility.getUserName() == null && Utility.getUserPicUrl() == null) {
        	requestUserData();
        } else if(Utility.getUserName() == null && Utility.getUserPicUrl() == null) {
            mText.setText(R.string.fblogout);        	
        }
	}
	
	
	// The listeners go with the screen, so none of them is told of a later sign in or out.
	@Override
	protected void onDestroy() {
		SessionEvents.removeAuthListener(mAuthListener);
		SessionEvents.removeLogoutListener(mLogoutListener);
		super.onDestroy();
	}
	
	/*
	 * The Callback for notifying the application when authorization succeeds or
	 * fails.
	 */
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case AUTHORIZE_ACTIVITY_RESULT_CODE: {
                // Only RESULT_OK results reach authorizeCallback; a cancelled login is dropped
                // here.
                if(resultCode == Activity.RESULT_OK) {
                    Utility.mFacebook.authorizeCallback(requestCode, resultCode, data);
                }
                break;
            }
        }
    }
	
	// Fetch the user name, profile pic url and user UID
	public void requestUserData() {
		mText.setText(R.string.fblogining);
		Bundle params = new Bundle();
		// Asks the Graph "me" node for just name and picture; onComplete reads "id" as well, which
		// the response is expected to carry.
		params.putString("fields", "name, picture");
		Utility.mAsyncRunner.request("me", params, new UserRequestListener());
	}

	// The version of this app
	private String getVersion() {
		String verName = null;
		try {
			verName = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Returns null when the package lookup fails, and setText then shows an empty line.
		return verName;
	}
	
	/*
     * Callback for fetching current user's name, picture, uid.
     */
    public class UserRequestListener extends BaseRequestListener {

        /**
         * Runs off the UI thread on the async runner's callback, so all view changes are posted
         * through mHandler.
         */
        public void onComplete(final String response, final Object state) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(response);
                
                // Expects picture.data.url in the response; a missing key throws JSONException and
                // leaves the text on the logging-in message.
                final String picURL = jsonObject.getJSONObject("picture").getJSONObject("data").getString("url");
                final String name = jsonObject.getString("name");
                Utility.userUID = jsonObject.getString("id");
                // The bitmap is downloaded here, off the UI thread.
                final Bitmap bitmap = Utility.getBitmap(picURL);
                
                mHandler.post(new Runnable() {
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
    
    public class FbAPIsAuthListener implements SessionEvents.AuthListener {

        public void onAuthSucceed() {
            requestUserData();
        }

        public void onAuthFail(String error) {
        	mText.setText("Login Failed: " + error);
        }
    }
    
    /*
     * The Callback for notifying the application when log out starts and
     * finishes.
     */
    public class FbAPIsLogoutListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {
        	// Cached name and picture are cleared as logout begins, so a later onCreate shows the
        	// logged-out text.
        	Utility.setUserNameAndPic(null, null, null);	// Clear the user's name and profile picture
        	mText.setText(R.string.fblogouting);
        }

        public void onLogoutFinish() {
        	mText.setText(R.string.fblogout);
        	mUserPic.setImageBitmap(null);
        }
    }
    
}
