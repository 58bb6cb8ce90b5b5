/*
 * Exercises the upload queue end to end. A file written into UploadManager's directory is sent, by
 * its extension, to the server's home/Photos, home/Videos or home/Music, and leaves the directory
 * once sent. Progress is kept in UserDefault under "UploadProgress" as name,offset records;
 * recorded() parses them so the tests can pause, resume and check deletion. The worker thread
 * posts progress to the main looper, so oneByOne runs that looper one task at a time to stop an
 * upload midway instead of letting a host step finish it. Each test logs in through MainScreenTest
 * before using the shared UploadManager.
 */
package com.raldanix.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Uploading a photo to the NAS, and the upload manager.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	/**
	 * Files under nas.dir start out empty in every test, so each test creates the home folders its
	 * uploads go into.
	 */
	@Rule
	public NasRule nas = new NasRule();

	/** A JPEG of noise, far larger than one upload chunk. */
	static byte[] jpeg() throws Exception {
		// Random pixels from a fixed seed give the same image every run and compress badly, which
		// keeps the JPEG well above the 24,576 bytes the first test checks.
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(1);
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 300; y++)
				img.setRGB(x, y, r.nextInt());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** Registers a picture the way the gallery app would serve it, as a content URI. */
	static Uri picked(byte[] bytes) {
		Uri uri = Uri.parse("content://media/external/images/media/" + bytes.length);
		shadowOf(Host.app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
		return uri;
	}

	/** Three megabytes of noise, far more than the first chunks a pause leaves. */
	private static byte[] noise(int seed) {
		// Noise from a fixed seed; tests keep the array to compare the finished remote file
		// against it.
		byte[] bytes = new byte[3_000_000];
		new Random(seed).nextBytes(bytes);
		return bytes;
	}

	/** Opens the upload manager from the Applications tab. */
	private static UploadListActivity uploadManager(Host host, MainActivity main) {
		ApplicationsActivity apps = MainScreenTest.tab(host, main, "applications", ApplicationsActivity.class);
		shadowOf(apps.getListView()).performItemClick(3);
		return host.untilShowing(UploadListActivity.class);
	}

	static File queued(String name, byte[] bytes) throws Exception {
		File f = new File(UploadManager.sharedInstance().getUploadManagerDir(), name);
		Files.write(f.toPath(), bytes);
		return f;
	}

	static long recorded(String name) {
		// Records are separated by ';' and each holds name,offset. Matching on the name plus a
		// comma keeps "song.3gp" from taking "song.3gpp,120000". A result of -1 means no record,
		// as after a deleted or finished upload.
		for (String record : UserDefault.sharedInstance().getString("UploadProgress").split(";"))
			if (record.startsWith(name + ","))
				return Long.parseLong(record.split(",")[1]);
		return -1;
	}

	@Test
	public void uploadAPickedPhotoToTheNas() throws Exception {
		File photos = new File(nas.dir, "home/Photos");
		photos.mkdirs();
		Host host = new Host();
		MainActivity main = MainScreenTest.loggedIn(host, nas);
		ApplicationsActivity apps = MainScreenTest.tab(host, main, "applications", ApplicationsActivity.class);
		assertEquals("Upload photo", apps.getString(((ApplicationsListItem) apps.getListAdapter().getItem(0)).getTextId()));
		shadowOf(apps.getListView()).performItemClick(0);
		host.step();
		assertEquals(Intent.ACTION_PICK, host.external.get(0).getAction());

		byte[] bytes = jpeg();
		assertTrue(bytes.length > 8192 * 3);
		host.answer(apps, Activity.RESULT_OK, new Intent().setData(picked(bytes)));
		// Done means exactly one file in Photos at full length and an empty queue directory.
		host.until(() -> photos.list().length == 1 && photos.listFiles()[0].length() == bytes.length
				&& new File(UploadManager.sharedInstance().getUploadManagerDir()).list().length == 0, 20);
		String name = photos.list()[0];
		assertTrue(name.endsWith(".jpg"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(photos, name).toPath()));

		apps.finish();
		FolderActivity mynas = MainScreenTest.tab(host, main, "mynas", FolderActivity.class);
		MyNasTest.listed(host, mynas);
		MyNasTest.tap(host, mynas, "home");
		MyNasTest.listed(host, mynas);
		MyNasTest.tap(host, mynas, "Photos");
		MyNasTest.position(MyNasTest.listed(host, mynas), name);
	}

	private static View row(Host host, ListView list, String name) {
		// Up to 100 steps; each lets the looper lay out rows, and only the rows currently on
		// screen are searched.
		for (int tries = 0; tries < 100; tries++) {
			host.step();
			for (int i = 0; i < list.getChildCount(); i++)
				if (((TextView) list.getChildAt(i).findViewById(R.id.UploadListItemText)).getText().toString().equals(name))
					return list.getChildAt(i);
		}
		throw new AssertionError("no row " + name);
	}

	private static int position(ListView list, String name) {
		// Searches the adapter rather than the views, so -1 means the file has left the list,
		// which tests wait for to know an upload finished.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((UploadListItem) list.getAdapter().getItem(i)).getName().equals(name))
				return i;
		return -1;
	}

	/** The named file's row button, bound by the list's adapter at the file's position. */
	private static ImageButton button(ListView list, String name) {
		return (ImageButton) list.getAdapter().getView(position(list, name), null, list).findViewById(R.id.UploadListItemButton);
	}

	/**
	 * The worker sends chunks faster than the main looper takes in their progress, and a host
	 * step runs the looper until it is idle, which could take in the last chunk and end the upload.
	 * So the looper runs here one message at a time until the condition holds.
	 */
	private static void oneByOne(BooleanSupplier condition) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met within 20 s", System.currentTimeMillis() < end);
			// An idle looper means the worker has posted nothing new yet, so sleep 5 ms instead of
			// spinning.
			if (main.isIdle())
				Thread.sleep(5);
			else
				main.runOneTask();
		}
	}

	private static void pauseMidway(ListView list, String name, File remote) throws InterruptedException {
		// Waits until over 50,000 bytes are both on the server and recorded, then pauses; no
		// current upload and a record below the full 3,000,000 bytes show it stopped partway.
		oneByOne(() -> remote.length() > 50_000 && recorded(name) > 50_000);
		button(list, name).performClick();
		assertEquals(null, UploadManager.sharedInstance().getCurrentUpload());
		assertTrue(recorded(name) < 3_000_000);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void uploadManagerPausesResumesDeletesAndSaves() throws Exception {
		File videos = new File(nas.dir, "home/Videos");
		videos.mkdirs();
		new File(nas.dir, "home/Photos").mkdirs();
		byte[] big = noise(2);
		Host host = new Host();
		MainActivity main = MainScreenTest.loggedIn(host, nas);
		// Both names share one byte array, so both go to Videos and either remote file can be
		// compared with it.
		queued("clip.3gp", big);
		queued("movie.3gp", big);
		UploadListActivity manager = uploadManager(host, main);
		ListView list = manager.getListView();
		assertEquals(2, list.getAdapter().getCount());

		// start, pause midway, delete: the partial remote file, the local copy and its record go
		((ImageButton) row(host, list, "clip.3gp").findViewById(R.id.UploadListItemButton)).performClick();
		assertEquals("clip.3gp", UploadManager.sharedInstance().getCurrentUpload());
		pauseMidway(list, "clip.3gp", new File(videos, "clip.3gp"));
		// the row shows the progress: the bar reads the worker's moving offset just after the record
		int shown = ((ProgressBar) row(host, list, "clip.3gp").findViewById(R.id.UploadListItemBar)).getProgress();
		assertTrue(shown > 0 && shown >= UploadManager.sharedInstance().getProgress("clip.3gp"));
		// Clicking the row opens a dialog whose positive button deletes the file; the wait then
		// runs the looper until the local copy is gone.
		shadowOf(list).performItemClick(position(list, "clip.3gp"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		oneByOne(() -> !new File(UploadManager.sharedInstance().getUploadManagerDir(), "clip.3gp").exists());
		// the queue goes on with the next file at once: pause it, then resume from the kept offset
		assertEquals("movie.3gp", UploadManager.sharedInstance().getCurrentUpload());
		File movie = new File(videos, "movie.3gp");
		pauseMidway(list, "movie.3gp", movie);
		// Deleting also removes the partial remote clip and its progress record, checked here once
		// the second upload is paused.
		host.until(() -> !new File(videos, "clip.3gp").exists(), 10);
		assertEquals(-1, recorded("clip.3gp"));

		// Resuming from the kept offset: the record must change and then be either gone, meaning
		// finished, or past the kept value. The full remote file must equal the original bytes, so
		// nothing was sent twice or skipped.
		long kept = recorded("movie.3gp");
		button(list, "movie.3gp").performClick();
		host.until(() -> recorded("movie.3gp") != kept, 10);
		assertTrue(recorded("movie.3gp") == -1 || recorded("movie.3gp") > kept);
		host.until(() -> position(list, "movie.3gp") == -1, 30);
		assertArrayEquals(big, Files.readAllBytes(movie.toPath()));

		// a JPEG can be saved to the gallery instead
		manager.finish();
		ApplicationsActivity apps = host.untilShowing(ApplicationsActivity.class);
		// A JPEG queued while the manager is closed shows up when it is reopened; its thumbnail is
		// awaited before the click.
		queued("photo.jpg", jpeg());
		shadowOf(apps.getListView()).performItemClick(3);
		UploadListActivity again = host.untilShowing(UploadListActivity.class);
		ListView list2 = again.getListView();
		host.until(() -> ((UploadListItem) list2.getAdapter().getItem(0)).getThumbnail() != null, 10);
		shadowOf(list2).performItemClick(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The neutral button saves to the gallery: the row and the local file go, and one insert
		// into MediaStore images is recorded.
		host.step();
		assertEquals(0, list2.getAdapter().getCount());
		assertFalse(new File(UploadManager.sharedInstance().getUploadManagerDir(), "photo.jpg").exists());
		// The empty check turns a missing insert into an assertion failure instead of an exception
		// from get(0).
		assertNotNull(shadowOf(Host.app().getContentResolver()).getInsertStatements().isEmpty() ? null
				: shadowOf(Host.app().getContentResolver()).getInsertStatements().get(0));
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(Host.app().getContentResolver()).getInsertStatements().get(0).getUri());
	}

	@Test
	public void aNameThatBeginsAnotherOneStartsFromItsOwnOffset() throws Exception {
		File music = new File(nas.dir, "home/Music");
		music.mkdirs();
		File videos = new File(nas.dir, "home/Videos");
		videos.mkdirs();
		byte[] video = noise(4);
		Host host = new Host();
		MainActivity main = MainScreenTest.loggedIn(host, nas);
		queued("song.3gpp", noise(3));
		queued("song.3gp", video);
		ListView list = uploadManager(host, main).getListView();
		((ImageButton) row(host, list, "song.3gpp").findViewById(R.id.UploadListItemButton)).performClick();
		pauseMidway(list, "song.3gpp", new File(music, "song.3gpp"));
		button(list, "song.3gp").performClick();
		host.until(() -> position(list, "song.3gp") == -1, 30);
		assertArrayEquals(video, Files.readAllBytes(new File(videos, "song.3gp").toPath()));
	}

	@Test
	public void eachFileGoesToItsTypesFolderOneAfterAnother() throws Exception {
		new File(nas.dir, "home/Photos").mkdirs();
		new File(nas.dir, "home/Videos").mkdirs();
		new File(nas.dir, "home/Music").mkdirs();
		Host host = new Host();
		MainActivity main = MainScreenTest.loggedIn(host, nas);
		// the upload manager, opened while nothing is queued, stays open meanwhile
		uploadManager(host, main);
		queued("a.jpg", jpeg());
		queued("b.3gp", new byte[20_000]);
		queued("c.3gpp", new byte[30_000]);
		// run() starts the queue directly; the three files go one after another, each by its
		// extension into Photos, Videos and Music.
		UploadManager.sharedInstance().run();
		host.until(() -> new File(UploadManager.sharedInstance().getUploadManagerDir()).list().length == 0, 20);
		assertTrue(new File(nas.dir, "home/Photos/a.jpg").isFile());
		assertEquals(20_000, new File(nas.dir, "home/Videos/b.3gp").length());
		assertEquals(30_000, new File(nas.dir, "home/Music/c.3gpp").length());

		// a file of any other type is dropped, not sent
		File other = queued("d.txt", new byte[10]);
		// With a .txt queued, a run and a short settle leave the file deleted locally and no
		// upload current.
		UploadManager.sharedInstance().run();
		host.settle(300);
		assertFalse(other.exists());
		assertEquals(null, UploadManager.sharedInstance().getCurrentUpload());
	}
}
