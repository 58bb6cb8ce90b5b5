package com.raldanix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1 to 5: the start, logging in by address and by device name, login errors, the login
 * screen's extras.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {
	@Rule
	public NasRule nas = new NasRule();

	static MainActivity login(Host host, String server, String user, String password) {
		LoginActivity login = host.untilShowing(LoginActivity.class);
		((EditText) login.findViewById(R.id.server_field)).setText(server);
		((EditText) login.findViewById(R.id.user_field)).setText(user);
		((EditText) login.findViewById(R.id.password_field)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		return host.untilRunning(MainActivity.class);
	}

	@Test
	public void startWithoutSavedPasswordShowsLogin() {
		Host host = new Host();
		host.launch();
		host.untilShowing(LoginActivity.class);
		assertTrue(host.describe().contains("Recent login"));
		assertEquals("", UserDefault.sharedInstance().getString("Password"));
	}

	@Test
	public void loginByAddress() {
		Host host = new Host();
		host.launch();
		login(host, nas.nas.address(), NasRule.USER, NasRule.PASSWORD);
		UserDefault ud = UserDefault.sharedInstance();
		assertEquals(NasRule.PASSWORD, ud.getString("Password"));
		assertEquals(nas.nas.address(), new LoginRecord(ud.getString("Login0")).getServer());
	}
}
