/*
 * Callback that requests invoke on the UI thread, passing themselves so the listener can read
 * isStatusOK and getResult.
 */
package com.raldanix.social.request;

public interface RequestListener {
	void onRequestResponse(BaseRequest req);
}
