/*
 * Uploads a file in 8192-byte chunks, one POST per chunk, each with a Content-Range header giving
 * its byte span and the file total. doInBackground repeats the base request until progress reaches
 * the file length, abort is called or a response is not OK. Each accepted chunk is reported to the
 * listener through publishProgress. createConnection reads the next chunk from the open file
 * stream, so progress and the stream position must advance together, and setProgress resumes by
 * skipping ahead.
 */
package com.raldanix.social.request;

import com.raldanix.social.NetworkAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.w3c.dom.Node;

public class UploadRequest extends XMLRequest {
	/**
	 * Size of each chunk, and the amount progress advances per accepted chunk.
	 */
	private static final int BUFFER_LENGTH = 8192;
	private InputStream inputStream;
	private String name;
	private String path;
	private int progress;
	private long totalLength;
	/**
	 * Reused for every full chunk; a short final chunk is copied into an array of exactly its
	 * size.
	 */
	private byte[] buf;

	// set by abort() on the UI thread, read by the upload loop on the worker thread
	private volatile boolean isAborted;

	public UploadRequest(File file, String path, String name,
			RequestListener listener) {
		super(listener);

		try {
			// If the file cannot be opened, the fields after this stay at their defaults:
			// totalLength is 0, so doInBackground sends nothing.
			inputStream = new FileInputStream(file);
			this.path = path;
			this.name = name;
			progress = 0;
			isAborted = false;
			mURLString = path + "?streaming=false";
			buf = new byte[BUFFER_LENGTH];
			totalLength = file.length();
		} catch (Exception e) {
			inputStream = null;
			e.printStackTrace();
		}
	}

	@Override
	protected void createConnection() {
		try {
			if (inputStream != null) {
				int len = inputStream.read(buf, 0, BUFFER_LENGTH);
				byte[] tmp = null;
				// Example: a 20000-byte file gives chunks of 8192, 8192 and 3616 bytes, and the
				// last is copied into a 3616-byte array so the entity length matches.
				if (len < BUFFER_LENGTH) {
					tmp = new byte[len];
					for (int i = 0; i < len; ++i) {
						tmp[i] = buf[i];
					}
				} else {
					tmp = buf;
				}
				HttpPost request = new HttpPost(createURL());
				request.setHeader("Session", NetworkAccess.sharedInstance()
						.getHash());
				// For the second chunk of that file the header reads "bytes 8192-16383/20000".
				request.setHeader("Content-Range", "bytes " + progress + "-"
						+ (progress + len - 1) + "/" + totalLength);
				request.setHeader("Content-Type", "application/octet-stream");

				ByteArrayEntity entity = new ByteArrayEntity(tmp);
				request.setEntity(entity);

				BasicHttpParams params = new BasicHttpParams();
				HttpProtocolParams.setUseExpectContinue(params, false);
				request.setParams(params);

				mRequest = request;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public long getTotalLength() {
		return totalLength;
	}

	/**
	 * Skips that many bytes from the current stream position, so on a fresh request the stream
	 * lines up with the first Content-Range start.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		try {
			inputStream.skip(progress);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Void ret = null;
		while (progress < totalLength && !isAborted) {
			ret = super.doInBackground(params);
			// stop at the first chunk the server does not accept
			Node resNode = (Node) getResult();
			if (NetworkAccess.isResponseOK(resNode, "tmp")) {
				statusOK = true;
				// Progress grows by a full chunk even for the short last one, e.g. 16384 + 8192 =
				// 24576 past a 20000 total, which ends the loop.
				progress += BUFFER_LENGTH;
				// Queues onProgressUpdate on the UI thread, so the listener hears about each
				// accepted chunk.
				publishProgress();
			} else {
				statusOK = false;
				break;
			}
		}
		// The file stream is closed however the loop ended.
		try {
			if (inputStream != null)
				inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		if (mListener != null) {
			// read before the listener runs: the worker thread moves progress on meanwhile
			boolean done = progress >= totalLength;
			mListener.onRequestResponse(this);
			// Dropping the listener after the final chunk stops onPostExecute from calling it
			// again. After a failed chunk it stays set, and onPostExecute reports statusOK false.
			if (done)
				mListener = null;
		}
	}

	/**
	 * The flag is set first so the loop stops after the current chunk; then the in-flight HTTP
	 * request is aborted and the listener is dropped.
	 */
	public void abort() {
		isAborted = true;
		super.abort();
	}

}
