/*
 * Shows a themed dialog with a text field, an OK button, a thumbnail of the bitmap passed to the
 * constructor and the user's profile picture. The picture comes from the bitmap cached in Utility
 * when there is one. Otherwise onCreate starts an asynchronous "me" request whose listener
 * downloads the image on the worker thread and posts it back through the Handler created in
 * onCreate. The OK button hands the typed text to okButtonClicked.
 */
package com.raldanix.social;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.raldanix.facebook.BaseRequestListener;
import com.raldanix.facebook.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class YourMindDialog extends Dialog {
	private Handler mHandler;
	private ImageView mUserPic;
	private ImageView mThumbnail;
	private Bitmap bmp;
	private EditText yourMindText;
	private Button mOkButton;

	/**
	 * Receives the edit text's contents from the OK button listener; the body here is empty.
	 */
	public void okButtonClicked(String yourMindText) {

	}

	public void cancelButtonClicked(View v) {

	}

	public YourMindDialog(Context context, Bitmap bitmap) {
		super(context, R.style.aboutDialogTheme);
		// Only stored here, because the thumbnail view does not exist until onCreate inflates the
		// layout.
		bmp = bitmap;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whatsonyourmind);
		// Created on the UI thread so that runnables posted by UserRequestListener run there; it
		// must exist before requestUserData is called below.
		mHandler = new Handler();
		mUserPic = (ImageView) findViewById(R.id.user_pic);
		mThumbnail = (ImageView) findViewById(R.id.thumbnail);
		yourMindText = (EditText) findViewById(R.id.edit_text);
		mOkButton = (Button) findViewById(R.id.ok);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				okButtonClicked(yourMindText.getText().toString());
			}
		});
		// A null cached bitmap falls back to a network fetch, so the picture view stays empty
		// until that request completes.
		if (Utility.getUserPicBitmap() != null)
			mUserPic.setImageBitmap(Utility.getUserPicBitmap());
		else
			requestUserData();
		if (bmp != null)
			mThumbnail.setImageBitmap(bmp);

	}

	public void requestUserData() {
		Bundle params = new Bundle();
		params.putString("fields", "name, picture");
		Utility.mAsyncRunner.request("me", params, new UserRequestListener());
	}

	public class UserRequestListener extends BaseRequestListener {

		public void onComplete(final String response, final Object state) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(response);
				// Expects the nested picture.data.url path; a missing key throws JSONException,
				// which is only printed and leaves the picture unset.
				final String picURL = jsonObject.getJSONObject("picture").getJSONObject("data").getString("url");
				// Side effect: the user id is stored in the shared Utility field for other code to
				// read.
				Utility.userUID = jsonObject.getString("id");
				// The bitmap is downloaded here, off the UI thread.
				final Bitmap bitmap = Utility.getBitmap(picURL);
				// Views may only be touched on the UI thread, so the downloaded bitmap is handed
				// over through the Handler.
				mHandler.post(new Runnable() {
					public void run() {
						mUserPic.setImageBitmap(bitmap);
					}
				});

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
