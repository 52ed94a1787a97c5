/*
 * Checks the in-app update and review calls, with Play Core's FakeAppUpdateManager in place of the
 * store and the review fake switched on by useFakeReview. Setup clears three review statics first,
 * since they outlive each Main and would carry state between tests. Asynchronous results only
 * arrive when the main looper is idled, so tests call idle between a request and the checks on its
 * effect. Log messages under NativeInterface.LOG_TAG are counted to tell how often the fake review
 * was shown or created.
 */
package com.ralvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.talbemex.taboo.ah.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** In-app update and in-app review, with Play Core's own fakes in place of the Play Store. */
@RunWith(RobolectricTestRunner.class)
public class PlayCoreTest {

	private Main main;

	@Before
	public void startMain() {
		ReflectionHelpers.setStaticField(NativeInterface.class, "reviewInfo", null);
		ReflectionHelpers.setStaticField(NativeInterface.class, "reviewLoading", false);
		ReflectionHelpers.setStaticField(NativeInterface.class, "reviewShowImmediately", false);
		NativeInterface.useFakeReview = true;
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static long logged(String message) {
		// Counts exact matches, so a test can tell whether a message appeared once or was
		// repeated.
		return ShadowLog.getLogsForTag(NativeInterface.LOG_TAG).stream().filter(item -> item.msg.equals(message)).count();
	}

	private FakeAppUpdateManager fakeStoreForUpdates() {
		FakeAppUpdateManager store = new FakeAppUpdateManager(main);
		// Replaces the manager the update calls use, so this must run before startUpdate.
		ReflectionHelpers.setStaticField(NativeInterface.class, "appUpdateManager", store);
		return store;
	}

	@Test
	public void startUpdateStartsTheImmediateFlowWhenOneIsAvailable() {
		FakeAppUpdateManager store = fakeStoreForUpdates();
		store.setUpdateAvailable(2008);
		NativeInterface.startUpdate();
		idle();
		assertTrue(store.isImmediateFlowVisible());
	}

	@Test
	public void startUpdateStartsNothingWithoutAnUpdate() {
		FakeAppUpdateManager store = fakeStoreForUpdates();
		NativeInterface.startUpdate();
		idle();
		assertFalse(store.isImmediateFlowVisible());
		assertEquals(1, logged("No update available."));
	}

	@Test
	public void reviewShowsOnceLoadedThenAtOnce() {
		// Not requiring a loaded review returns true at once but shows nothing until the looper
		// runs the load; the later call with the review already loaded shows it without idling.
		assertTrue(NativeInterface.openNativeInAppReview(false));
		assertEquals(0, logged("Showing fake review."));
		idle();
		assertEquals(1, logged("Showing fake review."));

		assertTrue(NativeInterface.openNativeInAppReview(true));
		assertEquals(2, logged("Showing fake review."));
	}

	@Test
	public void reviewRequiringLoadedRefusesUntilLoadedAndLoadsOnce() {
		// Requiring a loaded review refuses before any load and still refuses while a load is
		// pending.
		assertFalse(NativeInterface.openNativeInAppReview(true));
		assertTrue(NativeInterface.loadNativeInAppReview());
		assertFalse(NativeInterface.openNativeInAppReview(true));
		idle();
		assertEquals(0, logged("Showing fake review."));
		assertTrue(NativeInterface.loadNativeInAppReview());
		// The second load is accepted but the fake manager is created only once, as the single log
		// line shows.
		assertEquals(1, logged("Using fake review manager!"));
		assertTrue(NativeInterface.openNativeInAppReview(true));
		assertEquals(1, logged("Showing fake review."));
	}
}
