/*
 * Ends the session by sending the current NetworkAccess hash as a query parameter to the logout
 * path.
 */
package com.raldanix.social.request;

import com.raldanix.social.NetworkAccess;

public class LogoutRequest extends XMLRequest {
	
	public LogoutRequest(RequestListener listener) {
        super(listener);
        mURLString = "/nas/logout?hash="+NetworkAccess.sharedInstance().getHash();
	}
	
}
