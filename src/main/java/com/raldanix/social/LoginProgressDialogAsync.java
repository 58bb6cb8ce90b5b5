/*
 * Shows a spinner dialog during login and writes the login step count into its message.
 * doInBackground polls NetworkAccess progress every 100 ms and publishes it until beforeCancell
 * clears bRunning. onProgressUpdate turns each value into text such as "Please wait...3/5".
 * Pressing back on the dialog cancels network calls and stops the polling.
 */
package com.raldanix.social;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

public class LoginProgressDialogAsync extends AsyncTask<Integer, Integer, String> {
	private ProgressDialog mDialog; 
	Context context;
    private int progressTag;
    /**
     * Static and shared by every task; must be set through setWaitMsg before execute.
     */
    private static String waitMsg;
    boolean bRunning;
    NetworkAccess na = NetworkAccess.sharedInstance();
    
    public LoginProgressDialogAsync(Context context) {
		this.context = context;
		mDialog = new loginProgressDialog(context);
		bRunning = true;
	}
    
    public static void setWaitMsg(String message) {
    	waitMsg = message;
    }
	
    public class loginProgressDialog extends ProgressDialog {
		public loginProgressDialog(Context context) {
			super(context);
		}
		
		@Override
		public void onBackPressed() {
			// Back cancels the network calls and stops the polling loop before the dialog closes.
			na.cancelAllAsync();
			beforeCancell();
			super.onBackPressed();
		}
	}
    
	@Override
	protected void onPreExecute() {
		na.setProgress(0);
		progressTag = 0;
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setMax(100);
		mDialog.setMessage(waitMsg);
		mDialog.setIndeterminate(false);
		mDialog.setCancelable(false);
		mDialog.show();
	}

	@Override
	protected String doInBackground(Integer... params) {
		while (bRunning) {
			progressTag = na.getProgress();
			// Values above 5 are reset to 0, so the shown count stays within 0 to 5.
			if (progressTag > 5) {
				na.setProgress(0);
				progressTag = 0;
			}
			publishProgress(progressTag);
			SystemClock.sleep(100);	// poll the login progress every 100 ms
		}
		return null;
	}

	protected void onProgressUpdate(Integer... values) {
		mDialog.setMessage(waitMsg + "..." + values[0] + "/5");
	}

	/**
	 * Ends the polling loop, resets the progress on both sides, cancels network calls and closes
	 * the dialog.
	 */
	protected void beforeCancell() {
		bRunning = false;
		progressTag = 0;
		na.setProgress(0);
		na.cancelAllAsync();
		mDialog.dismiss();
	}

	/**
	 * Runs only after the loop has ended; cleans up if the dialog is still showing.
	 */
	protected void onPostExecute(String result) {
		if (mDialog.isShowing()) {
			na.cancelAllAsync();
			na.setProgress(0);
			bRunning = false;
			progressTag = 0;
			mDialog.dismiss();
		}
	}
}
