/*
 * Checks the store update check by routing every https request for play.google.com to StorePage on
 * the loopback address, then reading NativeInterface.updateVersion. The URL handler factory can be
 * set only once per JVM, so it is installed once for the class, and any other https host fails
 * with an IOException. Each check puts the version the store should report for the app id into the
 * shared map, clears updateVersion and waits for the threads the check starts.
 */
package com.ralvora;

import static org.junit.Assert.assertEquals;

import com.talbemex.taboo.ah.BuildConfig;
import com.talbemex.taboo.ah.Main;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import store.StorePage;

/** The update check, reading the store's page from the stand-in the store's address is routed to. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	/**
	 * Synchronized because the server's thread reads it while the test thread changes it.
	 */
	private static final Map<String, String> storeVersions = Collections.synchronizedMap(new HashMap<>());
	private static StorePage store;

	@BeforeClass
	public static void routeTheStoreHere() throws IOException {
		store = new StorePage(storeVersions);
		// Returning null for other protocols leaves their default handlers in place.
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				if (!"play.google.com".equals(url.getHost())) throw new IOException("No network here: " + url);
				// Keeps the path and query, so /store/apps/details?id=... reaches the local server
				// over plain http.
				return new URL("http", "127.0.0.1", store.port(), url.getFile()).openConnection();
			}
		});
	}

	@AfterClass
	public static void stopTheStore() {
		store.close();
	}

	private final Main main = Robolectric.buildActivity(Main.class).setup().get();

	private String checkWhileTheStoreHas(String version) throws InterruptedException {
		storeVersions.clear();
		storeVersions.put(BuildConfig.APPLICATION_ID, version);
		// Cleared first so a result left by the previous check can't pass for this one.
		NativeInterface.updateVersion = "";
		Threads.awaitStartedBy(NativeInterface::checkForUpdates);
		return NativeInterface.updateVersion;
	}

	@Test
	public void aHigherStoreVersionIsTheUpdate() throws InterruptedException {
		assertEquals("2.0.1", checkWhileTheStoreHas("2.0.1"));
		assertEquals("2.1", checkWhileTheStoreHas("2.1"));
	}

	@Test
	public void noUpdateFromTheSameALowerOrNoVersion() throws InterruptedException {
		// The assertion message names the failing version; a null version serves a page without a
		// version element.
		for (String version : Arrays.asList("2.0.0", "1.9.9", "1.10.0", "Varies with device", null))
			assertEquals(version, "", checkWhileTheStoreHas(version));
		// An empty map makes the server answer 404, which must also leave no update.
		storeVersions.clear();
		Threads.awaitStartedBy(NativeInterface::checkForUpdates);
		assertEquals("", NativeInterface.updateVersion);
	}
}
