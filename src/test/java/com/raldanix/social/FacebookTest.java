package com.raldanix.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.raldanix.facebook.LoginButton;
import com.raldanix.facebook.SessionEvents;
import com.raldanix.facebook.SessionStore;
import com.raldanix.facebook.Utility;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Facebook sign in and out, sharing a photo, photo to Facebook and NAS, sharing
 * from the gallery; all through the Facebook SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookTest {
	@Rule
	public NasRule nas = new NasRule();
	private File posted;

	@Before
	public void stubFolder() throws Exception {
		posted = Files.createTempDirectory("facebook").toFile();
		System.setProperty("facebook.stub.dir", posted.getPath());
	}

	private static boolean hasPicture(Activity a, int id) {
		return ((ImageView) a.findViewById(id)).getDrawable() != null;
	}

	/** Signs in with the About screen's button. */
	private static AboutDialog signInFromAbout(Host host, MainActivity main) {
		host.menu(main, "About");
		AboutDialog about = host.untilShowing(AboutDialog.class);
		assertEquals("You are not logged in to Facebook", MainScreenTest.text(about, R.id.txt));
		LoginButton button = (LoginButton) about.findViewById(R.id.login);
		assertEquals(R.drawable.login_button, DownloadsTest.image(button));
		button.performClick();
		host.until(() -> MainScreenTest.text(about, R.id.txt).equals("Welcome Stub User!"), 10);
		return about;
	}

	/** The caption dialog: the caption typed and OK pressed. */
	private static void caption(Host host, String caption) {
		host.step();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof YourMindDialog);
		((EditText) dialog.findViewById(R.id.edit_text)).setText(caption);
		dialog.findViewById(R.id.ok).performClick();
		host.step();
	}

	private File postedPhoto(Host host, String caption) {
		host.until(() -> {
			File[] captions = posted.listFiles((d, n) -> n.endsWith(".txt"));
			return captions != null && captions.length == 1;
		}, 20);
		File txt = posted.listFiles((d, n) -> n.endsWith(".txt"))[0];
		try {
			assertEquals(caption, new String(Files.readAllBytes(txt.toPath()), "UTF-8"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return new File(posted, txt.getName().replace(".txt", ".jpg"));
	}

	private static Notification notification(int id) {
		return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** The sign-in and sign-out listeners SessionEvents holds. */
	private static int sessionListeners() throws Exception {
		int n = 0;
		for (String name : new String[] { "mAuthListeners", "mLogoutListeners" }) {
			Field field = SessionEvents.class.getDeclaredField(name);
			field.setAccessible(true);
			n += ((List<?>) field.get(null)).size();
		}
		return n;
	}

	private static String notificationText(int id) {
		// the app's own layout where it set one, else the standard one (none while it is replaced)
		Notification n = notification(id);
		if (n == null)
			return null;
		TextView text = n.contentView == null ? null : (TextView) n.contentView.apply(Host.app(), null).findViewById(R.id.text);
		return text != null ? text.getText().toString() : String.valueOf(shadowOf(n).getContentText());
	}

	/** A picture the gallery app hands back, as a file URI. */
	private static Uri picture() throws Exception {
		File f = new File(Host.app().getCacheDir(), "picked.jpg");
		Files.write(f.toPath(), UploadTest.jpeg());
		return Uri.fromFile(f);
	}

	@Test
	public void signInAndOutKeptAcrossStarts() {
		Host host = new Host();
		MainActivity main = MainScreenTest.loggedIn(host, nas);
		AboutDialog about = signInFromAbout(host, main);
		host.until(() -> hasPicture(about, R.id.user_pic), 10);
		assertEquals(R.drawable.logout_button, DownloadsTest.image((LoginButton) about.findViewById(R.id.login)));
		assertEquals("Stub User", UserDefault.sharedInstance().getString("FbUserName"));

		// a new start: the session and the saved name are kept
		Host again = new Host();
		again.launch();
		MainActivity main2 = again.untilRunning(MainActivity.class);
		again.menu(main2, "About");
		AboutDialog about2 = again.untilShowing(AboutDialog.class);
		assertEquals("Welcome Stub User!", MainScreenTest.text(about2, R.id.txt));
		LoginButton button = (LoginButton) about2.findViewById(R.id.login);
		assertEquals(R.drawable.logout_button, DownloadsTest.image(button));

		button.performClick();
		again.until(() -> MainScreenTest.text(about2, R.id.txt).equals("You are not logged in to Facebook"), 10);
		assertFalse(Utility.mFacebook.isSessionValid());
		assertNull(UserDefault.sharedInstance().getString("FbUserName"));
		assertEquals(R.drawable.login_button, DownloadsTest.image(button));
	}

	@Test
	public void shareAPhotoOnFacebook() throws Exception {
		Host host = new Host();
		MainActivity main = MainScreenTest.loggedIn(host, nas);
		ApplicationsActivity apps = MainScreenTest.tab(host, main, "applications", ApplicationsActivity.class);

		// not signed in: the warning, then the Facebook screen
		shadowOf(apps.getListView()).performItemClick(1);
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("You must log in to Facebook first", String.valueOf(shadowOf(warning).getMessage()));
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FacebookStatusDialog status = host.untilShowing(FacebookStatusDialog.class);
		assertEquals("You are not logged in to Facebook", MainScreenTest.text(status, R.id.fbstatus));
		status.findViewById(R.id.login).performClick();
		host.until(() -> MainScreenTest.text(status, R.id.fbstatus).equals("Welcome Stub User!")
				&& hasPicture(status, R.id.user_pic), 10);
		status.finish();
		host.untilShowing(ApplicationsActivity.class);
		assertEquals(0, sessionListeners());

		// signed in: pick, caption, the service posts it
		shadowOf(apps.getListView()).performItemClick(1);
		host.step();
		assertEquals(Intent.ACTION_PICK, host.external.get(host.external.size() - 1).getAction());
		int id = UserDefault.sharedInstance().getInt("FbNotificationNum");
		host.answer(apps, Activity.RESULT_OK, new Intent().setData(picture()));
		caption(host, "Sunset");
		assertEquals("Uploading", notificationText(id));
		File photo = postedPhoto(host, "Sunset");
		assertTrue(photo.length() > 0);
		host.until(() -> "Uploaded".equals(notificationText(id)), 10);
		View shown = notification(id).contentView.apply(Host.app(), null);
		assertNotNull(((ImageView) shown.findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void captionDialogLoadsTheUserPicture() throws Exception {
		Host host = new Host();
		MainActivity main = MainScreenTest.loggedIn(host, nas);
		signInFromAbout(host, main).finish();
		// as at a start, before the user's picture has come
		Utility.setUserNameAndPic(null, null, null);
		YourMindDialog dialog = new YourMindDialog(main, null);
		dialog.show();
		host.until(() -> ((ImageView) dialog.findViewById(R.id.user_pic)).getDrawable() != null
				&& shadowOf(((ImageView) dialog.findViewById(R.id.user_pic)).getDrawable()).getCreatedFromResId() != R.drawable.facebook, 10);
	}

	@Test
	public void failedUploadAndExpiredSession() throws Exception {
		Host host = new Host();
		MainActivity main = MainScreenTest.loggedIn(host, nas);
		signInFromAbout(host, main).finish();

		// a picked picture that is not an image: the post has no photo and fails
		File notImage = new File(Host.app().getCacheDir(), "notes.jpg");
		Files.write(notImage.toPath(), "not a picture".getBytes());
		ApplicationsActivity apps = MainScreenTest.tab(host, main, "applications", ApplicationsActivity.class);
		shadowOf(apps.getListView()).performItemClick(1);
		host.step();
		int id = UserDefault.sharedInstance().getInt("FbNotificationNum");
		host.answer(apps, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notImage)));
		caption(host, "x");
		host.until(() -> "Upload failed".equals(notificationText(id)), 10);
		assertEquals(0, posted.listFiles((d, n) -> n.endsWith(".jpg")).length);

		// a kept session that has expired counts as signed out
		Facebook expired = new Facebook(MainActivity.APP_ID);
		expired.setAccessToken("old");
		expired.setAccessExpires(System.currentTimeMillis() - 1000);
		SessionStore.save(expired, Host.app());
		Host again = new Host();
		again.launch();
		MainActivity main2 = again.untilRunning(MainActivity.class);
		assertFalse(Utility.mFacebook.isSessionValid());
		ApplicationsActivity apps2 = MainScreenTest.tab(again, main2, "applications", ApplicationsActivity.class);
		shadowOf(apps2.getListView()).performItemClick(1);
		assertEquals("You must log in to Facebook first",
				String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
	}

	@Test
	public void photoToFacebookAndNas() throws Exception {
		File photos = new File(nas.dir, "home/Photos");
		photos.mkdirs();
		Host host = new Host();
		MainActivity main = MainScreenTest.loggedIn(host, nas);
		signInFromAbout(host, main).finish();
		ApplicationsActivity apps = MainScreenTest.tab(host, main, "applications", ApplicationsActivity.class);
		shadowOf(apps.getListView()).performItemClick(2);
		host.step();
		Uri picked = picture();
		host.answer(apps, Activity.RESULT_OK, new Intent().setData(picked));
		caption(host, "Both");
		assertTrue(postedPhoto(host, "Both").length() > 0);
		byte[] original = Files.readAllBytes(new File(picked.getPath()).toPath());
		host.until(() -> photos.list().length == 1 && photos.listFiles()[0].length() == original.length, 20);
		assertArrayEquals(original, Files.readAllBytes(photos.listFiles()[0].toPath()));
	}

	@Test
	public void shareFromTheGallery() throws Exception {
		File trip = MyNasTest.folder(nas.dir, "Trip", 0);
		MyNasTest.photo(trip, "a.jpg", 0);
		Host host = new Host();
		MainActivity main = MainScreenTest.loggedIn(host, nas);
		signInFromAbout(host, main).finish();
		FolderActivity mynas = MainScreenTest.tab(host, main, "mynas", FolderActivity.class);
		MyNasTest.listed(host, mynas);
		MyNasTest.tap(host, mynas, "Trip");
		MyNasTest.listed(host, mynas);
		MyNasTest.tap(host, mynas, "a.jpg");
		GalleryViewActivity gallery = host.untilShowing(GalleryViewActivity.class);
		File cached = new com.raldanix.gallery.FileCache(gallery).getFile(
				"http://" + nas.nas.address() + "/dav/Trip/.webview/a.jpg.jpg?login=" + NasRule.USER + "&download=true");
		host.until(() -> cached.length() > 0, 20);
		host.step();

		int id = UserDefault.sharedInstance().getInt("FbNotificationNum");
		host.menu(gallery, "Share on Facebook");
		caption(host, "From the gallery");
		File photo = postedPhoto(host, "From the gallery");
		assertArrayEquals(Files.readAllBytes(cached.toPath()), Files.readAllBytes(photo.toPath()));
		// the notification's thumbnail is scaled down from the 640 pixels wide picture
		host.until(() -> "Uploaded".equals(notificationText(id)), 10);
		ImageView thumbnail = (ImageView) notification(id).contentView.apply(Host.app(), null).findViewById(R.id.image);
		assertTrue(((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() <= 640 / 16);
	}
}
