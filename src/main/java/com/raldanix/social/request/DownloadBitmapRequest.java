/*
 * Downloads a file for the current user and decodes it into a Bitmap on the worker thread;
 * getResult then returns that bitmap instead of the stream.
 */
package com.raldanix.social.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.raldanix.social.NetworkAccess;

public class DownloadBitmapRequest extends BaseRequest {
	private Bitmap mBitmap = null;

	public DownloadBitmapRequest(String path, RequestListener listener) {
		super(listener);

		mURLString = path + "?login="
				+ Uri.encode(NetworkAccess.sharedInstance().getUser()) + "&download=true";
	}

	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);
		if (mData != null) {

			// Decoding happens here, before onPostExecute closes mData; a body that is not an
			// image gives a null bitmap.
			mBitmap = BitmapFactory.decodeStream(mData);
		}
		return null;
	}

	@Override
	public Object getResult() {
		return mBitmap;
	}
}
