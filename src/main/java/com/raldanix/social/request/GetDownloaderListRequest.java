/*
 * Sends a plain GET for a fixed query path; the raw body stream comes back through the base
 * getResult.
 */
package com.raldanix.social.request;

public class GetDownloaderListRequest extends BaseRequest {
	public GetDownloaderListRequest(RequestListener listener) {
		super(listener);
		mURLString = "/submit?q=vd+";
	}
}
