/*
 * Shows the help layout as a screen of its own and closes it on the first touch-down anywhere on
 * it; the touch event still passes to the base handler afterwards.
 */
package com.raldanix.social;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

public class HelpDialog extends Activity{
	TextView text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	
		setContentView(R.layout.helpdialog);	

		text = (TextView) findViewById(R.id.helptext);
   
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
        
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				this.finish();
				break;
		}
		return super.onTouchEvent(event);
	}

}
