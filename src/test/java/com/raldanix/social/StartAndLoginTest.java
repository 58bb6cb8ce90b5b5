/*
 * Drives the app under Robolectric through Host, from launch to the login screen or the main
 * screen, against NasRule servers started for each test. App and test share state through the
 * "AppPref" preferences, through NetworkAccess's shared instance, and through the latest toast and
 * dialog. Tests write "Password" and "Login0" onwards before host.launch() so the start sees them.
 * The helpers fill the login form and click login: login waits for MainActivity, and loginFails
 * waits for a toast.
 */
package com.raldanix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, logging in by address and by device name, login errors, the login
 * screen's extras.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {
	/**
	 * Each rule starts its own server over its own folder before every test, so all three exist in
	 * every test even where only the first is used.
	 */
	@Rule
	public NasRule nas = new NasRule();
	/** a device whose LAN address does not answer: reached at its UPnP address */
	@Rule
	public NasRule upnpNas = new NasRule("127.0.0.1:1", "self");
	/** a device with no LAN address whose UPnP address does not answer */
	@Rule
	public NasRule offlineNas = new NasRule("", "127.0.0.1:1");

	/** Fills the login screen and logs in; returns the screen once the login has answered. */
	static LoginActivity loginScreen(Host host, String server, String user, String password) {
		LoginActivity login = host.untilShowing(LoginActivity.class);
		((EditText) login.findViewById(R.id.server_field)).setText(server);
		((EditText) login.findViewById(R.id.user_field)).setText(user);
		((EditText) login.findViewById(R.id.password_field)).setText(password);
		// Clearing the latest toast before the click means any toast read afterwards belongs to
		// this attempt, and loginFails waits on exactly that.
		ShadowToast.reset();
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	/**
	 * Logs in with the rule's own user and password, then waits for MainActivity to be running and
	 * returns it.
	 */
	static MainActivity login(Host host, String server) {
		loginScreen(host, server, NasRule.USER, NasRule.PASSWORD);
		return host.untilRunning(MainActivity.class);
	}

	private static SharedPreferences prefs() {
		return Host.app().getSharedPreferences("AppPref", Context.MODE_PRIVATE);
	}

	private String loginFails(Host host, String server, String password) {
		loginScreen(host, server, NasRule.USER, password);
		host.until(() -> ShadowToast.getTextOfLatestToast() != null, 20);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void startWithoutSavedPasswordShowsLogin() {
		Host host = new Host();
		host.launch();
		host.untilShowing(LoginActivity.class);
		assertTrue(host.describe().contains("Recent login"));
	}

	@Test
	public void startWithSavedPasswordLogsInAndRenewsTheDate() {
		// Date(0) is the epoch, so a login now yields a newer record; renewed.compareTo(old) being
		// negative shows LoginRecord orders newer before older.
		Date old = new Date(0);
		prefs().edit().putString("Password", NasRule.PASSWORD)
				.putString("Login0", new LoginRecord(nas.nas.address(), NasRule.USER, old).getSaveString()).commit();
		Host host = new Host();
		host.launch();
		host.untilRunning(MainActivity.class);
		LoginRecord renewed = new LoginRecord(prefs().getString("Login0", ""));
		assertEquals(nas.nas.address(), renewed.getServer());
		assertTrue(renewed.compareTo(new LoginRecord(nas.nas.address(), NasRule.USER, old)) < 0);
	}

	@Test
	public void startBranches() {
		// a saved password that the NAS refuses: the login screen
		prefs().edit().putString("Password", "wrong")
				.putString("Login0", new LoginRecord(nas.nas.address(), NasRule.USER, new Date()).getSaveString()).commit();
		Host host = new Host();
		host.launch();
		host.untilShowing(LoginActivity.class);

		// no network: the main screen without a login
		prefs().edit().putString("Password", NasRule.PASSWORD).commit();
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the start skips the login: this second launch reaches
		// MainActivity, and NetworkAccess holds no hash.
		shadowOf(cm).setActiveNetworkInfo(null);
		host = new Host();
		host.launch();
		host.untilRunning(MainActivity.class);
		assertEquals(null, NetworkAccess.sharedInstance().getHash());
	}

	@Test
	public void backOnTheSplashCancelsAndForgetsThePassword() {
		prefs().edit().putString("Password", NasRule.PASSWORD)
				.putString("Login0", new LoginRecord(nas.nas.address(), NasRule.USER, new Date()).getSaveString()).commit();
		Host host = new Host();
		// Back is pressed on the launched activity at once, before waiting for the saved-password
		// login.
		host.launch().onBackPressed();
		host.untilShowing(LoginActivity.class);
		// Settling lets a late login answer arrive, so the checks show it had no effect: the
		// password is set to "", not removed, and MainActivity never runs.
		host.settle(500);
		assertEquals("", prefs().getString("Password", null));
		assertEquals(null, host.running(MainActivity.class));
	}

	@Test
	public void loginByAddressKeepsTheLoginAndPassword() {
		Host host = new Host();
		host.launch();
		// an emptied Proxy name setting leaves the address as it is
		setProxy(host, host.untilShowing(LoginActivity.class), "");
		login(host, nas.nas.address());
		assertEquals(NasRule.PASSWORD, prefs().getString("Password", null));
		assertEquals(nas.nas.address(), new LoginRecord(prefs().getString("Login0", "")).getServer());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress message counts steps out of five, so any count from 0 to 5 is accepted; the
		// dialog must be closed once MainActivity runs.
		assertTrue(String.valueOf(shadowOf(progress).getMessage()).matches("Please wait\\.\\.\\.[0-5]/5"));
		assertFalse(progress.isShowing());
	}

	@Test
	public void recentLoginsKeepFiveNewestFirst() {
		SharedPreferences.Editor e = prefs().edit();
		for (int i = 0; i < 5; i++)
			e.putString("Login" + i, new LoginRecord("10.0.0." + i, "u", new Date(3600_000L * (5 - i))).getSaveString());
		e.commit();
		Host host = new Host();
		host.launch();
		login(host, nas.nas.address());
		assertEquals(nas.nas.address(), new LoginRecord(prefs().getString("Login0", "")).getServer());
		assertEquals("10.0.0.0", new LoginRecord(prefs().getString("Login1", "")).getServer());
		assertEquals("10.0.0.3", new LoginRecord(prefs().getString("Login4", "")).getServer());
	}

	@Test
	public void loginByDeviceNameThroughTheProxy() {
		Host host = new Host();
		host.launch();
		LoginActivity login = host.untilShowing(LoginActivity.class);
		// With the proxy pointing at the plain server, the device name resolves to that server's
		// address, and the app marks the LAN address as the one in use.
		setProxy(host, login, nas.nas.address());
		login(host, NasRule.NAME);
		assertEquals(nas.nas.address(), NetworkAccess.sharedInstance().getLanIP());
		assertTrue(NetworkAccess.sharedInstance().getUselanIPKey());
	}

	@Test
	public void loginByDeviceNameFallsBackToUpnp() {
		Host host = new Host();
		host.launch();
		LoginActivity login = host.untilShowing(LoginActivity.class);
		setProxy(host, login, upnpNas.nas.address());
		login(host, NasRule.NAME);
		NetworkAccess na = NetworkAccess.sharedInstance();
		// The UPnP flag being set and the LAN flag cleared show which route was taken, and the
		// hash must be a live session on upnpNas itself.
		assertTrue(na.getUseUpnpKey());
		assertFalse(na.getUselanIPKey());
		assertTrue(upnpNas.nas.hasSession(na.getHash()));
	}

	/**
	 * Relies on the menu item opening an AlertDialog whose custom view holds the EditText as its
	 * first child; the step lets the confirmation take effect before the next action.
	 */
	private static void setProxy(Host host, LoginActivity login, String proxy) {
		host.menu(login, "Proxy name");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText et = (EditText) ((FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		et.setText(proxy);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
	}

	@Test
	public void loginErrorsShowTheirMessages() {
		Host host = new Host();
		host.launch();
		// Order matters: the wrong password is tried by address first, and only then is the proxy
		// set, so that a name lookup can report an unknown device.
		assertEquals("Wrong username or password", loginFails(host, nas.nas.address(), "wrong"));
		setProxy(host, host.untilShowing(LoginActivity.class), nas.nas.address());
		assertEquals("Device does not exist", loginFails(host, "othernas", NasRule.PASSWORD));
		// An address that does not answer gives the generic message, unlike the device name looked
		// up through offlineNas below.
		assertEquals("Login failed", loginFails(host, "127.0.0.1:1", NasRule.PASSWORD));
		setProxy(host, host.untilShowing(LoginActivity.class), offlineNas.nas.address());
		assertEquals("Device offline", loginFails(host, NasRule.NAME, NasRule.PASSWORD));
	}

	@Test
	public void loginScreenExtras() {
		prefs().edit().putString("Login0", new LoginRecord("10.0.0.1:80", "bob", new Date()).getSaveString()).commit();
		Host host = new Host();
		host.launch();
		LoginActivity login = host.untilShowing(LoginActivity.class);
		((EditText) login.findViewById(R.id.server_field)).setText("");
		ListView recent = login.getListView();
		host.step();
		assertEquals("bob@10.0.0.1:80", recent.getAdapter().getItem(0).toString());
		shadowOf(recent).performItemClick(0);
		assertEquals("10.0.0.1:80", ((EditText) login.findViewById(R.id.server_field)).getText().toString());
		assertEquals("bob", ((EditText) login.findViewById(R.id.user_field)).getText().toString());

		EditText password = (EditText) login.findViewById(R.id.password_field);
		((CheckBox) login.findViewById(R.id.checkBox_password)).setChecked(true);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
		((CheckBox) login.findViewById(R.id.checkBox_password)).setChecked(false);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

		host.menu(login, "Version");
		assertEquals("Version : 1.0", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));

		// Clean brings up a new LoginActivity; its list view exists but has no adapter, so no
		// recent logins are shown.
		host.menu(login, "Clean");
		host.step();
		LoginActivity again = host.untilShowing(LoginActivity.class);
		assertTrue(again != login);
		assertNotNull(again.getListView());
		assertEquals(null, again.getListAdapter());
	}
}
