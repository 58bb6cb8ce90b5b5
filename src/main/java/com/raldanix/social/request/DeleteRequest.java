/*
 * Sends an HTTP DELETE for the given path with the session hash header; success is the base check
 * for status 200.
 */
package com.raldanix.social.request;

import com.raldanix.social.NetworkAccess;

import org.apache.http.client.methods.HttpDelete;

public class DeleteRequest extends BaseRequest {
	public DeleteRequest(String path, RequestListener listener) {
		super(listener);
		mURLString = path;
	}

	@Override
	protected void createConnection() {
		mRequest = new HttpDelete(createURL());
		mRequest.setHeader("Session", NetworkAccess.sharedInstance().getHash());
	}
}
