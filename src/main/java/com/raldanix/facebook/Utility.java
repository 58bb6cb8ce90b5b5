package com.raldanix.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.raldanix.social.UserDefault;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The app's shared Facebook objects, and the signed-in user's name and picture.
 */
public class Utility {
	private static final int MAX_IMAGE_DIMENSION = 720;

	public static Facebook mFacebook;
	public static AsyncFacebookRunner mAsyncRunner;
	public static String userUID = null;

	private static String userName = null;
	private static String userPicUrl = null;
	private static Bitmap userPicBitmap = null;

	/**
	 * Downloads and decodes an image; null on any failure.
	 */
	public static Bitmap getBitmap(String url) {
		try {
			InputStream in = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The picked image scaled so that its longer side is at most MAX_IMAGE_DIMENSION, as JPEG.
	 */
	public static byte[] scaleImage(Context context, Uri photoUri) throws IOException {
		InputStream is = context.getContentResolver().openInputStream(photoUri);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, opts);
		is.close();

		int sampleSize = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / sampleSize > MAX_IMAGE_DIMENSION) {
			sampleSize *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		is = context.getContentResolver().openInputStream(photoUri);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
		is.close();
		if (bitmap == null)
			throw new IOException("not an image: " + photoUri);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * Keeps the name and picture URL under UserDefault's FbUserName and FbUserImage; null clears
	 * them.
	 */
	public static void setUserNameAndPic(String name, String picUrl, Bitmap bitmap) {
		userName = name;
		userPicUrl = picUrl;
		userPicBitmap = bitmap;
		UserDefault ud = UserDefault.sharedInstance();
		ud.putString(UserDefault.KEY_FB_USERNAME, name, false);
		ud.putString(UserDefault.KEY_FB_USERIMAGE, picUrl, true);
	}

	public static String getUserName() {
		return userName;
	}

	public static String getUserPicUrl() {
		return userPicUrl;
	}

	public static Bitmap getUserPicBitmap() {
		return userPicBitmap;
	}
}
