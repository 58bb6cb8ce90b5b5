/*
 * Stand-in for the Facebook Android SDK (a sign-in service that cannot be had here); see README.
 */
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
