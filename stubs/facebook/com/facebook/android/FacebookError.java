/*
 * Stand-in for the Facebook Android SDK (a sign-in service that cannot be had here); see README.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
