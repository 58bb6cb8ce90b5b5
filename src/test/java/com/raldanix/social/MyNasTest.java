/*
 * Browses the My NAS tab against files placed in the NasRule folder: the listing order, entering
 * and leaving folders, the grid view, reloading, paging with Load more, timeouts, the photo
 * gallery and the intents sent for audio and video files. photo(), file() and folder() create
 * entries with chosen modification times. myNas() logs in and opens the tab. listed() waits for a
 * load to end and returns the adapter without its header and footer. tap() clicks a row by name.
 */
package com.raldanix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Browsing My NAS, the gallery, audio and video rows.
 */
@RunWith(RobolectricTestRunner.class)
public class MyNasTest {
	/**
	 * A fresh NasRule for each test supplies the server, its folder and the login user.
	 */
	@Rule
	public NasRule nas = new NasRule();

	/**
	 * Writes a real 640x480 JPEG with a filled square, so a thumbnail can be decoded from it. The
	 * modification time is set last, because that is the date the server reports.
	 */
	static File photo(File dir, String name, long modified) throws Exception {
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().fillRect(100, 100, 200, 200);
		File f = new File(dir, name);
		ImageIO.write(img, "jpg", f);
		f.setLastModified(modified);
		return f;
	}

	static File file(File dir, String name, long modified) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), ("content of " + name).getBytes());
		f.setLastModified(modified);
		return f;
	}

	/**
	 * The time is set after mkdirs; writing a file into the folder later changes it again.
	 */
	static File folder(File dir, String name, long modified) {
		File f = new File(dir, name);
		f.mkdirs();
		f.setLastModified(modified);
		return f;
	}

	/** Logs in and opens the My NAS tab; returns it once the listing is shown. */
	static FolderActivity myNas(Host host, NasRule nas) {
		MainActivity main = MainScreenTest.loggedIn(host, nas);
		FolderActivity mynas = MainScreenTest.tab(host, main, "mynas", FolderActivity.class);
		listed(host, mynas);
		return mynas;
	}

	static ListAdapter listed(Host host, FolderActivity a) {
		// One extra step after the progress view hides lets the list pick up its new adapter
		// before it is read.
		host.until(() -> a.findViewById(R.id.folderlistprogress).getVisibility() != View.VISIBLE, 20);
		host.step();
		ListAdapter adapter = (ListAdapter) shown(a).getAdapter();
		// The view wraps its adapter in a HeaderViewListAdapter when it has a footer such as Load
		// more, so the wrapped adapter is returned and counts exclude the footer.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	static AdapterView<?> shown(FolderActivity a) {
		return a.getType() == AbstractFolderActivity.TYPE_LIST ? (ListView) a.findViewById(R.id.folderlistview)
				: (GridView) a.findViewById(R.id.foldergridview);
	}

	static String name(ListAdapter adapter, int i) {
		return ((DirListItem) adapter.getItem(i)).getName();
	}

	static int position(ListAdapter adapter, String name) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof DirListItem && name(adapter, i).equals(name))
				return i;
		throw new AssertionError(name + " not listed");
	}

	static void tap(Host host, FolderActivity a, String name) {
		// The view's own, possibly wrapped, adapter is searched here, so the position matches what
		// the view counts when the click is performed.
		ListAdapter adapter = (ListAdapter) shown(a).getAdapter();
		shadowOf((android.widget.AbsListView) shown(a)).performItemClick(position(adapter, name));
		host.step();
	}

	@Test
	public void browseMyNas() throws Exception {
		long now = System.currentTimeMillis();
		folder(nas.dir, "Old", now - 300_000_000L);
		photo(nas.dir, "beach.jpg", now - 100_000_000L);
		File sub = folder(nas.dir, "Trip", now - 200_000_000L);
		file(sub, "plan.txt", now);
		// Writing plan.txt changed the folder's modification time, so it is set back to keep Trip
		// between the other two entries.
		sub.setLastModified(now - 200_000_000L);
		Host host = new Host();
		FolderActivity mynas = myNas(host, nas);
		ListAdapter root = listed(host, mynas);
		assertEquals(3, root.getCount());
		// Newest first: beach.jpg (now - 1e8 ms), then Trip (now - 2e8 ms), then Old (now - 3e8
		// ms).
		assertEquals("beach.jpg", name(root, 0));
		assertEquals("Trip", name(root, 1));
		assertEquals("Old", name(root, 2));
		// Thumbnails load after the listing, so this is polled.
		host.until(() -> ((DirListItem) root.getItem(0)).getThumbnail() != null, 20);

		tap(host, mynas, "Trip");
		ListAdapter trip = listed(host, mynas);
		// A subfolder listing starts with a ".." row that leads up one level.
		assertEquals("..", name(trip, 0));
		assertEquals("plan.txt", name(trip, 1));
		assertEquals("Trip", MainScreenTest.text(mynas, R.id.folderlisttitle));
		tap(host, mynas, "..");
		// Going up by ".." and going up by back both return the root adapter seen before.
		assertEquals(root, listed(host, mynas));
		tap(host, mynas, "Trip");
		listed(host, mynas);
		mynas.onBackPressed();
		assertEquals(root, listed(host, mynas));

		// options: grid, then reload
		mynas.findViewById(R.id.button).performClick();
		// Item 1 of the options dialog opens the view-type choice, where index TYPE_GRID picks the
		// grid; item 0, used below, reloads.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(AbstractFolderActivity.TYPE_GRID);
		ListAdapter grid = listed(host, mynas);
		assertEquals(View.VISIBLE, mynas.findViewById(R.id.foldergridview).getVisibility());
		assertEquals(3, grid.getCount());
		new File(nas.dir, "Old").delete();
		mynas.findViewById(R.id.button).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// The reload reflects the deletion of Old on the server: 3 rows become 2.
		assertEquals(2, listed(host, mynas).getCount());

		// back twice at the top: logs out and leaves
		String session = NetworkAccess.sharedInstance().getHash();
		// The first back press at the top only shows a toast; the second finishes the tab and logs
		// out, which the server's session check confirms.
		mynas.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		mynas.onBackPressed();
		assertTrue(mynas.isFinishing());
		host.until(() -> !nas.nas.hasSession(session), 10);
	}

	@Test
	public void loadMoreAddsTheRest() throws Exception {
		// There are 55 files with distinct times of 1e6 ms times (i + 1), so their order is fixed.
		for (int i = 0; i < 55; i++)
			file(nas.dir, "file" + i + ".txt", 1_000_000L * (i + 1));
		Host host = new Host();
		FolderActivity mynas = myNas(host, nas);
		ListView list = (ListView) mynas.findViewById(R.id.folderlistview);
		// The first page holds 50 rows, with a single footer that carries the Load more button.
		assertEquals(50, listed(host, mynas).getCount());
		assertEquals(1, list.getFooterViewsCount());
		list.findViewById(R.id.bt_load).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ListAdapter all = listed(host, mynas);
		assertEquals(55, all.getCount());
		// Each of the 55 names is looked up, so a missing or replaced file fails the test.
		for (int i = 0; i < 55; i++)
			position(all, "file" + i + ".txt");
	}

	@Test
	public void loadMoreAfterComingBackFromABigFolder() throws Exception {
		// Big holds Sub and 55 files (56 entries); Sub holds 55 files of its own.
		File big = folder(nas.dir, "Big", 0);
		File sub = folder(big, "Sub", 0);
		for (int i = 0; i < 55; i++) {
			file(big, "b" + i + ".txt", 1_000_000L * (i + 1));
			file(sub, "s" + i + ".txt", 1_000_000L * (i + 1));
		}
		Host host = new Host();
		FolderActivity mynas = myNas(host, nas);
		tap(host, mynas, "Big");
		// 50 entries of Big plus the ".." row make 51.
		assertEquals(51, listed(host, mynas).getCount());
		tap(host, mynas, "Sub");
		listed(host, mynas);
		mynas.onBackPressed();
		mynas.findViewById(R.id.bt_load).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After visiting Sub and coming back, Load more completes Big's own listing: 56 entries
		// plus ".." make 57.
		assertEquals(57, listed(host, mynas).getCount());
	}

	@Test
	public void noAnswerShowsTheTimeOutMessage() throws Exception {
		Host host = new Host();
		FolderActivity mynas = myNas(host, nas);
		// With the server stopped, a refresh gets no answer and ends with the timeout toast.
		nas.nas.stop();
		mynas.findViewById(R.id.folderlistrefresh).performClick();
		listed(host, mynas);
		assertEquals("Connection timed out", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void galleryShowsTheFolderPictures() throws Exception {
		File trip = folder(nas.dir, "Trip", 0);
		// a.jpg is the newest, so the folder order is a, b, c and b.jpg is photo 2 of 3.
		photo(trip, "a.jpg", 3_000_000L);
		photo(trip, "b.jpg", 2_000_000L);
		photo(trip, "c.jpg", 1_000_000L);
		Host host = new Host();
		UserDefault.sharedInstance();
		FolderActivity mynas = myNas(host, nas);
		tap(host, mynas, "Trip");
		listed(host, mynas);
		tap(host, mynas, "b.jpg");
		GalleryViewActivity gallery = host.untilShowing(GalleryViewActivity.class);
		TextView number = (TextView) gallery.findViewById(R.id.photonumber);
		assertEquals("Trip(2/3)", number.getText().toString());
		gallery.findViewById(R.id.nextbutton).performClick();
		host.step();
		// Next wraps from 3/3 to 1/3, and previous wraps from 1/3 back to 3/3.
		assertEquals("Trip(3/3)", number.getText().toString());
		gallery.findViewById(R.id.nextbutton).performClick();
		host.step();
		assertEquals("Trip(1/3)", number.getText().toString());
		gallery.findViewById(R.id.previousbutton).performClick();
		host.step();
		assertEquals("Trip(3/3)", number.getText().toString());

		// the slideshow steps at the set delay (index 0: 2 seconds)
		UserDefault.sharedInstance().putInt("SlideShowDelay", 0, true);
		// With index 0 (2 s), nothing changes at 1.9 s, and by 2.1 s the show has wrapped from 3/3
		// to 1/3; the second toggle stops it.
		gallery.findViewById(R.id.togglebutton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals("Trip(3/3)", number.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("Trip(1/3)", number.getText().toString());
		gallery.findViewById(R.id.togglebutton).performClick();

		// the pictures come from the folder's .webview copies
		com.raldanix.gallery.FileCache cache = new com.raldanix.gallery.FileCache(gallery);
		// The gallery fetches a.jpg from the folder's .webview copy, named a.jpg.jpg, with login
		// and download parameters; the test polls the FileCache entry for that URL until it is
		// non-empty.
		String url = "http://" + nas.nas.address() + "/dav/Trip/.webview/a.jpg.jpg?login=" + NasRule.USER + "&download=true";
		host.until(() -> cache.getFile(url).length() > 0, 20);

		// a double tap hides the controls, another shows them
		View g = gallery.findViewById(R.id.gallery1);
		// The second double tap starts at 5000 ms, far from the first, so its presses are not read
		// as a continuation of the first pair.
		doubleTap(gallery, g, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, gallery.findViewById(R.id.nextbutton).getVisibility());
		doubleTap(gallery, g, 5000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.nextbutton).getVisibility());
	}

	private static void doubleTap(GalleryViewActivity gallery, View g, long t) {
		// Two press-and-release pairs, each press 50 ms long, with the second press 150 ms after
		// the first.
		gallery.onTouch(g, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		gallery.onTouch(g, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		gallery.onTouch(g, MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 50, 50, 0));
		gallery.onTouch(g, MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 50, 50, 0));
	}

	@Test
	public void audioAndVideoRowsSendViewIntents() throws Exception {
		file(nas.dir, "my song.mp3", 2_000_000L);
		file(nas.dir, "clip.mp4", 1_000_000L);
		Host host = new Host();
		FolderActivity mynas = myNas(host, nas);
		tap(host, mynas, "my song.mp3");
		// Before any viewer resolves, tapping shows "Application not found" and no intent reaches
		// Host.external.
		assertEquals("Application not found", ShadowToast.getTextOfLatestToast());
		assertTrue(host.external.isEmpty());

		String base = "http://" + nas.nas.address() + "/dav/";
		// The space in the file name is sent encoded as %20, and the login parameter carries the
		// user.
		android.net.Uri audio = android.net.Uri.parse(base + "my%20song.mp3?login=admin");
		DownloadsTest.resolves(audio, "audio/*");
		DownloadsTest.resolves(android.net.Uri.parse(base + "clip.mp4?login=admin"), "video/*");
		tap(host, mynas, "my song.mp3");
		tap(host, mynas, "clip.mp4");
		assertEquals(2, host.external.size());
		assertEquals(audio, host.external.get(0).getData());
		assertEquals("video/*", host.external.get(1).getType());
		assertNotNull(host.external.get(1).getData().getQueryParameter("login"));
		assertFalse(host.external.get(1).getData().toString().contains(" "));
	}
}
