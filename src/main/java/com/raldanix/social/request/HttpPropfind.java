/*
 * Request type for WebDAV PROPFIND that can carry an XML body; ReadDirRequest uses it.
 */
package com.raldanix.social.request;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpPropfind extends HttpEntityEnclosingRequestBase {
	public String getMethod() {
		return "PROPFIND";
	}
}
