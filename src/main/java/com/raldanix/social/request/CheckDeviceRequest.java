/*
 * Builds a check_device call with a full URL on the proxy host stored in UserDefault, and raises
 * the static flag that makes BaseRequest.createURL use that URL as given, once.
 */
package com.raldanix.social.request;

import com.raldanix.social.UserDefault;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CheckDeviceRequest extends XMLRequest {
	public static boolean CheckDeviceRequestKey = false;

	public CheckDeviceRequest(RequestListener listener, String device_name) {
		super(listener);

		String deviceNameEncode = "";
		try {
			// Spaces become %20 instead of +, so "My Phone" is sent as "My%20Phone"; if encoding
			// fails, the name is sent empty.
			deviceNameEncode = URLEncoder.encode(device_name, "UTF-8")
					.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		mURLString = "http://"
				+ UserDefault.sharedInstance().getString(UserDefault.KEY_PROXY)
				+ "/gui/check_device?device_name=" + deviceNameEncode
				+ "&cache=false";

		CheckDeviceRequestKey = true;

	}
}
