/*
 * A screen showing upload progress for the file named by the "outputName" extra. It polls
 * UploadManager.getProgress every 500 ms on a Handler bound to the main thread, filling the
 * progress bar until the value reaches 93. At that point it shows a full bar and the done icon,
 * then stops polling. Polling starts in onCreate and again in onResume, and is removed in onPause,
 * onBackPressed and onDestroy.
 */
package com.raldanix.social;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UploadtoFbandNasDialog extends Activity {
	private ProgressBar progressBarbyNas;
	private TextView mTitle, mTextbyFb, mTextbyNas;
	private ImageView mOkbyFb, mOkbyNas;
	private String outputName=null;
	private Handler handle=new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uploadtofbandnas);
		
		outputName=getIntent().getStringExtra("outputName");
		
		// The post runs only after onCreate returns, by which time the views below have been
		// looked up.
		handle.post(progressBar);
		
		progressBarbyNas = (ProgressBar)this.findViewById(R.id.progressBarbyNas);
		progressBarbyNas.setIndeterminate(false);
		progressBarbyNas.setProgress(0);
		progressBarbyNas.setMax(100);
		
		mTitle=(TextView)this.findViewById(R.id.uploadtitle);
		mTextbyFb=(TextView)this.findViewById(R.id.textbyFb);
		mTextbyNas=(TextView)this.findViewById(R.id.textbyNas);
		
		mOkbyFb=(ImageView)this.findViewById(R.id.okbyFb);
		mOkbyNas=(ImageView)this.findViewById(R.id.okbyNas);
	
		mTitle.setText("Uploading");
		mTextbyFb.setText("Uploading to Facebook...");
		mTextbyNas.setText("Uploading to MyCloud...");
	}
	
	/**
	 * Each run below 93 posts itself again after 500 ms; at 93 or more it stops. A name with no
	 * progress entry reads 0, so polling goes on until the screen pauses.
	 */
	Runnable progressBar=new Runnable() {
		
		@Override
		public void run() {
			int progress=UploadManager.sharedInstance().getProgress(outputName);
			progressBarbyNas.setProgress(progress);
			Log.i("UploadtoFbandNasDialog",""+progress);
			if(progress < 93){
				handle.postDelayed(progressBar, 500);
			}else{
				progressBarbyNas.setProgress(100);
				mTextbyNas.setText("OK!!");
				mOkbyNas.setImageResource(R.drawable.ok);
				// Drops any other pending copy of this runnable, such as one posted by onResume.
				handle.removeCallbacks(progressBar);
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		handle.removeCallbacks(progressBar);
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		handle.removeCallbacks(progressBar);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Polling stopped in onPause starts again; removing first keeps it to one.
		handle.removeCallbacks(progressBar);
		handle.post(progressBar);
	}
	
	@Override
	public void onPause() {
		handle.removeCallbacks(progressBar);
		super.onPause();
	}
	
	
}
