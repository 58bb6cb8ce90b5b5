package com.raldanix.social;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Host part: SystemClock.sleep on a worker thread sleeps for real, as on a device; Robolectric's
 * own only moves its clock, which turns the app's polling loops into busy loops.
 */
@Implements(SystemClock.class)
public class RealSleepSystemClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		// The test itself drives the main looper, so a real sleep there would only stall the test;
		// the paused clock is advanced instead.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the sleeping worker's own loop can see it.
			Thread.currentThread().interrupt();
		}
	}
}
