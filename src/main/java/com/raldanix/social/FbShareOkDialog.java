/*
 * Shows the outcome of a share from a string extra: "FACEBOOK_SHARE_OK" shows the completed text
 * and a touch closes the screen, while any other value shows the still-working text and a touch
 * opens UploadListActivity.
 */
package com.raldanix.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

public class FbShareOkDialog extends Activity {
String tagStr;
public static final String FACEBOOK_SHARE_OK_TEXT = null;
TextView text;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fbshareokdialog);
		
		Intent intent = getIntent();
		
		text = (TextView)findViewById(R.id.oktext);
		
		tagStr = intent.getStringExtra(FACEBOOK_SHARE_OK_TEXT);
		
		if(tagStr.equals("FACEBOOK_SHARE_OK")){
			
			text.setText(R.string.completed);
			
		}else{
			
			text.setText(R.string.stillworking);
			
		}
		

		
		
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// ACTION_MASK strips the pointer index bits, so only a first-finger ACTION_DOWN acts; the
		// event is still passed to the superclass.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			
			if(tagStr.equals("FACEBOOK_SHARE_OK")){
				
				finish();
				
			}else{
				
				Intent intent = new Intent(this,UploadListActivity.class);
		        startActivity(intent);
				
			}
			break;

		}
		return super.onTouchEvent(event);
	}
	

	
	
}
