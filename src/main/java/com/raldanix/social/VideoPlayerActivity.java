package com.raldanix.social;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity {
	
	private VideoView mVideoView;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplayer);
		mProgressBar = (ProgressBar) this.findViewById(R.id.videoprogressbar);
		mVideoView = (VideoView) this.findViewById(R.id.videoview);
		
		Intent intent = this.getIntent();
		
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		});
		// A video that cannot be prepared ends the wait too; VideoView then says so.
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mProgressBar.setVisibility(View.INVISIBLE);
				return false;
			}
		});
		// The URI comes from the "com.raldanix.isharing.Uri" extra. A missing extra makes Uri.parse
		// fail.
		mVideoView.setVideoURI(Uri.parse(intent.getStringExtra("com.raldanix.isharing.Uri")));
		mVideoView.requestFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// What onPause stopped comes back: the controller, and the video opened again.
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setVideoURI(Uri.parse(getIntent().getStringExtra("com.raldanix.isharing.Uri")));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops playback and detaches the controller when the activity leaves the foreground.
		mVideoView.stopPlayback();
		mVideoView.setMediaController(null);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the spinner is visible, meaning until the video is prepared or
		// has failed to be.
		if(mProgressBar.getVisibility() != View.VISIBLE){
			super.onBackPressed();
		}
	}	

}
