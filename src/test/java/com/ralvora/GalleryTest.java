/*
 * Checks that a 4×3 pixel array is saved as a JPEG in the media store, both at the host SDK and at
 * Android 9, and that the game is told the result through log lines under the tag gngcharades.
 * Saves and permission answers go through Threads.awaitStartedBy, so any threads they start have
 * finished before the assertions. assertSaved parses the content URI out of the logged
 * onImageSaved line, reads that row's columns and decodes the stored bytes back to a bitmap. The
 * Android 9 case swaps in Android9MediaStore, which keeps a file path in DATA and writes to it.
 */
package com.ralvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.talbemex.taboo.ah.Main;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Saving the game's pixels to the gallery, with the result sent back to the native game. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Used both as the permissions in a simulated answer and as the permission granted to the app
	 * in the Android 9 case.
	 */
	private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * Twelve ARGB ints for an image 4 wide and 3 high, refilled before each test.
	 */
	private final int[] pixels = new int[4 * 3];
	private Main main;

	@Before
	public void startMain() {
		// The static outlives each Main, so it is cleared to keep an earlier test's bitmap out of
		// this one.
		ReflectionHelpers.setStaticField(NativeInterface.class, "lastBitmapData", null);
		java.util.Arrays.fill(pixels, 0xFF3366CC);
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	/** What the native game was told. */
	private static List<String> game() {
		List<String> told = new ArrayList<>();
		// ShadowLog keeps every message of the test in order, so the list only grows until
		// ShadowLog.clear is called.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("gngcharades")) told.add(item.msg);
		return told;
	}

	private void save() throws InterruptedException {
		Threads.awaitStartedBy(() -> NativeInterface.saveImageToSystemLibrary(pixels, 4, 3, "WordGame", "round1.jpg", 90));
	}

	private void answer(int requestCode, int result) throws InterruptedException {
		Threads.awaitStartedBy(() -> main.onRequestPermissionsResult(requestCode, STORAGE, new int[] { result }));
	}

	/**
	 * Takes column/value pairs, so an odd count would index past the end; exactly one game message
	 * must have been logged.
	 */
	private void assertSaved(String... columnsAndValues) throws Exception {
		assertEquals(1, game().size());
		assertTrue(game().get(0), game().get(0).startsWith("onImageSaved content://"));
		// Drops the 13-character prefix "onImageSaved " and keeps the rest as the URI.
		Uri uri = Uri.parse(game().get(0).substring("onImageSaved ".length()));
		try (Cursor row = main.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			for (int i = 0; i < columnsAndValues.length; i += 2)
				assertEquals(columnsAndValues[i + 1], row.getString(row.getColumnIndexOrThrow(columnsAndValues[i])));
		}
		try (InputStream in = main.getContentResolver().openInputStream(uri)) {
			Bitmap image = BitmapFactory.decodeStream(in);
			assertEquals(4, image.getWidth());
			assertEquals(3, image.getHeight());
		}
	}

	@Test
	public void savesAJpegToPicturesAndTellsTheGame() throws Exception {
		save();
		// IS_PENDING must read 0 once the save is reported, and the file must sit under Pictures/.
		assertSaved(MediaStore.Images.Media.DISPLAY_NAME, "round1.jpg",
				MediaStore.Images.Media.ARTIST, "WordGame",
				MediaStore.Images.Media.RELATIVE_PATH, "Pictures/",
				MediaStore.Images.Media.MIME_TYPE, "image/jpeg",
				MediaStore.Images.Media.IS_PENDING, "0");
	}

	@Test
	public void android9AsksForStorageAndSavesOnlyOnceGranted() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// Forcing SDK 28 sends the save down the Android 9 path; the finally block restores the
		// real value so later tests are unaffected.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		// Registers the fake under the media store authority for this test, so inserts and queries
		// reach it instead of the host's provider.
		Robolectric.setupContentProvider(Android9MediaStore.class, MediaStore.AUTHORITY);
		try {
			save();
			ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
			assertEquals(NativeInterface.PERMISSION_CODE, request.requestCode);
			assertEquals(STORAGE[0], request.requestedPermissions[0]);
			assertEquals(0, game().size());

			// An answer carrying another request code must be ignored, not reported as a failure.
			answer(NativeInterface.PERMISSION_CODE + 1, PackageManager.PERMISSION_DENIED);
			assertEquals(0, game().size());
			answer(NativeInterface.PERMISSION_CODE, PackageManager.PERMISSION_DENIED);
			// A denial for the right code reports one failure and saves nothing.
			assertEquals(List.of("onImageSaveFailed Permission not granted granted=false"), game());

			ShadowLog.clear();
			// The app is given the permission itself as well, not only told it was granted, before
			// the granted answer arrives.
			shadowOf(main.getApplication()).grantPermissions(STORAGE);
			answer(NativeInterface.PERMISSION_CODE, PackageManager.PERMISSION_GRANTED);
			File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			// On Android 9 the name gets the artist as a prefix, and DATA holds the absolute path
			// of that file in the public Pictures directory.
			assertSaved(MediaStore.Images.Media.DISPLAY_NAME, "WordGame-round1.jpg",
					MediaStore.Images.Media.DATA, new File(pictures, "WordGame-round1.jpg").getAbsolutePath());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	/**
	 * The host's media store is Android 10's, which refuses a file path in DATA; this one keeps it,
	 * as Android 9's did, and opens that file.
	 */
	public static class Android9MediaStore extends ContentProvider {
		/**
		 * Rows live in a list, so a row's id is its 1-based position and rows are never removed.
		 */
		private final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The copy keeps the stored row from changing if the caller changes its values
			// afterwards.
			rows.add(new ContentValues(values));
			return ContentUris.withAppendedId(uri, rows.size());
		}

		private ContentValues row(Uri uri) {
			// An id of 3 maps to index 2; an id past the list throws IndexOutOfBoundsException.
			return rows.get((int) ContentUris.parseId(uri) - 1);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The row must already hold an absolute path in DATA; the parent folders are created
			// because Pictures may not exist yet in the test's storage.
			File file = new File(row(uri).getAsString(MediaStore.Images.Media.DATA));
			file.getParentFile().mkdirs();
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			ContentValues row = row(uri);
			// A null projection, as assertSaved sends, returns every stored column.
			MatrixCursor cursor = new MatrixCursor(projection != null ? projection : row.keySet().toArray(new String[0]));
			MatrixCursor.RowBuilder values = cursor.newRow();
			// A column missing from the row comes back as null.
			for (String column : cursor.getColumnNames()) values.add(row.get(column));
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
