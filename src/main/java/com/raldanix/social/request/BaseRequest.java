/*
 * Base for the app's HTTP calls, each run once as an AsyncTask. doInBackground builds the request
 * through createConnection, executes it with timeouts chosen from NetworkAccess state, and keeps
 * the response body stream in mData when isStatusOK accepts the status. onPostExecute then calls
 * the listener on the UI thread and closes the stream, so listeners must read getResult during
 * that callback. Subclasses set mURLString and override createConnection, isStatusOK or
 * doInBackground. Static flags owned by CheckDeviceRequest and GenHashResult2 change createURL and
 * the timeout choice for one request each.
 */
package com.raldanix.social.request;

import android.os.AsyncTask;
import android.util.Log;

import com.raldanix.social.NetworkAccess;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BaseRequest extends AsyncTask<Void, Void, Void> {
	/**
	 * Process-wide: raised when an execute times out and never cleared within this class, so
	 * callers read and reset it through the static accessors.
	 */
	private static boolean TimeoutKey = false;

	protected String mURLString;

	protected long contentSize;

	protected HttpParams httpParameters = new BasicHttpParams();
	protected DefaultHttpClient mClient = new DefaultHttpClient(httpParameters);
	protected HttpUriRequest mRequest;
	protected RequestListener mListener;
	protected InputStream mData;
	/**
	 * True only after a response with an accepted status; set on the worker thread and read
	 * through isStatusOK() in the listener.
	 */
	protected boolean statusOK;

	// these timeouts are in ms.

	protected int ipLoginTimeoutConnection = 3000;
	protected int upnpLoginTimeoutConnection = 10000;
	protected int proxyLoginTimeoutConnection = 30000;
	protected int TimeoutConnection = 60000;
	protected int ipLoginTimeoutSocket = 5000;
	protected int upnpLoginTimeoutSocket = 12000;
	protected int proxyLoginTimeoutSocket = 20000;
	protected int TimeoutSocket = 60000;

	/**
	 * Only stores the listener; subclass constructors set mURLString afterwards.
	 */
	protected BaseRequest(RequestListener listener) {
		mListener = listener;
		mData = null;
		statusOK = false;
		mClient = new DefaultHttpClient();
	}

	// Full URLs set by CheckDeviceRequest or GenHashResult2 are used as given, once.
	protected String createURL() {

		// Branches are tried in order: direct LAN access, then UPnP, then the configured LAN IP,
		// then the one-shot full URLs, then the default server. Example: with no direct access,
		// UPnP key set, LAN key unset and CheckDeviceRequestKey true, the UPnP branch is skipped,
		// mURLString is used as is, and the flag is cleared so the next request goes to the UPnP
		// host. Any exception leaves the result null.
		String requestURL = null;
		NetworkAccess na = NetworkAccess.sharedInstance();
		try {
			if (na.isIPAccessible())
				requestURL = "http://" + na.getLanIP() + mURLString;
			else if (na.getUseUpnpKey() && !na.getUselanIPKey()
					&& !CheckDeviceRequest.CheckDeviceRequestKey
					&& !GenHashResult2.GenHashResult2Key)
				requestURL = "http://" + na.getUpnp() + mURLString;
			else if (na.getUselanIPKey() && !CheckDeviceRequest.CheckDeviceRequestKey
					&& !GenHashResult2.GenHashResult2Key)
				requestURL = "http://" + na.getLanIP() + mURLString;
			else if (CheckDeviceRequest.CheckDeviceRequestKey) {
				requestURL = mURLString;
				CheckDeviceRequest.CheckDeviceRequestKey = false;
			} else if (GenHashResult2.GenHashResult2Key) {
				requestURL = mURLString;
				GenHashResult2.GenHashResult2Key = false;
			} else
				requestURL = "http://" + na.getServer() + mURLString;
		} catch (Exception e) {
			Log.i("ERROR_BaseRequest", "createURL() null error");
			e.printStackTrace();
		}
		return requestURL;
	}

	protected void createConnection() {
		mRequest = new HttpGet(createURL());
		// the URL the request holds: a second createURL would use up the one-shot flags
		Log.i("createURL()", "createURL() : " + mRequest.getURI());
		mRequest.setHeader("User-Agent",
				"Apache-HttpClient/MyiSharing2 (java1.4)");
	}

	/**
	 * Here only 200 counts; subclasses override this for other codes such as 201 or 207.
	 */
	protected boolean isStatusOK(int statusCode) {
		boolean ret = false;
		if (statusCode == HttpStatus.SC_OK)
			ret = true;
		return ret;
	}

	/**
	 * Runs on the worker thread. The client and its parameters are rebuilt on each call, so the
	 * timeouts set below apply only to this execute.
	 */
	private void startRealRequest() throws IOException {
		NetworkAccess na = NetworkAccess.sharedInstance();
		createConnection();
		try {
			httpParameters = new BasicHttpParams();
			mClient = new DefaultHttpClient(httpParameters);
			// Login timeouts apply only while GenHashResult2LoginKey is set, and each of these
			// branches clears it, so only the next request to run gets them. Over the LAN IP that
			// is 3000 ms to connect and 5000 ms per read instead of 60000 ms for each.
			if (na.getUselanIPKey() && GenHashResult2.GenHashResult2LoginKey) {
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						ipLoginTimeoutConnection);
				HttpConnectionParams.setSoTimeout(httpParameters,
						ipLoginTimeoutSocket);
				GenHashResult2.GenHashResult2LoginKey = false;
			} else if (na.getUseUpnpKey() && GenHashResult2.GenHashResult2LoginKey) {
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						upnpLoginTimeoutConnection);
				HttpConnectionParams.setSoTimeout(httpParameters,
						upnpLoginTimeoutSocket);
				GenHashResult2.GenHashResult2LoginKey = false;
			} else if (na.getUseProxyKey() && GenHashResult2.GenHashResult2LoginKey) {
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						proxyLoginTimeoutConnection);
				HttpConnectionParams.setSoTimeout(httpParameters,
						proxyLoginTimeoutSocket);
				GenHashResult2.GenHashResult2LoginKey = false;
				// The proxy branch also turns off the proxy flag in NetworkAccess.
				na.setUseProxyKey(false);
			} else {
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						TimeoutConnection);
				HttpConnectionParams.setSoTimeout(httpParameters,
						TimeoutSocket);
			}

			HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
			HttpClientParams.setRedirecting(httpParameters, true);

			HttpResponse response = null;
			try {
				response = mClient.execute(mRequest);
			} catch (InterruptedIOException e) {
				Log.i("TAG",
						"TimeOut:response = mClient.execute(mRequest)");
				setTimeoutKey(true);

			}
			if (response != null
					&& isStatusOK(response.getStatusLine().getStatusCode())) {
				// HttpEntity reports a negative length when the server sends none; DownloadRequest
				// divides by this value for its progress.
				contentSize = response.getEntity().getContentLength();
				// The stream is left open for the subclass or the listener to read; onPostExecute
				// closes it.
				mData = response.getEntity().getContent();
				statusOK = true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the raw body stream, or null when the status was not accepted; subclasses override
	 * this to return decoded results.
	 */
	public Object getResult() {
		return mData;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			startRealRequest();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The listener is cleared after the call, so onPostExecute notifies it at most once.
		if (mListener != null) {
			mListener.onRequestResponse(this);
			mListener = null;
		}
		// Closed only after the listener returns, so the stream is readable only inside the
		// callback.
		if (mData != null) {
			try {
				mData.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mData = null;
		}
	}

	public boolean isStatusOK() {
		return statusOK;
	}

	/**
	 * Aborting the HTTP request makes a blocked execute or read fail on the worker thread, and
	 * clearing the listener stops onPostExecute from reporting the result.
	 */
	public void abort() {
		if (mRequest != null)
			mRequest.abort();
		mListener = null;
	}

	public static boolean isTimeoutKey() {
		return TimeoutKey;
	}

	public static void setTimeoutKey(boolean timeoutKey) {
		TimeoutKey = timeoutKey;
	}

}
