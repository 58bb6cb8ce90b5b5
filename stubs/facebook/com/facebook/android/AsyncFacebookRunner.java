/*
 * Stand-in for the Facebook Android SDK (a sign-in service that cannot be had here); see README.
 * It answers "me" with the signed-in account and keeps the photos posted to "me/photos" in its
 * own folder (system property facebook.stub.dir, default <tmp>/facebook-stub). Callbacks come on
 * a background thread.
 */
package com.facebook.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
	private static final String ACCOUNT_ID = "100001";
	private static final String ACCOUNT_NAME = "Stub User";

	private final Facebook fb;

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	private static File folder() {
		File dir = new File(System.getProperty("facebook.stub.dir",
				new File(System.getProperty("java.io.tmpdir"), "facebook-stub").getPath()));
		dir.mkdirs();
		return dir;
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		request(graphPath, parameters, "GET", listener, null);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(answer(graphPath, parameters, httpMethod), state);
				} catch (FacebookError e) {
					listener.onFacebookError(e, state);
				} catch (IOException e) {
					listener.onIOException(e, state);
				} catch (JSONException e) {
					listener.onFacebookError(new FacebookError(e.getMessage()), state);
				}
			}
		}.start();
	}

	public void logout(final Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				listener.onComplete(fb.logout(context), null);
			}
		}.start();
	}

	private String answer(String graphPath, Bundle parameters, String httpMethod)
			throws IOException, JSONException {
		if (!fb.isSessionValid())
			throw new FacebookError("no valid session");
		if (graphPath.equals("me") && httpMethod.equals("GET")) {
			JSONObject data = new JSONObject().put("url", picture().toURI().toString());
			return new JSONObject().put("id", ACCOUNT_ID).put("name", ACCOUNT_NAME)
					.put("picture", new JSONObject().put("data", data)).toString();
		}
		if (graphPath.equals("me/photos") && httpMethod.equals("POST")) {
			byte[] photo = parameters.getByteArray("photo");
			if (photo == null)
				throw new FacebookError("no photo");
			String id = Long.toString(System.nanoTime());
			write(new File(folder(), id + ".jpg"), photo);
			String caption = parameters.getString("caption");
			write(new File(folder(), id + ".txt"), (caption == null ? "" : caption).getBytes("UTF-8"));
			return new JSONObject().put("id", id).toString();
		}
		throw new FacebookError("unsupported request " + httpMethod + " " + graphPath);
	}

	private static File picture() throws IOException {
		File f = new File(folder(), "picture.png");
		if (!f.exists()) {
			Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.BLUE);
			FileOutputStream out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		return f;
	}

	private static void write(File f, byte[] bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
	}
}
