/*
 * Shows pictures full screen in a swipeable gallery, from the local download folder or from the
 * server. It adds a position counter, wrapping next and previous buttons and a timed slideshow.
 * onCreate turns the intent's name list into full sources in listNew, which LazyAdapter loads for
 * the gallery. selectedIndex is shared by the selection listener, the buttons and the slideshow
 * runnable. A double tap goes through the gallery's touch listener to the gesture detector and
 * animates the controls out or back in. The options menu shares the current picture to Facebook by
 * reading its cached file and passing the bytes to UploadFbIntentService.
 */
package com.raldanix.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.raldanix.facebook.Utility;
import com.raldanix.gallery.FileCache;
import com.raldanix.gallery.LazyAdapter;
import com.raldanix.gallery.mygallery;
import com.raldanix.social.request.CheckDeviceRequest;
import com.raldanix.social.request.GenHashResult2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class GalleryViewActivity extends Activity implements View.OnTouchListener{
	private FileCache fileCache;
	private Handler handler;
	private Animation buttonUp, buttonDown, textUp, textDown;
	private String nowFolder;
	private TextView photoNumber;
	/**
	 * Bare file names from the intent; listNew holds the full path or URL for each one at the same
	 * index.
	 */
	private String[] list;
	private ImageButton toggleButton, nextButton, previousButton;
	/**
	 * Position shown in the gallery; onItemSelected keeps it in step, and the buttons and
	 * NextAction change it.
	 */
	private int selectedIndex;
	private mygallery gallery;	
	private String[] listNew;
	LazyAdapter adapter;
	private String path;
	private GestureDetector mGestureDetector;
	/**
	 * Static and overwritten by each onCreate from the intent; its suffix picks local or online
	 * sources.
	 */
	public static String FolderFrom;
	/**
	 * Pending slideshow step; the toggle reads null as stopped and non-null as running.
	 */
	private NextAction action;
	
	/** for facebook */
	public MenuItem slide;
    /**
     * Screen size in pixels, set in onCreate; static, so it can be read from any class.
     */
    public static int deviceWidth;
    public static int deviceHeight;
    
	public static final String PICTURE_VIEWER_INTENT_FOLODERFROM = "com.raldanix.isharing.PictureViewerActivity.foloderfrom";
	public static final String PICTURE_VIEWER_INTENT_LIST = "com.raldanix.isharing.PictureViewerActivity.list";
	public static final String PICTURE_VIEWER_INTENT_INDEX = "com.raldanix.isharing.PictureViewerActivity.index";
	public static final String PICTURE_VIEWER_INTENT_PATH="com.raldanix.isharing.PictureViewerActivity.path";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.galleryview);
        
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        deviceWidth = dm.widthPixels;
        deviceHeight = dm.heightPixels;
        
        fileCache = new FileCache(this);
        handler = new Handler();      
        toggleButton = (ImageButton)findViewById(R.id.togglebutton);
        nextButton = (ImageButton)findViewById(R.id.nextbutton);
        previousButton = (ImageButton)findViewById(R.id.previousbutton);
        photoNumber = (TextView)findViewById(R.id.photonumber);
        buttonDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        buttonUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        textDown = AnimationUtils.loadAnimation(this, R.anim.textslide_down);
        textUp = AnimationUtils.loadAnimation(this, R.anim.textslide_up);
        toggleButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        previousButton.setVisibility(View.VISIBLE);
        photoNumber.setVisibility(View.VISIBLE);
        photoNumber.setTextSize(20);
        Intent intent = getIntent();
        ArrayList<String> al = intent.getStringArrayListExtra(PICTURE_VIEWER_INTENT_LIST);
        // Copied into an array, so list.length gives the picture count for the counter and the
        // wraparound.
        list = new String[al.size()];  
        al.toArray(list);
        
        try{
        	path = intent.getStringExtra(PICTURE_VIEWER_INTENT_PATH);
        	FolderFrom = intent.getStringExtra(PICTURE_VIEWER_INTENT_FOLODERFROM);
        	String folderPaht = DownloadManager.sharedInstance().getDownloadRoot();

        	listNew = new String[list.length];
        	
        	// A local source is the download root, then the decoded path, then the name, joined as
        	// they are.
        	if(FolderFrom.endsWith("LocalFolder"))
        	{
	        	for(int i=0; i<list.length; i++){        		
	        		listNew[i] = folderPaht + Uri.decode(path) + list[i];
	        		Log.i("GalleryViewActivity", "bmpPath " + i + " : " + list[i]);
	        	}
        	}
        	else if(FolderFrom.endsWith("OnlineFolder"))
        	{
        		for(int i=0; i<list.length; i++)
            	{
            		try {
        	    		listNew[i] = "http://" + realServerIP() + path + ".webview/" + URLEncoder.encode(list[i],"UTF-8").replace("+", "%20") + ".jpg?login=" + Uri.encode(NetworkAccess.sharedInstance().getUser()) + "&download=true";             		
            		} catch (UnsupportedEncodingException e) {
        				e.printStackTrace();
        			} catch (NullPointerException e) {
        				e.printStackTrace();
        				finish();
        			}            		
        		}
        	}
        }
        catch (Exception e) {
        	Log.i("ERROR_GalleryViewActivity", "onCreate() null error");
        	e.printStackTrace();
		}
        
        
        // Starting position; defaults to the first picture.
        selectedIndex = intent.getIntExtra(PICTURE_VIEWER_INTENT_INDEX,0);
        Log.i("GalleryViewActivity", "selectedIndex : " + selectedIndex);
    	gallery = (mygallery)findViewById(R.id.gallery1);
        adapter= new LazyAdapter(this,listNew);
        gallery.setAdapter(adapter);
        gallery.setSpacing(0);
        gallery.setSelection(selectedIndex);
        gallery.setOnTouchListener(this);
        
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Swipes change the selection here, so selectedIndex follows the gallery as well
				// as the buttons.
				selectedIndex = arg2;
				setPhotoNumber(selectedIndex);
				// preload the neighbouring pictures
				if(selectedIndex-1 >= 0)
					adapter.getView(selectedIndex-1, null, gallery);
				if(selectedIndex+1 < listNew.length)
					adapter.getView(selectedIndex+1, null, gallery);
			}
			public void onNothingSelected(AdapterView<?> arg0) {				
			}        	
        });
        // String.split drops trailing empty strings, so /dav/My%20Pics/ gives My%20Pics as the
        // last element, decoded to My Pics for the counter.
        String[] tmpPathStr=path.split("/");
        nowFolder=Uri.decode(tmpPathStr[tmpPathStr.length-1]);
        setPhotoNumber(selectedIndex);        
        toggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A running slideshow is stopped by removing its pending step. Otherwise the first
				// step is posted after the delay, multiplied by 1000 because postDelayed takes
				// milliseconds.
				if(action != null){
				    handler.removeCallbacks(action);
				    action = null;
				    toggleButton.setImageResource(R.drawable.play_g_button);
				} else {
					action = new NextAction();
					handler.postDelayed(action, UserDefault.sharedInstance().getSlideShowDelay()*1000);
					toggleButton.setImageResource(R.drawable.pause_g_button);
				}
			}
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Wraps around: with 5 pictures, next from index 4 goes to 0, and previous from 0
				// goes to 4.
				if(selectedIndex>=list.length-1) selectedIndex = 0;
				else selectedIndex++;
				gallery.setSelection(selectedIndex);				
			}
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(selectedIndex==0) selectedIndex = list.length-1;
				else selectedIndex--;
			    gallery.setSelection(selectedIndex);			    
			}
        });
        
        // The buttons are hidden only when the slide-down ends, so they stay visible while moving
        // out. The slide-up shows them as it starts, so the movement can be seen.
        buttonDown.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
            	toggleButton.setVisibility(View.INVISIBLE);
            	nextButton.setVisibility(View.INVISIBLE);
            	previousButton.setVisibility(View.INVISIBLE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        
        buttonUp.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationStart(Animation animation) {
            	toggleButton.setVisibility(View.VISIBLE);
            	nextButton.setVisibility(View.VISIBLE);
            	previousButton.setVisibility(View.VISIBLE);
            }        	
        });

        // The counter does the same: textUp hides it at the end, and textDown shows it at the end.
        textUp.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
            	photoNumber.setVisibility(View.INVISIBLE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        
        textDown.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
            	photoNumber.setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });       

        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {           

			@Override
			public boolean onDoubleTap(MotionEvent e) {

		        // The controls count as hidden only when all three buttons are invisible;
		        // otherwise they are animated out.
		        if(toggleButton.getVisibility() == View.INVISIBLE && nextButton.getVisibility() == View.INVISIBLE && previousButton.getVisibility() == View.INVISIBLE)
		        {
		        	toggleButton.startAnimation(buttonUp);
		        	nextButton.startAnimation(buttonUp);
		        	previousButton.startAnimation(buttonUp);
		        	photoNumber.startAnimation(textDown);
		        }
		        else
		        {	
		        	toggleButton.startAnimation(buttonDown);  
		        	nextButton.startAnimation(buttonDown); 
		        	previousButton.startAnimation(buttonDown); 
		        	photoNumber.startAnimation(textUp);
		        }
				return super.onDoubleTap(e);
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return super.onDoubleTapEvent(e);
			}
        });
    }

    private void setPhotoNumber(int num)
    {
    	// The counter is one-based: index 2 of 10 pictures in My Pics reads My Pics(3/10).
    	photoNumber.setText(nowFolder +"(" + (num+1) + "/" + list.length + ")");    	
    }

	/**
	 * Picks the host for picture URLs. It uses the LAN IP when reachable. Else it uses UPnP when
	 * that is enabled, the LAN flag is off and neither the CheckDeviceRequest nor the
	 * GenHashResult2 key is set. Else it uses the LAN IP when its flag is on and neither key is
	 * set. Otherwise it uses the server address.
	 */
	private String realServerIP() {
		NetworkAccess na = NetworkAccess.sharedInstance();
		if (na.isIPAccessible()) {
			return na.getLanIP();
		}
		else if (na.getUseUpnpKey() && !na.getUselanIPKey() && (!CheckDeviceRequest.CheckDeviceRequestKey) && (!GenHashResult2.GenHashResult2Key)) {
			return na.getUpnp();
		}
		else if (na.getUselanIPKey() && (!CheckDeviceRequest.CheckDeviceRequestKey) && (!GenHashResult2.GenHashResult2Key)) {
			return na.getLanIP();
		}
		else {
			return na.getServer();
		}
	}

	
	/** for facebook */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt each time the menu opens, with one share item whose title onOptionsItemSelected
		// checks.
		menu.clear();
		Resources r = getResources();
		this.slide = menu.add("facebook");
		this.slide.setTitle(getResources().getText(R.string.shareonfacebook));
		slide.setIcon(r.getDrawable(R.drawable.facebook_button));
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final String title = item.getTitle().toString();
		// Items are recognised by comparing their title text with the share string, not by id.
		if (title.equals(this.getResources().getText(R.string.shareonfacebook)))
		{
			// The picture comes from the file cache under its listNew source. The decoded bitmap
			// is shown in the dialog, and the raw file bytes are uploaded with the typed text.
			File f = fileCache.getFile(listNew[selectedIndex]);
			Bitmap b = decodeFile(f);	        		
			if(f != null && b != null)
			{
				try {	
					final byte[] bMapArray = getBytesFromFile(f);
					// Without a valid session, the user is asked to log in instead. A
					// NullPointerException from Utility.mFacebook is only logged.
					if ( !Utility.mFacebook.isSessionValid() ) {
						notLoginFBdo();
					}
					else {
						YourMindDialog yourMindDialog = new YourMindDialog( this, b) {

							@Override
							public void okButtonClicked(String str) {
								shareToFacebook(bMapArray, str);
								dismiss();
							}

						};

						yourMindDialog.show();
					}
				} 
				catch (NullPointerException e1) {
					Log.i("PictureViewerActivity", "Utility.mFacebook.isSessionValid() = null");
				}
			}
			else
			{
				Log.i("GalleryViewActivity", "f = null or b = null");
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void shareToFacebook(byte[] byteArry, String str)
	{
        // The upload runs in UploadFbIntentService, with the bytes, the message and this
        // activity's name in the extras.
        Intent intent = new Intent(this, UploadFbIntentService.class);
        Bundle params = new Bundle();
        params.putString(UploadFbIntentService.FACEBOOK_SHARE_FROM, "GalleryViewActivity");
        params.putByteArray(UploadFbIntentService.FACEBOOK_SHARE_BYTE, byteArry);
        params.putString(UploadFbIntentService.FACEBOOK_SHARE_STR, str);
        intent.putExtras(params);
        startService(intent);
	}

	/**
	 * Reads the whole file in 1000-byte chunks; returns null for a null file or on any
	 * IOException.
	 */
	public static byte[] getBytesFromFile(File f) {
		if (f == null) 
			return null;
		try {
			FileInputStream stream = new FileInputStream(f);
		    ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
		    byte[] b = new byte[1000];
		    int n;
		    while ((n = stream.read(b)) != -1)
		        out.write(b, 0, n);
		    stream.close();
		    out.close();
		    return out.toByteArray();
		} catch (IOException e){
		}
        return null;
	}
	
	public void notLoginFBdo() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Warning");
		alertBuilder.setMessage(R.string.mustloginfb);
		alertBuilder.setPositiveButton("OK", 
				   new DialogInterface.OnClickListener() {
           @Override
     public void onClick(DialogInterface dialog, int which) {
     	// OK opens FacebookStatusDialog so the user can log in.
     	Intent intent = new Intent(GalleryViewActivity.this, FacebookStatusDialog.class);
     	startActivity(intent);
     }
		});

		AlertDialog alert = alertBuilder.create();
		alert.show();
	}
	
	/**
	 * Returns null on IOException.
	 */
	private Bitmap decodeFile(File f){
	    try {
	        //decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        FileInputStream in = new FileInputStream(f);
	        BitmapFactory.decodeStream(in,null,o);
	        in.close();
	        
	        // The scale stays 1, so the second pass decodes at full resolution.
	        int scale=1;
	        
	        //decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize=scale;
	        in = new FileInputStream(f);
	        Bitmap b = BitmapFactory.decodeStream(in, null, o2);
	        in.close();
	        return b;
	    } catch (IOException e) {}
	    return null;
	}
	
    @Override
    public void onDestroy() {
    	try{
	    	// Clears the image loader's cache and detaches the adapter; a NullPointerException
	    	// here is only logged.
	    	adapter.imageLoader.clearCache();
	    	gallery.setAdapter(null);
    	}
    	catch(NullPointerException e)
    	{
    		e.printStackTrace();
    	}
    	// Removes any pending slideshow step, so it cannot run after the activity is destroyed.
    	if(action != null){
		    handler.removeCallbacks(action);
		    action = null;
		}
		super.onDestroy();
    }

	public boolean onTouch(View v, MotionEvent event) {
		// The detector's return value decides whether the gallery touch is consumed.
		return mGestureDetector.onTouchEvent(event);
	}

	private class NextAction implements Runnable {
		public void run() {
			// Same wraparound as the next button. It then reposts itself through the action field
			// after the same delay, so the slideshow goes on until the toggle or onDestroy removes
			// it.
			if(selectedIndex>=list.length-1) selectedIndex = 0;
			else selectedIndex++;
			gallery.setSelection(selectedIndex);
			handler.postDelayed(action, UserDefault.sharedInstance().getSlideShowDelay()*1000);
		}
	}
}
