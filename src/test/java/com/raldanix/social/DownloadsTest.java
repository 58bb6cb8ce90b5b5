package com.raldanix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Downloads from My NAS, and My download.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	@Rule
	public NasRule nas = new NasRule();
	@Rule
	public NasRule spacedUser = new NasRule("self", "", "nas user");

	static View row(Host host, AbstractFolderActivity a, String name) {
		ListView list = (ListView) a.findViewById(R.id.folderlistview);
		for (int tries = 0; tries < 100; tries++) {
			host.step();
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.ImageListItemText);
				if (tv != null && tv.getText().toString().equals(name))
					return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	static ImageButton button(Host host, AbstractFolderActivity a, String name) {
		return (ImageButton) row(host, a, name).findViewById(R.id.ImageListItemButton);
	}

	static int image(ImageButton b) {
		return shadowOf(b.getDrawable()).getCreatedFromResId();
	}

	static void resolves(Uri data, String type) {
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "org.example.viewer";
		viewer.activityInfo.name = "Viewer";
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW).setDataAndType(data, type), viewer);
	}

	private static File local(String path) {
		return new File(DownloadManager.sharedInstance().getDownloadRoot() + path);
	}

	@Test
	public void downloadOpenAndDeleteADocument() throws Exception {
		byte[] content = new byte[300_000];
		Arrays.fill(content, (byte) 'x');
		Files.write(new File(nas.dir, "my report+1.pdf").toPath(), content);
		Host host = new Host();
		FolderActivity mynas = MyNasTest.myNas(host, nas);
		MyNasTest.tap(host, mynas, "my report+1.pdf");
		assertEquals("Download first", ShadowToast.getTextOfLatestToast());

		ImageButton button = button(host, mynas, "my report+1.pdf");
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(R.drawable.download_new, image(button));
		button.performClick();
		File copy = local("/dav/my report+1.pdf");
		host.until(() -> copy.length() == content.length
				&& !DownloadManager.sharedInstance().isInDownloadList("/dav/my report+1.pdf"), 20);
		host.until(() -> image(button(host, mynas, "my report+1.pdf")) == R.drawable.remove, 10);

		resolves(Uri.fromFile(copy), "application/pdf");
		MyNasTest.tap(host, mynas, "my report+1.pdf");
		assertEquals(Uri.fromFile(copy), host.external.get(0).getData());

		button(host, mynas, "my report+1.pdf").performClick();
		assertFalse(copy.exists());
		host.until(() -> image(button(host, mynas, "my report+1.pdf")) == R.drawable.download_new, 10);
	}

	@Test
	public void aUserNameWithASpaceGetsThumbnailsAndDownloads() throws Exception {
		File beach = MyNasTest.photo(spacedUser.dir, "beach.jpg", 0);
		Host host = new Host();
		FolderActivity mynas = MyNasTest.myNas(host, spacedUser);
		DirListItem item = (DirListItem) MyNasTest.listed(host, mynas).getItem(0);
		host.until(() -> item.getThumbnail() != null, 20);
		button(host, mynas, "beach.jpg").performClick();
		host.until(() -> local("/dav/beach.jpg").length() == beach.length(), 20);
	}

	@Test
	public void aRefreshDueWhileAFolderLoadsWaitsForIt() throws Exception {
		Files.write(new File(nas.dir, "big.mp4").toPath(), new byte[8_000_000]);
		MyNasTest.folder(nas.dir, "Trip", 0);
		Host host = new Host();
		FolderActivity mynas = MyNasTest.myNas(host, nas);
		button(host, mynas, "big.mp4").performClick();
		// the downloading row asks for a refresh in 2 s; it falls due while Trip is being read
		host.step();
		ListView list = (ListView) mynas.findViewById(R.id.folderlistview);
		shadowOf(list).performItemClick(MyNasTest.position(list.getAdapter(), "Trip"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("..", MyNasTest.name(MyNasTest.listed(host, mynas), 0));
		assertEquals("Trip", MainScreenTest.text(mynas, R.id.folderlisttitle));
	}

	@Test
	public void cancelledDownloadLeavesNoPartialFile() throws Exception {
		Files.write(new File(nas.dir, "big.mp4").toPath(), new byte[8_000_000]);
		Host host = new Host();
		FolderActivity mynas = MyNasTest.myNas(host, nas);
		ImageButton button = button(host, mynas, "big.mp4");
		button.performClick();
		assertEquals(R.drawable.cancel, image(button));
		button.performClick();
		host.settle(1000);
		assertFalse(local("/dav/big.mp4").exists());
		assertFalse(DownloadManager.sharedInstance().isInDownloadList("/dav/big.mp4"));
		assertEquals(R.drawable.download_new, image(button(host, mynas, "big.mp4")));
	}

	/** The download queue a previous run left when it stopped, as DownloadManager saves it. */
	private static void leftInTheQueue(String path) throws Exception {
		HashSet<String> queue = new HashSet<String>();
		queue.add(path);
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
				new File(Host.app().getFilesDir(), "DownloadList.dat")));
		out.writeObject(queue);
		out.close();
	}

	@Test
	public void queuedDownloadGoesOnAfterTheNextLogin() throws Exception {
		Files.write(new File(nas.dir, "notes.txt").toPath(), "left in the queue".getBytes());
		leftInTheQueue("/dav/notes.txt");

		Host host = new Host();
		host.launch();
		StartAndLoginTest.login(host, nas.nas.address());
		host.until(() -> local("/dav/notes.txt").length() == 17, 20);
		host.until(() -> !DownloadManager.sharedInstance().isInDownloadList("/dav/notes.txt"), 10);
	}

	@Test
	public void myDownloadBrowsesTheLocalCopies() throws Exception {
		// a download still under way when the app stopped
		leftInTheQueue("/dav/My%20Trip/b.jpg");
		Host host = new Host();
		host.launch();
		LoginActivity login = host.untilShowing(LoginActivity.class);
		File trip = local("/dav/My Trip");
		trip.mkdirs();
		MyNasTest.photo(trip, "a.jpg", 0);
		File partial = new File(trip, "b.jpg");
		Files.write(partial.toPath(), new byte[10]);
		Files.write(local("/dav/song.mp3").toPath(), new byte[10]);
		Files.write(local("/dav/doc+1.txt").toPath(), new byte[10]);
		shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		login.findViewById(R.id.mydownload_button).performClick();
		LocalFolderActivity local = host.untilShowing(LocalFolderActivity.class);
		assertEquals("My download", MainScreenTest.text(local, R.id.folderlisttitle));
		ListView list = (ListView) local.findViewById(R.id.folderlistview);
		assertEquals(3, list.getAdapter().getCount());

		shadowOf(list).performItemClick(position(list, "My Trip"));
		assertEquals("..", ((DirListItem) list.getAdapter().getItem(0)).getName());
		// the partial file is no copy: it goes
		assertEquals(-1, position(list, "b.jpg"));
		assertFalse(partial.exists());
		shadowOf(list).performItemClick(position(list, "a.jpg"));
		GalleryViewActivity gallery = host.untilShowing(GalleryViewActivity.class);
		assertEquals("My Trip(1/1)", MainScreenTest.text(gallery, R.id.photonumber));
		com.raldanix.gallery.FileCache cache = new com.raldanix.gallery.FileCache(gallery);
		host.until(() -> cache.getFile(local("/dav/My Trip/a.jpg").getPath()).length() == local("/dav/My Trip/a.jpg").length(), 10);
		gallery.finish();
		host.untilShowing(LocalFolderActivity.class);
		local.onBackPressed();

		resolves(Uri.parse("file://" + local("/dav/song.mp3").getPath()), "audio/*");
		shadowOf(list).performItemClick(position(list, "song.mp3"));
		shadowOf(list).performItemClick(position(list, "doc+1.txt"));
		host.step();
		assertEquals("audio/*", host.external.get(0).getType());
		assertEquals(Uri.fromFile(local("/dav/doc+1.txt")), host.external.get(1).getData());

		button(host, local, "doc+1.txt").performClick();
		assertFalse(local("/dav/doc+1.txt").exists());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(-1, position(list, "doc+1.txt"));
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((DirListItem) list.getAdapter().getItem(i)).getName().equals(name))
				return i;
		return -1;
	}
}
