package com.raldanix.social;

import java.io.UnsupportedEncodingException;

public class InputStreamUtils {
	/**
	 * One char per byte (ISO-8859-1), so the same bytes always give the same string.
	 */
	public static String byteTOString(byte[] bytes) throws UnsupportedEncodingException {
		return new String(bytes, "ISO-8859-1");
	}
}
