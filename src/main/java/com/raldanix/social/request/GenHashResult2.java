/*
 * Builds a gen/hash request with a full URL, choosing the LAN IP, then UPnP, then
 * serverName.protocal as the host. The constructor sets both static flags, so the next createURL
 * uses this URL as given and the next startRealRequest applies the shorter login timeouts.
 */
package com.raldanix.social.request;

import com.raldanix.social.NetworkAccess;

public class GenHashResult2 extends XMLRequest {
	NetworkAccess na = NetworkAccess.sharedInstance();
	public static boolean GenHashResult2Key = false;
	public static boolean GenHashResult2LoginKey = false;

	public GenHashResult2(RequestListener listener, String serverName,
			String protocal) {
		super(listener);
		// Both flags are set before the URL is built, whichever host branch is taken.
		GenHashResult2Key = true;
		GenHashResult2LoginKey = true;
		if (na.getUselanIPKey())
			mURLString = "http://" + na.getLanIP() + "/nas/gen/hash";
		else if (na.getUseUpnpKey() && !na.getUselanIPKey())
			mURLString = "http://" + na.getUpnp() + "/nas/gen/hash";
		else
			mURLString = "http://" + serverName + "." + protocal + "/nas/gen/hash";
	}
}
