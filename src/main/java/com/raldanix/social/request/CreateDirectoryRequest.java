/*
 * Creates a remote directory with a WebDAV MKCOL request that carries the session hash in a
 * header. Only 201 Created counts as success.
 */
package com.raldanix.social.request;

import com.raldanix.social.NetworkAccess;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;

public class CreateDirectoryRequest extends XMLRequest {

	public CreateDirectoryRequest(String dirName, RequestListener listener) {
		super(listener);
		mURLString = dirName;
	}

	@Override
	protected void createConnection() {
		try {
			// An anonymous subclass supplies the MKCOL method name, because no ready-made request
			// type for it is used here.
			HttpRequestBase request = new HttpRequestBase() {

				public String getMethod() {
					return "MKCOL";
				}
			};

			// createURL resolves the host, so the directory name is the path part only.
			request.setURI(new URI(createURL()));
			request.setHeader("Session", NetworkAccess.sharedInstance()
					.getHash());
			mRequest = request;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean isStatusOK(int statusCode) {
		boolean ret = false;
		if (statusCode == HttpStatus.SC_CREATED)
			ret = true;
		return ret;
	}
}
