/*
 * Downloads a remote file to the same relative path under the DownloadManager root, copying the
 * response stream in 1024-byte chunks on the worker thread. Clearing the listener through abort
 * stops the copy and deletes the partial file. getDownloadProcess estimates the percent done from
 * the local file size against the response content length.
 */
package com.raldanix.social.request;

import android.net.Uri;

import com.raldanix.social.DownloadManager;
import com.raldanix.social.NetworkAccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

public class DownloadRequest extends BaseRequest {
	private String path;

	public DownloadRequest(String path, RequestListener listener) {
		super(listener);
		this.path = path;
		mURLString = path + "?login=" + Uri.encode(NetworkAccess.sharedInstance().getUser()) + "&download=true";
	}

	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);
		if (mData != null) {

			try {
				FileOutputStream fos;
				byte[] buf = new byte[1024];
				int len;
				String str = localPath();

				// Parent folders are created first, so that FileOutputStream can open the target
				// file.
				File f = new File(str.substring(0, str.lastIndexOf(File.separatorChar)));
				if (!f.exists())
					f.mkdirs();
				fos = new FileOutputStream(str);
				len = mData.read(buf);
				// abort clears mListener on the UI thread, so the loop checks it between chunks to
				// stop early.
				while (len != -1 && mListener != null) {
					fos.write(buf, 0, len);
					len = mData.read(buf);
				}
				fos.flush();
				fos.close();
				// A null listener here means the copy was cut short, so the partial file is
				// removed.
				if (mListener == null) {
					f = new File(str);
					f.delete();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The path is URL-decoded and split on both slash kinds, and any ".." segment throws an
	 * IOException instead of returning a path. For example, "/a%2F..%2Fb" decodes to "/a/../b" and
	 * is refused.
	 */
	private String localPath() throws IOException {
		String decoded = URLDecoder.decode(path, "UTF-8");
		for (String part : decoded.split("[/\\\\]")) {
			if (part.equals(".."))
				throw new IOException("Invalid download path: " + decoded);
		}
		return DownloadManager.sharedInstance().getDownloadRoot() + decoded;
	}

	public int getDownloadProcess() {
		int ret = 0;
		try {
			String str = localPath();
			File f = new File(str);
			long len = f.length();
			// Example: 512 bytes on disk of a 2048-byte body gives 25. Any exception, including
			// division by a zero content length, leaves the result at 0.
			ret = (int) (100 * len / contentSize);

		} catch (Exception e) {

		}

		return ret;
	}
}
