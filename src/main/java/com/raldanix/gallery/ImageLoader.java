package com.raldanix.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fills image views in the background from an http URL or a local path, through the FileCache
 * and a memory cache.
 */
public class ImageLoader {
	private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private FileCache fileCache;
	private ExecutorService executorService;
	private Activity activity;

	public ImageLoader(Activity activity) {
		this.activity = activity;
		fileCache = new FileCache(activity);
		executorService = Executors.newFixedThreadPool(3);
	}

	public void displayImage(final String url, final ImageView imageView) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executorService.submit(new Runnable() {
			public void run() {
				final Bitmap bmp = getBitmap(url);
				if (bmp != null)
					memoryCache.put(url, bmp);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// the view may have been reused for another picture meanwhile
						if (bmp != null && url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(bmp);
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		if (url == null)
			return null;
		File f = fileCache.getFile(url);
		try {
			if (!f.exists()) {
				InputStream is = url.startsWith("http") ? new URL(url).openStream() : new FileInputStream(url);
				OutputStream os = new FileOutputStream(f);
				byte[] buf = new byte[8192];
				int len;
				while ((len = is.read(buf)) != -1)
					os.write(buf, 0, len);
				os.close();
				is.close();
			}
			return BitmapFactory.decodeFile(f.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			f.delete();
			return null;
		}
	}

	public void clearCache() {
		memoryCache.clear();
		fileCache.clear();
	}
}
