package com.raldanix.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raldanix.nas.NasServer;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Find button lists the NAS announced over mDNS once and hands its address back. It needs
 * multicast on loopback and port 80, so test.sh runs it in a network namespace of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class FindNasTest {

	@Test
	public void findListsTheAnnouncedNasAndFillsTheServerField() throws Exception {
		// The server gets a fresh temporary folder and NasRule's user, password and name; start()
		// returns the server, so announce() can follow on it.
		NasServer nas = new NasServer("127.0.0.1", 80, Files.createTempDirectory("nas").toFile(),
				NasRule.USER, NasRule.PASSWORD, NasRule.NAME, "self", "").start();
		nas.announce();
		// The finally block stops the server even when an assertion fails, so port 80 is free for
		// the next test.
		try {
			Host host = new Host();
			host.launch();
			LoginActivity login = host.untilShowing(LoginActivity.class);
			login.findViewById(R.id.find_button).performClick();
			IPFinderActivityFix finder = host.untilShowing(IPFinderActivityFix.class);
			ListView list = (ListView) finder.findViewById(R.id.lv);
			// until() returns as soon as the first row appears; the 3 s settle lets any later
			// answers arrive, so the count of 1 shows the NAS is listed once and not once per
			// answer.
			host.until(() -> list.getCount() > 0, 30);
			host.settle(3000);
			assertEquals(1, list.getCount());
			assertEquals(NasRule.NAME + "(127.0.0.1)",
					((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ListItemText)).getText().toString());

			// Tapping the row finishes the finder with a result; Host.step hands it back to the
			// same LoginActivity instance, so the earlier login reference still shows the filled
			// field.
			shadowOf(list).performItemClick(0);
			host.untilShowing(LoginActivity.class);
			assertEquals("127.0.0.1", ((EditText) login.findViewById(R.id.server_field)).getText().toString());
		} finally {
			nas.stop();
		}
	}

	@Test
	public void rescanListsOnlyWhatAnswersAndLeavingReleasesTheMulticastLock() throws Exception {
		NasServer nas = new NasServer("127.0.0.1", 80, Files.createTempDirectory("nas").toFile(),
				NasRule.USER, NasRule.PASSWORD, NasRule.NAME, "self", "").start();
		nas.announce();
		Host host = new Host();
		host.launch();
		host.untilShowing(LoginActivity.class).findViewById(R.id.find_button).performClick();
		IPFinderActivityFix finder = host.untilShowing(IPFinderActivityFix.class);
		// The WifiManager is taken here so its shadow's lock count can be checked after the finder
		// has gone.
		WifiManager wifi = (WifiManager) finder.getSystemService(Context.WIFI_SERVICE);
		ListView list = (ListView) finder.findViewById(R.id.lv);
		host.until(() -> list.getCount() > 0, 30);
		host.settle(3000);

		// the NAS leaves the network: a rescan no longer lists it
		nas.stop();
		// Rescan runs after the server has stopped, so only a live answer could fill the list
		// again.
		host.menu(finder, "Rescan");
		host.settle(3000);
		assertEquals(0, list.getCount());
		finder.onBackPressed();
		host.untilShowing(LoginActivity.class);
		// The lock count is polled for up to 10 s rather than checked once, because the release
		// can come some host steps after LoginActivity is back on top.
		host.until(() -> shadowOf(wifi).getActiveLockCount() == 0, 10);
	}
}
