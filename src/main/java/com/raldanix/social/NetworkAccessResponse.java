/*
 * Receiver set by setResponse; NetworkAccess passes each login outcome to loginResult.
 */
package com.raldanix.social;

public interface NetworkAccessResponse {

	void loginResult(boolean loginResult);
	
	void logoutFinished();
}
