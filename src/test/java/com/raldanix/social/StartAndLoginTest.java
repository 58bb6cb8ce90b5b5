package com.raldanix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1 to 5: the start, logging in by address and by device name, login errors, the login
 * screen's extras.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

	@Test
	public void startWithoutSavedPasswordShowsLogin() {
		Host host = new Host();
		host.launch();
		LoginActivity login = host.untilShowing(LoginActivity.class);
		assertTrue(host.describe().contains("Recent login"));
		assertEquals("", UserDefault.sharedInstance().getString("Password"));
	}
}
