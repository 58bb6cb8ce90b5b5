package com.raldanix.social;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app as the Android host would and prints what it shows. Run it with
 * mvn -q test -Dtest=StartApp (not part of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Host host = new Host();
		host.launch();
		// The settle time comes from the system property settle, or 3000 if it is unset or not a
		// number.
		host.settle(Integer.getInteger("settle", 3000));
		System.out.println("Showing: " + host.describe());
		// getTextOfLatestToast gives null when no toast was shown.
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
	}
}
