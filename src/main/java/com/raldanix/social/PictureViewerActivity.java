/*
 * Shows one picture at a time from a list of names under a base path, downloading a ".webview"
 * JPEG for the selected name and letting the user step forward or back with buttons, horizontal
 * flings or a timed slideshow. The request field doubles as a busy flag: navigation is ignored
 * while a download is pending, and onRequestResponse clears it, shows the bitmap and, if the
 * slideshow is on, schedules the next step. The shown bitmap is also re-encoded to JPEG bytes so
 * the options menu can post it to the user's Facebook photos with a caption.
 */
package com.raldanix.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.raldanix.facebook.BaseRequestListener;
import com.raldanix.facebook.Utility;
import com.raldanix.social.request.BaseRequest;
import com.raldanix.social.request.DownloadBitmapRequest;
import com.raldanix.social.request.RequestListener;
import com.facebook.android.FacebookError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;


public class PictureViewerActivity extends Activity implements RequestListener {

    public static final String PICTURE_VIEWER_INTENT_LIST = "com.raldanix.isharing.PictureViewerActivity.list";
    public static final String PICTURE_VIEWER_INTENT_PATH = "com.raldanix.isharing.PictureViewerActivity.path";
    public static final String PICTURE_VIEWER_INTENT_INDEX = "com.raldanix.isharing.PictureViewerActivity.index";

    private String path;
    private String bmpPath;
    private String[] list;
    private int selectedIndex;
    private DownloadBitmapRequest request;
    private ProgressBar pBar;
    private ImageView image;
    private NextAction action;
    private Handler handler;
    private Button toggleButton;
    private GestureDetector gestureDetector;
    private byte[] webviewByteArry;
    private Bitmap webviewBmp;
    private ProgressDialog mdialog;

    /**
     * Wraps past the end: with 3 names, index 2 becomes 3, which equals the length, so it resets
     * to 0. Presses during a pending download do nothing.
     */
    private void nextButtonPressed() {
	if (request == null) {
	    selectedIndex++;
	    if (selectedIndex == list.length) {
		selectedIndex = 0;
	    }
	    startRequest();
	}
    }

    private void previousButtonPressed() {
	if (request == null) {
	    // Wraps backwards from 0 to the last index.
	    if (selectedIndex == 0) {
		selectedIndex = list.length - 1;
	    } else {
		selectedIndex--;
	    }
	    startRequest();
	}
    }

    private void startRequest() {
	// Clearing these first disables sharing until the new picture arrives, because
	// onOptionsItemSelected requires webviewByteArry to be non-null.
	webviewByteArry = null;
	webviewBmp = null;
	if (request == null) {
	    try {
		// URLEncoder turns spaces into '+', which is swapped for "%20" to suit a URL path, so "my
		// pic" becomes ".webview/my%20pic.jpg" appended directly to path.
		String picture = path + ".webview/"
				+ URLEncoder.encode(list[selectedIndex], "UTF-8").replace("+", "%20")
				+ ".jpg";
		pBar.setVisibility(View.VISIBLE);
		request = new DownloadBitmapRequest(picture, this);
		request.execute();
	    } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	    }
	
	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.pictureviewer);
	pBar = (ProgressBar) findViewById(R.id.pictureviewprogress);
	image = (ImageView) findViewById(R.id.pictureviewimage);
	Intent intent = getIntent();
	list = intent.getStringArrayExtra(PICTURE_VIEWER_INTENT_LIST);
	path = intent.getStringExtra(PICTURE_VIEWER_INTENT_PATH);
	Log.i("PictureViewerActivity", "path : " + path);
	// Falls back to the first picture when no index is passed.
	selectedIndex = intent.getIntExtra(PICTURE_VIEWER_INTENT_INDEX, 0);
	//宣告bmpPath ＝＝ bmp路徑
	try {
		String folderPaht = DownloadManager.sharedInstance().getDownloadRoot();
		// Set only here, so it reflects the starting picture, not later navigation.
		bmpPath = folderPaht + Uri.decode(path) + list[selectedIndex];
	} catch (NullPointerException e) {
		Log.i("PictureViewerActivity", "folderPaht NullPointerException");
	}
	startRequest();
	
	Button prev = (Button) findViewById(R.id.pictureviewprevbutton);
	prev.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		previousButtonPressed();
	    }
	});
	Button next = (Button) findViewById(R.id.pictureviewnextbutton);
	next.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		nextButtonPressed();
	    }
	});
	handler = new Handler();
	toggleButton = (Button) findViewById(R.id.pictureviewtogglebutton);
	toggleButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// A non-null action means the slideshow is playing. Starting posts only the first step;
		// each later step is posted from onRequestResponse, so the delay counts from when a
		// picture finishes loading.
		if (action != null) {
		    handler.removeCallbacks(action);
		    action = null;
		    toggleButton.setText(R.string.play);
		    pBar.setVisibility(View.INVISIBLE);
		} else {
		    action = new NextAction();
		    int delay = UserDefault.sharedInstance().getSlideShowDelay();
		    handler.postDelayed(action, delay * 1000);
		    toggleButton.setText(R.string.pause);
		}
	    }
	});
	gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				   float velocityY) {
		// Only mostly-horizontal flings navigate; a leftward swipe (negative velocityX) goes to
		// the next picture.
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
		    if (velocityX < 0) {
			nextButtonPressed();
		    } else {
			previousButtonPressed();
		    }
		}
		return true;
	    }
	});
    }
    
    /**
     * One instance is kept in action so the same Runnable can be removed from the handler.
     */
    private class NextAction implements Runnable {

	@Override
	public void run() {
	    nextButtonPressed();
	}
    }

    @Override
    public void onRequestResponse(BaseRequest request) {
	// Responses for any request other than the current one are ignored.
	if (this.request == request) {
	    pBar.setVisibility(View.INVISIBLE);
	    webviewBmp = (Bitmap) request.getResult();
	    image.setImageBitmap(webviewBmp);
	    this.request = null;
	    if (action != null) {
		int delay = UserDefault.sharedInstance().getSlideShowDelay();
		handler.postDelayed(action, delay * 1000);
	    }
	    try {
			// Done after every successful response so the share action always has the bytes of the
			// picture on screen.
			webviewByteArry = bitmapTobyteArray(webviewBmp);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    }
    
    /**
     * Encodes at JPEG quality 100; a null bitmap is caught and yields null, which keeps sharing
     * disabled.
     */
    private byte[] bitmapTobyteArray(Bitmap bmp) throws IOException{
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
    	byte[] bMapArray = null;
    	try{
    		bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos); 
    		bMapArray= baos.toByteArray();
    		baos.close(); 
    	}
    	catch(NullPointerException e){
    		Log.i("ERROR_PictureViewerActivity","bitmapTobyteArray_NullPointerException");
    	}
	    return bMapArray;
    }
    

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	return gestureDetector.onTouchEvent(event);
    }

    /**
     * A scheduled slideshow step is cancelled, and none is scheduled again, once the viewer is
     * gone.
     */
    @Override
    protected void onDestroy() {
	if (action != null) {
	    handler.removeCallbacks(action);
	    action = null;
	}
	super.onDestroy();
    }

    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	// Rebuilt each time with a single item; onOptionsItemSelected recognises it by comparing
	// titles.
	menu.clear();
	Resources r = getResources();
	MenuItem slide = menu.add(r.getString(R.string.sharefacebook));
	slide.setIcon(r.getDrawable(R.drawable.facebook_button));
	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	String title = item.getTitle().toString();
	if (title.equals(getResources().getString(R.string.sharefacebook)) && webviewByteArry != null) {
		try{
			// A null Utility.mFacebook lands in the NullPointerException handler below.
			if(!Utility.mFacebook.isSessionValid()){
				notLoginFBdo();
			 }
			else{
				//寫下這一刻的感想
				YourMindDialog yourMindDialog = new YourMindDialog(this,webviewBmp)
				{

					@Override
					public void okButtonClicked(String caption) {
						// Reads the field when OK is pressed, not when the dialog opened.
						shareToFacebook(webviewByteArry,caption);
						dismiss();
					}
				};
				yourMindDialog.show();
			}
		}
		catch(NullPointerException e){
			Log.i("PictureViewerActivity","Utility.mFacebook.isSessionValid() = null");
		}
	}
	return super.onOptionsItemSelected(item);
    }
    
    private void shareToFacebook(byte[] byteArry, String caption)
    {
		// Non-cancelable, so the screen stays blocked until PhotoUploadListener dismisses it.
		mdialog = new ProgressDialog(this);
		mdialog.setCancelable(false);
		mdialog.setMessage("please wait...");
		mdialog.show();
		
		Bundle params = new Bundle();
		params.putByteArray("photo", byteArry);
		params.putString("caption",caption);
		// POSTs the photo bytes and caption to the Graph path "me/photos"; the outcome arrives in
		// PhotoUploadListener.
		Utility.mAsyncRunner.request("me/photos", params, "POST", new PhotoUploadListener(), null);
    }
    
    public class PhotoUploadListener extends BaseRequestListener{
		@Override
		public void onComplete(final String response, final Object state) {
			try {
				// Exceptions from dismissing are swallowed so the success alert still shows.
				mdialog.dismiss();
			}catch(Exception e){
			}
			Log.i("SharePictoFacebook","Share FB OK~~!!");
			// The handler was created in onCreate on the main thread, so the alert is built and
			// shown there.
			handler.post(new Runnable(){
			  public void run(){
				    AlertDialog.Builder builder = new AlertDialog.Builder(PictureViewerActivity.this);
			        builder.setMessage(R.string.success);
			        builder.setPositiveButton("OK",new
			                   DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface
			                                    dialog, int id) {
			                    	return;
			                     }
			        });
			        AlertDialog alert = builder.create();
			        alert.show();
			   }
			});

		}
		
		/**
		 * On error only the progress dialog is closed and a log line written; the user gets no
		 * message.
		 */
		public void onFacebookError(FacebookError error) {
			try {
				mdialog.dismiss();
			}catch(Exception e){
			}
			Log.i("ERROR_SharePictoFacebook","onFacebookError~~!!");
		 }
    }
    
    
    
    /**
     * Its OK button opens FacebookStatusDialog so the user can sign in before sharing again.
     */
    public void notLoginFBdo() {
 		// must login
 		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
 		alertBuilder.setTitle("Warning");
 		alertBuilder.setMessage(R.string.mustloginfb);
 		alertBuilder.setPositiveButton("OK",
 				new DialogInterface.OnClickListener() {
 					@Override
 					public void onClick(DialogInterface dialog, int which) {
 						// 轉去Login Facebook介面
 						Intent intent = new Intent(
 								PictureViewerActivity.this,
 								FacebookStatusDialog.class);
 						startActivity(intent);
 					}
 				});
 		AlertDialog dialog = alertBuilder.create();
 		dialog.show();
 	}
}
