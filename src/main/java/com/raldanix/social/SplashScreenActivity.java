/*
 * Decides at launch where the app goes next. It first sets up the upload, settings, network and
 * download singletons with the application, then reads the saved password. With no password it
 * opens the login screen. With a password but no active network it opens the main screen.
 * Otherwise it logs in again with the saved server and user. The login answer comes back later
 * through loginResult, because this activity registers itself as the network response before
 * calling login.
 */
package com.raldanix.social;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;

import java.util.Date;

public class SplashScreenActivity extends Activity implements NetworkAccessResponse {
	private ProgressBar progress;
	private LoginRecord lastLogin;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        
        progress = (ProgressBar) findViewById(R.id.splashScreenProgress);
        
        Application app = getApplication();
        
        // These managers are set up before any sharedInstance call, since
        // UserDefault.sharedInstance is read just below.
        UploadManager.initUploadManager(app);
        UserDefault.initUserDefault(app);
        NetworkAccess.initNetworkAccess(app);
        DownloadManager.initDownloadManager(app);
        
        UserDefault ud = UserDefault.sharedInstance();
        String password = ud.getString(UserDefault.KEY_PASSWORD);
        // An empty password is also what onBackPressed stores, so the launch after a back press
        // comes here.
        if (password.length() == 0) {
        	// Total time and interval are both 500 ms, so onTick does nothing and onFinish fires
        	// once, after half a second.
        	CountDownTimer cdm = new CountDownTimer(500, 500) {
				public void onFinish() {
					Intent intent = new Intent(SplashScreenActivity.this,
							LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				public void onTick(long millisUntilFinished) {
				}
			};
			cdm.start();
        } else { // have password, check for network connection
        	String network_srvc = Context.CONNECTIVITY_SERVICE;
        	ConnectivityManager cm = (ConnectivityManager) this.getSystemService(network_srvc);
        	NetworkInfo ni = cm.getActiveNetworkInfo();
        	if (ni == null) { // nothing active, switch to main activity
        		CountDownTimer cdm = new CountDownTimer(500, 500) {
    				public void onFinish() {
    					Intent intent = new Intent(SplashScreenActivity.this,
    							MainActivity.class);
    					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    					startActivity(intent);
    				}
    				public void onTick(long millisUntilFinished) {
    				}
    			};
    			cdm.start();
        	} else { // have active network connection, login
        		progress.setVisibility(View.VISIBLE);

        		NetworkAccess access = NetworkAccess.sharedInstance();
        		access.setResponse(this);
        		
        		// Login0 holds the saved record of the last login; its server and user go with the
        		// stored password.
        		lastLogin = new LoginRecord(ud.getString("Login0"));
        		access.login(lastLogin.getServer(), lastLogin.getUser(), password);
        	}
        }
        
    }

	public void loginResult(boolean result) {
		if (result) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			
			// reset the login time
			lastLogin.setLastLogin(new Date());
			// Saved again with the new login time, replacing the earlier Login0 value.
			UserDefault.sharedInstance().putString("Login0", lastLogin.getSaveString(), true);
		} else {			
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
		}
	}

	public void logoutFinished() {
	}
	
	/**
	 * Does not call super, so back does not simply close this screen. Instead it drops pending
	 * requests, clears the password so later launches go to login, and opens the login screen.
	 */
	@Override
	public void onBackPressed() {
		// cancel pending network requests and forget the saved password
		NetworkAccess access = NetworkAccess.sharedInstance();
		UserDefault ud = UserDefault.sharedInstance();
		
		access.cancelAllAsync();
		ud.putString(UserDefault.KEY_PASSWORD, "", true);

		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
	}
}
