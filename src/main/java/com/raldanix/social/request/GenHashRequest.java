/*
 * Requests /nas/gen/hash through the host chosen by createURL and installs a redirect handler on
 * the client. On a 302 the handler records the host part of the redirect target as the server in
 * NetworkAccess, then follows the redirect.
 */
package com.raldanix.social.request;

import com.raldanix.social.NetworkAccess;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

public class GenHashRequest extends XMLRequest {
	public GenHashRequest(RequestListener listener) {
		super(listener);
		mURLString = "/nas/gen/hash";
		mClient.setRedirectHandler(new DefaultRedirectHandler()
				{
					public URI getLocationURI(HttpResponse response, HttpContext context)
							throws ProtocolException {
						URI ret = super.getLocationURI(response, context);
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
							String[] array = ret.toString().split("/");
							NetworkAccess.sharedInstance().setServer(array[2]);
						}
						return ret;
					}
				});
	}
}
