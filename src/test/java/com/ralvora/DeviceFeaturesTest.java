/*
 * Drives the game's device calls on NativeInterface against a Main built by Robolectric and checks
 * what reaches Android: the share intents the activity starts, the hardware id read from secure
 * settings, and the keep-screen-on window flag. The activity is never passed to these static
 * calls, yet their effects appear on it. Each share is read back through sharedThroughChooser,
 * which removes the intent it reads, so each share call needs exactly one read, in the same order.
 */
package com.ralvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import com.talbemex.taboo.ah.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Share text, share image, unique hardware id and keep screen on, called as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFeaturesTest {

	/**
	 * JUnit makes a new test instance for each test, so each test gets a freshly created, started
	 * and resumed Main.
	 */
	private final Main main = Robolectric.buildActivity(Main.class).setup().get();

	private Intent sharedThroughChooser() {
		// Takes the oldest activity start not yet read and removes it, so a later call sees the
		// next share.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share to:", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the real ACTION_SEND intent, which is returned so the caller can check
		// its type and extras.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	public void shareTextOpensTheChooserWithTextAndTitle() {
		NativeInterface.shareText("guess this", "My word");
		Intent send = sharedThroughChooser();
		assertEquals("text/*", send.getType());
		assertEquals("guess this", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("My word", send.getStringExtra(Intent.EXTRA_TITLE));

		// An empty title must leave the title extra out entirely, while a null title only has to
		// read back as null, so the two cases are asserted differently.
		NativeInterface.shareText("no title", "");
		assertFalse(sharedThroughChooser().hasExtra(Intent.EXTRA_TITLE));
		NativeInterface.shareText("no title", null);
		assertNull(sharedThroughChooser().getStringExtra(Intent.EXTRA_TITLE));
	}

	@Test
	public void shareImageOpensTheChooserWithTheImageStream() {
		NativeInterface.shareImage("content://media/external/images/media/7");
		Intent send = sharedThroughChooser();
		assertEquals("image/*", send.getType());
		assertEquals(Uri.parse("content://media/external/images/media/7"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
		// The read grant lets whichever app is picked open a content URI it does not own.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void hardwareIdIsAndroidIdElseTheDevice() {
		Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", NativeInterface.getUniqueHardwareId());
		// An empty ANDROID_ID counts as missing, so the id falls back to Build.DEVICE.
		Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "");
		assertEquals(Build.DEVICE, NativeInterface.getUniqueHardwareId());
	}

	@Test
	public void wakeLockKeepsTheScreenOnUntilDisabled() {
		NativeInterface.enableWakeLock();
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		NativeInterface.disableWakeLock();
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
