package com.raldanix.social;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;

/**
 * One entry of the upload list, identified by file name alone; equals compares names and nothing
 * else.
 */
public class UploadListItem {
	private String name;
	private long progress;
	private Bitmap thumbnail;
	private Thread thread;
	private Handler mHandler;

	public UploadListItem(String name) {
		this.name = name;
		thumbnail = null;
		thread = null;
		// -1 means progress was never fetched; getProgress asks the upload manager once and keeps
		// the value.
		progress = -1;
	}

	public long getProgress() {
		if (progress == -1)
			progress = UploadManager.sharedInstance().getProgress(name);
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public boolean isUploading() {
		boolean ret = false;

		String currentItem = UploadManager.sharedInstance().getCurrentUpload();
		if (currentItem != null && currentItem.equals(name))
			ret = true;

		return ret;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public String getName() {
		return name;
	}

	public void loadThumbnail(Handler handler) {
		// Skips a thumbnail already loaded or a load already running, so repeated getView calls
		// start at most one thread. A file that does not decode keeps its thread set and is not
		// tried again on each refresh.
		if (thumbnail == null && thread == null) {
			mHandler = handler;
			thread = new Thread(new Runnable() {
				public void run() {
					String path = UploadManager.sharedInstance().getUploadManagerDir() +
							File.separator + name;
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// A sample size of 40 decodes at one fortieth of each dimension, e.g.
					// 4000x3000 becomes 100x75.
					opts.inSampleSize = 40;
					thumbnail = BitmapFactory.decodeFile(path, opts);
					mHandler.sendEmptyMessage(0);
					mHandler = null;
					if (thumbnail != null)
						thread = null;
				}
			});
			// One step below normal priority so thumbnail decoding yields to the UI thread.
			thread.setPriority(Thread.NORM_PRIORITY - 1);
			thread.start();
		}
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;

		if (o instanceof UploadListItem) {
			UploadListItem item = (UploadListItem) o;
			ret = name.equals(item.getName());
		}

		return ret;
	}
}
