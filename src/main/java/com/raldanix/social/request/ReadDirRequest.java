/*
 * Lists a remote directory with a WebDAV PROPFIND that asks for all properties of the path and its
 * direct children, sending the session hash as a header. Only 207 Multi-Status counts as success,
 * and getPath returns the path that was requested.
 */
package com.raldanix.social.request;

import com.raldanix.social.NetworkAccess;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ReadDirRequest extends XMLRequest {
	/**
	 * Fixed request body asking for every property; it is sent as UTF-8 XML.
	 */
	static final String strPropfindEntity = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
			+ "<D:propfind xmlns:D=\"DAV:\">\n" + "<D:allprop/>\n"
			+ "</D:propfind>\n";

	public ReadDirRequest(RequestListener listener, String path) {
		super(listener);
		mURLString = path;
	}

	/**
	 * Returns mURLString, which holds the path as given, not the full URL that createURL builds.
	 */
	public String getPath() {
		return mURLString;
	}

	@Override
	protected void createConnection() {
		try {
			HttpPropfind request = new HttpPropfind();

			request.setURI(new URI(createURL()));
			request.setHeader("Session", NetworkAccess.sharedInstance()
					.getHash());
			// Depth 1 limits the listing to the folder itself and its immediate entries.
			request.setHeader("Depth", "1");
			StringEntity entity = new StringEntity(strPropfindEntity);
			entity.setContentType("text/xml; charset=UTF-8");
			request.setEntity(entity);

			BasicHttpParams params = new BasicHttpParams();
			// Turns off Expect: 100-continue so the body goes out with the headers instead of
			// waiting for an interim reply.
			HttpProtocolParams.setUseExpectContinue(params, false);
			request.setParams(params);

			mRequest = request;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean isStatusOK(int statusCode) {
		boolean ret = false;
		if (statusCode == HttpStatus.SC_MULTI_STATUS)
			ret = true;
		return ret;
	}
}
