/*
 * Checks the main screen after logging in to a test NAS from NasRule: its tabs, its options menu
 * (slideshow delay, the upload location pickers, Logout), the About screen and the folder picker
 * for upload locations. The static helpers loggedIn(), tab() and text() are reused by MyNasTest,
 * which is why they are package-visible. Each test builds a new Host, which clears the app's
 * static state before the launch.
 */
package com.raldanix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.NumberFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen and its menu, About, the upload location picker.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * A fresh NasRule for each test provides the running server, its folder and the login user.
	 */
	@Rule
	public NasRule nas = new NasRule();

	/** Logs in from the launcher and closes the first launch's help screen with a touch. */
	static MainActivity loggedIn(Host host, NasRule nas) {
		host.launch();
		StartAndLoginTest.loginScreen(host, nas.nas.address(), nas.user, NasRule.PASSWORD);
		// untilRunning is used because the help screen opens on top of MainActivity, so
		// MainActivity is not yet the top activity.
		MainActivity main = host.untilRunning(MainActivity.class);
		HelpDialog help = host.untilShowing(HelpDialog.class);
		// A single ACTION_DOWN at (10,10) is enough to close the first launch's help screen.
		help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		host.untilShowing(MainActivity.class);
		return main;
	}

	/** Starts a tab's activity from the intent the app gave the tab, as the host does. */
	static <T extends android.app.Activity> T tab(Host host, MainActivity main, String tag, Class<T> cls) {
		TabHost tabs = main.getTabHost();
		// The tab's content intent is read from its TabHost spec and started through Host, because
		// nothing else starts tab content in this run. Request code -1 means no result is handed
		// back when the tab finishes.
		Intent intent = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		host.start(intent, -1);
		return host.untilShowing(cls);
	}

	@Test
	public void mainScreenTabsMenuAndLogout() {
		Host host = new Host();
		MainActivity main = loggedIn(host, nas);
		// The applications tab is only checked to start and is then finished.
		tab(host, main, "applications", ApplicationsActivity.class).finish();
		FolderActivity mynas = tab(host, main, "mynas", FolderActivity.class);
		assertEquals("/dav/", mynas.getIntent().getStringExtra("path"));
		mynas.finish();
		host.untilShowing(MainActivity.class);

		host.menu(main, "Slideshow setting");
		// Item 3 of the delay list gives 10 s, the same index-to-seconds mapping as
		// slideshowDelayMapping.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		assertEquals(10, UserDefault.sharedInstance().getSlideShowDelay());

		for (String type : new String[] { "Photos", "Videos", "Audios" }) {
			// The menu title is the type, then ": ", then the current path (for example "Photos:
			// /home/"), so the lookup matches on this prefix.
			host.menu(main, type + ": ");
			FolderManageListActivity picker = host.untilShowing(FolderManageListActivity.class);
			assertEquals(type, ((TextView) picker.findViewById(R.id.foldermanagetitle)).getText().toString());
			picker.onBackPressed();
			host.untilShowing(MainActivity.class);
		}

		// a second start of the main screen shows no help
		host.start(new Intent(Host.app(), MainActivity.class), -1);
		// After a short settle no HelpDialog is running, so help appears only on the first start
		// of the main screen.
		host.settle(300);
		assertNull(host.running(HelpDialog.class));

		// The session hash is taken before logout so the server can be polled until it drops that
		// session.
		String session = NetworkAccess.sharedInstance().getHash();
		host.menu(host.untilShowing(MainActivity.class), "Logout");
		host.untilShowing(LoginActivity.class);
		host.until(() -> !nas.nas.hasSession(session), 10);
		// Logout leaves the saved password as an empty string.
		assertEquals("", UserDefault.sharedInstance().getString("Password"));
	}

	@Test
	public void slideshowDelayMapping() {
		// The app is launched before UserDefault is read.
		new Host().launch();
		UserDefault ud = UserDefault.sharedInstance();
		assertEquals(3, ud.getSlideShowDelay());
		// Stored index i reads back as seconds[i]: 0 gives 2 s and 4 gives 20 s, and the default
		// of 3 s is index 1.
		int[] seconds = { 2, 3, 5, 10, 20 };
		for (int i = 0; i < seconds.length; i++) {
			ud.putInt("SlideShowDelay", i, true);
			assertEquals(seconds[i], ud.getSlideShowDelay());
		}
	}

	@Test
	public void aboutShowsTheDeviceAndItsStorage() {
		Host host = new Host();
		MainActivity main = loggedIn(host, nas);
		host.menu(main, "About");
		AboutDialog about = host.untilShowing(AboutDialog.class);
		assertEquals("1.0", text(about, R.id.versionName));
		assertEquals(nas.nas.address(), text(about, R.id.serverName));
		assertEquals(NasRule.USER, text(about, R.id.userName));
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		// Capacity is the NAS folder's total space divided by 1024 three times, with at most two
		// decimals in the default locale; for example 53687091200 bytes shows as "50 GB".
		assertEquals(nf.format(nas.dir.getTotalSpace() / 1024f / 1024f / 1024f) + " GB", text(about, R.id.capacity));
		int percent = ((ProgressBar) about.findViewById(R.id.hddProgressBar)).getProgress();
		// The bar holds a percentage strictly between 0 and 100, and the same number closes the
		// used-space text.
		assertTrue(percent > 0 && percent < 100);
		assertTrue(text(about, R.id.used2).endsWith(" GB (" + percent + "%)"));
		// Host clears the Facebook user fields, so About always starts with no Facebook login.
		assertEquals("You are not logged in to Facebook", text(about, R.id.txt));
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void uploadLocationPickerMakesAndSelectsAFolder() throws Exception {
		new File(nas.dir, "home").mkdir();
		// The picker lists folders only, so the text file must not add a row.
		Files.write(new File(nas.dir, "notes.txt").toPath(), "a file, not listed".getBytes());
		Host host = new Host();
		MainActivity main = loggedIn(host, nas);
		host.menu(main, "Photos: ");
		FolderManageListActivity picker = host.untilShowing(FolderManageListActivity.class);
		host.until(() -> picker.getListAdapter() != null, 10);
		assertEquals(1, picker.getListAdapter().getCount());
		assertEquals("home", ((DirListItem) picker.getListAdapter().getItem(0)).getName());

		// offline, a folder opens empty: the rows of the level left cannot be tapped
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is saved, cleared to simulate being offline, and restored further
		// down, so later steps can reach the NAS again.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(picker.getListView()).performItemClick(0);
		// Offline, the tapped folder opens with no adapter at all; going back restores the
		// previous level with its single row.
		assertNull(picker.getListAdapter());
		picker.onBackPressed();
		assertEquals(1, picker.getListAdapter().getCount());
		shadowOf(cm).setActiveNetworkInfo(online);

		shadowOf(picker.getListView()).performItemClick(0);
		// The back button is labelled with the level above, here the "Photos" root.
		assertEquals("Photos", ((TextView) picker.findViewById(R.id.foldermanageback)).getText().toString());
		// The progress view going hidden marks the end of the folder load.
		host.until(() -> picker.findViewById(R.id.foldermanageprogress).getVisibility() != android.view.View.VISIBLE, 10);

		picker.findViewById(R.id.foldermanagenew).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.inputnameedittext)).setText("New Album");
		// Confirming the name creates the folder on the NAS under home and reloads the listing,
		// which then shows it as the single row.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.until(() -> picker.getListAdapter() != null && picker.getListAdapter().getCount() == 1, 10);
		assertTrue(new File(nas.dir, "home/New Album").isDirectory());

		shadowOf(picker.getListView()).performItemClick(0);
		host.until(() -> picker.findViewById(R.id.foldermanageprogress).getVisibility() != android.view.View.VISIBLE, 10);
		picker.onBackPressed();
		// Entering New Album and going back returns the title to "home".
		assertEquals("home", ((TextView) picker.findViewById(R.id.foldermanagetitle)).getText().toString());
		picker.findViewById(R.id.foldermanageselect).performClick();
		host.untilShowing(MainActivity.class);
		// The stored path keeps the /dav prefix, while the menu title shows the same folder as
		// "/home/".
		assertEquals("/dav/home/", UserDefault.sharedInstance().getString("ImgUploadPath"));
		assertTrue(host.menuTitles(main).contains("Photos: /home/"));
	}
}
