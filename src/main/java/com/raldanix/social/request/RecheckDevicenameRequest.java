/*
 * Fetches /nas/get/register through the host that createURL chooses.
 */
package com.raldanix.social.request;

public class RecheckDevicenameRequest extends XMLRequest {

	public RecheckDevicenameRequest(RequestListener listener) {
        super(listener);
        mURLString = "/nas/get/register";
	}
}
