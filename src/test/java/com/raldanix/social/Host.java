package com.raldanix.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.raldanix.facebook.SessionEvents;
import com.raldanix.facebook.Utility;
import com.raldanix.social.request.BaseRequest;
import com.raldanix.social.request.CheckDeviceRequest;
import com.raldanix.social.request.GenHashResult2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the Android host's part for a run: starts the launcher activity, runs the main looper,
 * starts each activity the app starts, finishes the ones it finishes and hands results back.
 */
public class Host {
	/**
	 * stack and requestCodes are parallel lists: index i of each belongs to the same activity, and
	 * the last entry is the top.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Counts up across all services, so the first start command of a run gets id 1.
	 */
	private int startId = 0;
	/** intents the app started for other apps (viewers, the picker) */
	public final List<Intent> external = new ArrayList<>();

	public Host() {
		// a new process: the app's static flags start cleared (Robolectric keeps the app's
		// classes loaded from one test to the next)
		BaseRequest.setTimeoutKey(false);
		CheckDeviceRequest.CheckDeviceRequestKey = false;
		GenHashResult2.GenHashResult2Key = false;
		GenHashResult2.GenHashResult2LoginKey = false;
		NetworkAccess.setloginFailReason(null);
		try {
			for (String field : new String[] { "userName", "userPicUrl", "userPicBitmap" })
				staticField(Utility.class, field).set(null, null);
			for (String field : new String[] { "mAuthListeners", "mLogoutListeners" })
				((List<?>) staticField(SessionEvents.class, field).get(null)).clear();
			staticField(FolderActivity.class, "updateHandler").set(null, null);
			staticField(LocalFolderActivity.class, "updateHandler").set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// as ActivityThread does for apps that target Honeycomb MR1 or older
		if (app().getApplicationInfo().targetSdkVersion <= 12)
			AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static java.lang.reflect.Field staticField(Class<?> cls, String name) throws NoSuchFieldException {
		java.lang.reflect.Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public Activity launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// -1 marks an activity started without a request, so nothing is handed back when it
		// finishes.
		return start(intent, -1);
	}

	@SuppressWarnings("unchecked")
	public Activity start(Intent intent, int requestCode) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup() runs create, start, post-create, resume and visible, as a real launch would.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			stack.add(c);
			requestCodes.add(requestCode);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the app's service, once, and hands it each intent. */
	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> c = services.get(name);
		try {
			if (c == null) {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, c);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// The service is created on its first intent only; every intent, the first included, then
		// gets a start command.
		c.withIntent(intent).startCommand(0, ++startId);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** One round of the host: the main looper, started and finished activities. */
	public void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// the started intents come newest first: they are taken in the order they were started
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		ShadowActivity.IntentForResult next;
		while (!stack.isEmpty() && (next = shadowOf(stack.get(0).get()).getNextStartedActivityForResult()) != null)
			started.add(0, next);
		for (ShadowActivity.IntentForResult s : started) {
			// Only intents naming a component of this package become activities here; implicit
			// intents and those for other packages go to external.
			if (s.intent.getComponent() != null && s.intent.getComponent().getPackageName().equals(app().getPackageName()))
				start(s.intent, s.requestCode);
			else
				external.add(s.intent);
		}
		Intent service;
		while ((service = shadowOf(app()).getNextStartedService()) != null)
			startService(service);
		// Walks from the top down, so removing an entry does not shift the indices still to visit.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).get();
			if (a.isFinishing()) {
				ActivityController<? extends Activity> c = stack.remove(i);
				int code = requestCodes.remove(i);
				c.pause().stop().destroy();
				// After removal, i == stack.size() means the finished activity was the top. Only
				// then is the one below resumed, and it gets a result only if the finished one was
				// started with a request code of 0 or more.
				if (i > 0 && i == stack.size()) {
					Activity below = stack.get(i - 1).get();
					if (code >= 0)
						shadowOf(below).receiveResult(c.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
					stack.get(i - 1).resume();
				}
			}
		}
	}

	/** Answers the last intent the caller started for another app, as that app would. */
	public void answer(Activity caller, int resultCode, Intent data) {
		// Throws an index error when nothing has been started for another app.
		shadowOf(caller).receiveResult(external.get(external.size() - 1), resultCode, data);
	}

	/** Runs the host until the condition holds; fails after the given seconds. */
	public void until(BooleanSupplier condition, int seconds) {
		// The 1000L keeps the product a long, so large second counts do not overflow int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			step();
			// The condition is checked after each step and before the deadline, so it gets at
			// least one step even with 0 seconds.
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("host: condition not met within " + seconds + " s; showing " + describe());
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the host until the given activity class is on top. */
	public <T extends Activity> T untilShowing(Class<T> cls) {
		until(() -> cls.isInstance(top()), 20);
		return cls.cast(top());
	}

	/** Runs the host until an activity of the class runs, on top or below; returns it. */
	public <T extends Activity> T untilRunning(Class<T> cls) {
		until(() -> running(cls) != null, 20);
		return running(cls);
	}

	public <T extends Activity> T running(Class<T> cls) {
		for (ActivityController<? extends Activity> c : stack)
			if (cls.isInstance(c.get()) && !c.get().isFinishing())
				return cls.cast(c.get());
		return null;
	}

	/** Runs the host for a while, for what must settle without a sign. */
	public void settle(int millis) {
		long end = System.currentTimeMillis() + millis;
		// A zero or negative time runs no step at all.
		while (System.currentTimeMillis() < end) {
			step();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The options menu as the menu key opens it: the item whose title starts with the given text
	 * is selected; an item the activity does not handle starts its intent.
	 */
	public void menu(Activity a, String title) {
		MenuItem item = find(options(a), title);
		if (item == null)
			throw new AssertionError("no menu item " + title + " in " + menuTitles(a));
		if (!a.onOptionsItemSelected(item) && item.getIntent() != null)
			a.startActivity(item.getIntent());
	}

	public List<String> menuTitles(Activity a) {
		List<String> titles = new ArrayList<>();
		titles(options(a), titles);
		return titles;
	}

	private static Menu options(Activity a) {
		// A new menu on each call, prepared after creation, so titles reflect the current state,
		// such as the chosen upload path.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static void titles(Menu menu, List<String> titles) {
		for (int i = 0; i < menu.size(); i++) {
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
			if (menu.getItem(i).hasSubMenu())
				titles(menu.getItem(i).getSubMenu(), titles);
		}
	}

	private static MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Prefix match, first hit in menu order; an item's own title is tried before its
			// submenu.
			if (String.valueOf(item.getTitle()).startsWith(title))
				return item;
			if (item.hasSubMenu() && find(item.getSubMenu(), title) != null)
				return find(item.getSubMenu(), title);
		}
		return null;
	}

	public String describe() {
		Activity a = top();
		if (a == null)
			return "nothing";
		List<String> texts = new ArrayList<>();
		collect(a.getWindow().getDecorView(), texts);
		return a.getClass().getSimpleName() + " " + texts;
	}

	private static void collect(View v, List<String> texts) {
		// A hidden view's children are skipped with it.
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}
}
