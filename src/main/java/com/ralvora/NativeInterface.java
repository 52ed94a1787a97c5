package com.ralvora;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.april.IActivityEvents;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.Task;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

/** Helper class for optional native features. */
public class NativeInterface {

	public static final String LOG_TAG = "ralvora";
	private static int[] lastBitmapData = null;
	private static int lastWidth = 0;
	private static int lastHeight = 0;
	private static String lastAppName = "";
	private static String lastFilename = "";
	private static int lastQuality = 95;
	/**
	 * Distinct codes let the activity result and permission handlers tell these requests apart.
	 */
	public static final int PERMISSION_CODE = 57652;
	public static final int UPDATE_REQUEST_CODE = 57656;
	/**
	 * Digits and dots with optional surrounding whitespace; the Play Store value is trimmed only
	 * after it passes this test.
	 */
	public static final String versionRegex = "\\s*[\\.0-9]*\\s*";
	public static final String rootWeb = "https://play.google.com/store/apps/details?id=";
	public static final String htmlTagsVersion = "itemprop=\"softwareVersion\"> ";
	public static final String htmlTagsWrapped = "  </div> </div>";
	/**
	 * Stays empty until checkForUpdates finds a higher store version. It is written from that
	 * background thread.
	 */
	public static String updateVersion = "";

	private static AppUpdateManager appUpdateManager;
	private static ReviewManager reviewManager;
	private static ReviewInfo reviewInfo;
	private static boolean reviewLoading = false;
	private static boolean reviewShowImmediately = false;
	public static boolean useFakeReview = false;
	
	public static void init() {
		init(com.april.NativeInterface.aprilActivity);
	}

	public static void init(IActivityEvents activityEvents) {

		// Listen to onCreate() to initialize appUpdateManager.
		activityEvents.registerOnCreate(savedStatus -> {
			appUpdateManager = AppUpdateManagerFactory.create(com.april.NativeInterface.aprilActivity);
			return null;
		});

		// Listen to onRequestPermissionsResult() to get user's answer to our permission request.
		activityEvents.registerOnRequestPermissionsResult((requestCode, permissions, grantResults) -> {
			// Returns true for this code even when no image is pending.
			if(requestCode != PERMISSION_CODE) return false; // Not the right request code.

			// A non-null array means saveImageToSystemLibrary is still waiting on this permission
			// answer; the worker clears it when done, so a repeat answer saves nothing.
			if(lastBitmapData != null) {
				if(_checkPermissions()) // Save image in new thread.
					new Thread(NativeInterface::_saveLastImageToSystemLibrary).start();
				else onImageSaveFailed("Permission not granted", false);
			}

			return true;
		});
	}

	// ========== Text-to-Speech ==========
	private static TextToSpeech textToSpeech;
	private static boolean textToSpeechInitialized = false;
	private static int textToSpeechId = 0;
	
	public static void initTextToSpeech() {
		initTextToSpeech(com.april.NativeInterface.aprilActivity);
	}

	public static void initTextToSpeech(IActivityEvents activityEvents) {

		// Initialize Text-to-Speech on creation.
		activityEvents.registerOnCreate(savedStatus -> {
			Log.i(LOG_TAG, "Initializing Text-to-Speech.");
			textToSpeech = new TextToSpeech(com.april.NativeInterface.activity.getApplicationContext(), status -> {
				if(status != TextToSpeech.ERROR) {
					Log.i(LOG_TAG, "Initialized Text-to-Speech properly.");
					// Every speech helper checks this flag, so they return false until this
					// callback succeeds.
					textToSpeechInitialized = true;
					// The rate can only be set once the engine reports ready, so it is set here
					// rather than after construction.
					textToSpeech.setSpeechRate(.8f); // Set properties after initialization.
				} else {
					Log.w(LOG_TAG, "Failed to initialize Text-to-Speech!");
				}
			});
			return null;
		});

		// Stop and shutdown on destruction.
		activityEvents.registerOnDestroy(() -> {
			// Releases the engine's resources when the activity is destroyed.
			textToSpeech.stop();
			textToSpeech.shutdown();
			textToSpeech = null;
			textToSpeechInitialized = false;
			return null;
		});
	}
	// ========== End Text-to-Speech ==========

	// ========== Gallery Image Save ==========

	/** @return True if permissions are granted. */
	protected static boolean _checkPermissions() {
		// Below Android 6 permissions are granted at install. From Android 10 the MediaStore
		// insert needs no storage permission, so only versions 6 to 9 are checked at runtime.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || // No permissions needed before 6.0.
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || // Android 10+ doesn't need permissions.
				ContextCompat.checkSelfPermission(com.april.NativeInterface.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/** If permission is not granted, request it. @return True if permission is currently granted. */
	protected static boolean _ensurePermissions() {

		// First, check if permission is already granted.
		if(_checkPermissions()) return true;

		// Request permission if needed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			ActivityCompat.requestPermissions(
					com.april.NativeInterface.activity,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					PERMISSION_CODE);

		// Not granted yet; the result depends on the user's choice.
		return false;

	}

	public static String getUniqueHardwareId() {
		String hwId = "";
		// Each fallback is tried only while the value is still empty. The last resort is a fixed
		// string, the same on every such device.
		try { hwId = Settings.Secure.getString(com.april.NativeInterface.activity.getContentResolver(), Settings.Secure.ANDROID_ID); } catch(Throwable t) {}
		if(hwId.equals("")) {
			try { hwId = Build.DEVICE; } catch(Throwable t) {}
		}
		if(hwId.equals("")) {
			try { hwId = Build.MODEL; } catch(Throwable t) {}
		}
		if(hwId.equals("")) {
			try { hwId = Build.PRODUCT; } catch(Throwable t) {}
		}
		if(hwId.equals("")) hwId = "android_unique_hardware_id";
		return hwId;
	}

	/** Opens Android's Share Sheet to allow the user to send text to other apps.
	 * @param text The text that will be shared.
	 * @param title An optional title for the text, set to null or an empty string to skip. */
	public static void shareText(String text, String title) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if(title != null && !title.equals(""))
			intent.putExtra(Intent.EXTRA_TITLE, title);
		intent.setType("text/*");
		com.april.NativeInterface.activity.startActivity(Intent.createChooser(intent, "Share to:"));
	}

	/** Opens Android's Share Sheet to allow the user to send images to other apps.
	 * @param imageUri Full URI to photo in gallery. */
	public static void shareImage(String imageUri) {

		// Create Share Sheet content.
		Uri bmpUri = Uri.parse(imageUri);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType("image/*");

		// Open Share Sheet.
		com.april.NativeInterface.activity.startActivity(Intent.createChooser(intent, "Share to:"));
	}

	/**
	 * Always returns true. The outcome arrives later through onImageSaved or onImageSaveFailed;
	 * without permission, the save resumes from the permission handler registered in init.
	 */
	public static synchronized boolean saveImageToSystemLibrary(int[] imageData, int imageWidth, int imageHeight, String appName, String filename, int quality) {

		// Store data.
		NativeInterface.lastBitmapData = imageData;
		NativeInterface.lastWidth = imageWidth;
		NativeInterface.lastHeight = imageHeight;
		NativeInterface.lastAppName = appName;
		NativeInterface.lastFilename = filename;
		NativeInterface.lastQuality = quality;

		// Ensure we have permission to write to storage.
		if(_ensurePermissions()) {

			// Save image in new thread if we have permission.
			new Thread(NativeInterface::_saveLastImageToSystemLibrary).start();

		}

		// We will await a callback function to see if the image was saved successfully.
		return true;
	}

	/** Saves last image data to the system image library. */
	private static synchronized void _saveLastImageToSystemLibrary() {
		try {

			// Convert int[] back to bitmap.
			Bitmap bitmap = Bitmap.createBitmap(lastBitmapData, lastWidth, lastHeight, Bitmap.Config.ARGB_8888);

			// Get resolver.
			ContentResolver resolver = com.april.NativeInterface.activity.getApplicationContext().getContentResolver();

			// Determine where to save image, must be different depending on Android version.
			final String combinedName = lastAppName + "-" + lastFilename; // Also, prepend app name.
			Uri imageCollection;
			File location;
			// Up to Android 9 the file is addressed by an absolute path in DATA. Later versions
			// use RELATIVE_PATH in the media collection instead.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
				location = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				location = new File(location.getAbsolutePath(), combinedName);
				imageCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else {
				imageCollection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
				// Relative on purpose: RELATIVE_PATH below becomes "Pictures/".
				location = new File(Environment.DIRECTORY_PICTURES);
			}

			// Save timestamp.
			final long timestamp = System.currentTimeMillis();

			// Create image data.
			ContentValues imageData = new ContentValues();
			imageData.put(MediaStore.Images.Media.TITLE, combinedName);
			imageData.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			imageData.put(MediaStore.Images.Media.DATE_ADDED, timestamp);
			imageData.put(MediaStore.Images.Media.DATE_MODIFIED, timestamp);
			imageData.put(MediaStore.Images.Media.WIDTH, bitmap.getWidth());
			imageData.put(MediaStore.Images.Media.HEIGHT, bitmap.getHeight());

			// Image data is specific to Android version.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				imageData.put(MediaStore.Images.Media.DISPLAY_NAME, lastFilename);
				imageData.put(MediaStore.Images.Media.RELATIVE_PATH, location + File.separator);
				imageData.put(MediaStore.Images.Media.ARTIST, lastAppName); // Add app name to 'author' field in metadata.
				// Keeps the entry hidden from other apps until the JPEG is fully written; cleared
				// after compress succeeds.
				imageData.put(MediaStore.Images.Media.IS_PENDING, 1);
			} else {
				imageData.put(MediaStore.Images.Media.DISPLAY_NAME, combinedName);
				imageData.put(MediaStore.Images.Media.DATA, location.getAbsolutePath());
			}

			// Open the data stream to write the file.
			Uri imageUri = resolver.insert(imageCollection, imageData);
			OutputStream outputStream = resolver.openOutputStream(imageUri, "w");

			// Write the image. Will return false if it fails.
			boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, lastQuality, outputStream);
			outputStream.close();

			// Signify we're done writing.
			if(success) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Cleared so the update changes only IS_PENDING and leaves the other columns
					// as inserted.
					imageData.clear();
					imageData.put(MediaStore.Images.Media.IS_PENDING, 0);
					resolver.update(imageUri, imageData, null, null);
				}

				// Callback with resulting URI.
				onImageSaved(imageUri.toString());
			} else {

				// Or fail.
				onImageSaveFailed("Could not save: " + imageUri.toString(), _checkPermissions());

			}

		} catch(Exception e) {

			// Callback with thrown error.
			onImageSaveFailed(e.getLocalizedMessage(), _checkPermissions());

		}

		// Finished saving, null out old data.
		lastBitmapData = null;

	}

	/** Called after saving image finishes. */
	public static native void onImageSaved(String imageUri);

	/** Called when saving image fails. */
	public static native void onImageSaveFailed(String error, boolean permissionGranted);
	// ========== End Gallery Image Save ==========

	// ========== Update Manager ==========
	public static void checkForUpdates() {
		// versionRegex also matches an empty string, so the empty check is what skips the request
		// when no version name is known.
		if(!com.april.NativeInterface.versionName.equals("")
				&& com.april.NativeInterface.versionName.matches(versionRegex)) {
			new Thread(() -> {
				try {
					final URL url = new URI(rootWeb + com.april.NativeInterface.activity.getPackageName()).toURL();
					final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					try {
						final BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						String playStoreVersion = null;
						String line;
						while ((line = br.readLine()) != null) {
							if (line.contains(htmlTagsVersion)) {
								// Keeps only the text after the last marker on the line and before
								// the closing wrapper. Because the loop reads to the end, the last
								// matching line wins; null means no line had the marker.
								playStoreVersion = line.substring(line.lastIndexOf(htmlTagsVersion) + htmlTagsVersion.length()).split(htmlTagsWrapped)[0];
							}
						}
						if (playStoreVersion != null
								&& playStoreVersion.matches(versionRegex)
								&& !com.april.NativeInterface.versionName.equals(playStoreVersion)) {
							playStoreVersion = playStoreVersion.trim();
							try {
								// The dot-separated parts are compared as numbers from the left, a missing
								// part counting as 0, so "1.2.10" is below "1.3.0". A part that is no
								// number throws NumberFormatException, which leaves updateVersion unchanged.
								final String[] localVersion = com.april.NativeInterface.versionName.split("\\.");
								final String[] playStore = playStoreVersion.split("\\.");
								int difference = 0;
								for (int i = 0; difference == 0 && i < Math.max(localVersion.length, playStore.length); i++)
									difference = Integer.compare(i < playStore.length ? Integer.parseInt(playStore[i]) : 0, i < localVersion.length ? Integer.parseInt(localVersion[i]) : 0);
								if (difference > 0)
									updateVersion = playStoreVersion;
							} catch (NumberFormatException ignored) {
							}
						}
					} finally {
						conn.disconnect();
					}
				} catch (URISyntaxException e) {
					Log.e(LOG_TAG, e.toString());
				} catch (MalformedURLException e) {
					Log.e(LOG_TAG, e.toString());
				} catch (IOException e) {
					Log.e(LOG_TAG, e.toString());
				}
			}).start();
		}
	}
	public static void startUpdate() {
		// appUpdateManager is created in the onCreate hook from init, so init must run first. Only
		// immediate updates are started; anything else just logs.
		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
			boolean isUpdateAvailable = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
			boolean isImmediateUpdateAllowed = info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
			if (isUpdateAvailable && isImmediateUpdateAllowed) {
				try {
					appUpdateManager.startUpdateFlowForResult(
							info,
							AppUpdateType.IMMEDIATE,
							com.april.NativeInterface.activity,
							UPDATE_REQUEST_CODE);
				} catch (Throwable t) {
					Log.e(LOG_TAG, t.toString());
				}
			} else { // No update available.
				Log.w(LOG_TAG, "No update available.");
			}
		});
	}
	// ========== End Update Manager ==========

	// ========== In-App Review Manager ==========
	public static boolean loadNativeInAppReview() {
		// Prevents a second request while one is in flight. A loaded ReviewInfo is kept and
		// reused.
		if(reviewLoading) return true;
		if(reviewInfo != null) return true;
		if(!useFakeReview)
			reviewManager = ReviewManagerFactory.create(com.april.NativeInterface.activity);
		else {
			Log.w(LOG_TAG, "Using fake review manager!");
			reviewManager = new FakeReviewManager(com.april.NativeInterface.activity);
		}
		if(reviewManager == null) return false;
		// Set before the request and cleared in the listener on both success and failure.
		reviewLoading = true;
		Task<ReviewInfo> request = reviewManager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			if(task.isSuccessful()) {
				if(useFakeReview)
					Log.w(LOG_TAG, "Fake review request successful.");
				reviewInfo = task.getResult();
				// Set by openNativeInAppReview when it was asked to show before loading finished.
				if(reviewShowImmediately) {
					reviewShowImmediately = false;
					_showNativeInAppReview();
				}
			} else {
				if(useFakeReview)
					Log.e(LOG_TAG, "Fake review request NOT successful!");
			}
			reviewLoading = false;
		});
		return true;
	}
	public static boolean openNativeInAppReview(boolean requireLoaded) {
		// With requireLoaded, the flow opens only if a ReviewInfo is ready. Nothing is queued.
		if(requireLoaded && (reviewInfo == null || reviewLoading)) return false;
		if(reviewInfo == null) {
			// Set before loading so the completion listener shows the flow. It is reset if loading
			// could not start, which happens only when no manager was created.
			reviewShowImmediately = true;
			if(reviewLoading) return true;
			if(loadNativeInAppReview()) return true;
			reviewShowImmediately = false;
			return false;
		} else return _showNativeInAppReview();
	}
	protected static boolean _showNativeInAppReview() {
		reviewManager.launchReviewFlow(com.april.NativeInterface.activity, reviewInfo);
		if(useFakeReview)
			Log.w(LOG_TAG, "Showing fake review.");
		return true;
	}
	// ========== End In-App Review Manager ==========
	
	// ========== Text-To-Speech Helper ==========
	protected static boolean isTextToSpeechLanguageAvailable(String localeString) {
		if(!textToSpeechInitialized) {
			Log.e(LOG_TAG, "Text-to-Speech not initialized!");
			return false;
		}
		String[] localeInfo = localeString.split("-");
		if(localeInfo.length == 0 || localeInfo.equals("")) {
			Log.e(LOG_TAG, "Invalid locale: " + localeString);
			return false;
		}
		int langResult;
		// "en" gives Locale("en") and "en-US" gives Locale("en", "US"). Parts after the second are
		// ignored.
		if(localeInfo.length <= 1) {
			langResult = textToSpeech.isLanguageAvailable(new Locale(localeInfo[0]));
		} else {
			langResult = textToSpeech.isLanguageAvailable(new Locale(localeInfo[0], localeInfo[1]));
		}
		return langResult == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE || langResult == TextToSpeech.LANG_COUNTRY_AVAILABLE || langResult == TextToSpeech.LANG_AVAILABLE;
	}

	/** Uses Android's built-in Text-To-Speech library.
	 * @param contents Text for the voice to speak.
	 * @param localeString Locale in format "language" or "language-Country".
	 * Example: "en" or "en-US".
	 * @param volume Float between 0.0 and 1.0.
	 * @return True indicates it spoke, false indicates error of some sort. */
	protected static boolean textToSpeechSpeak(String contents, String localeString, float volume) {
		if(!textToSpeechInitialized) {
			Log.e(LOG_TAG, "Text-to-Speech not initialized!");
			return false;
		}
		if(textToSpeech.isSpeaking()) textToSpeech.stop(); // Stop any text already being spoken.
		String[] localeInfo = localeString.split("-");
		if(localeInfo.length == 0 || localeInfo.equals("")) {
			Log.e(LOG_TAG, "Invalid locale data: " + localeString);
			return false;
		}
		int langResult;
		// Same splitting rule as isTextToSpeechLanguageAvailable.
		if(localeInfo.length <= 1) {
			langResult = textToSpeech.setLanguage(new Locale(localeInfo[0]));
		} else {
			langResult = textToSpeech.setLanguage(new Locale(localeInfo[0], localeInfo[1]));
		}
		if(langResult == TextToSpeech.LANG_AVAILABLE || langResult == TextToSpeech.LANG_COUNTRY_AVAILABLE || langResult == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
			final Bundle params = new Bundle();
			params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
			// QUEUE_FLUSH drops anything queued. The utterance id is the counter as text ("0",
			// "1", ...) and advances only after a successful speak call.
			final int result = textToSpeech.speak(contents, TextToSpeech.QUEUE_FLUSH, params, "" + textToSpeechId);
			if(result != TextToSpeech.SUCCESS) return false;
			textToSpeechId++;
			return true;
		} else {
			Log.e(LOG_TAG, "Could not set locale: " + localeString);
			return false;
		}
	}

	/** Stops any voice that's currently speaking.
	 * @return True if it's stopping currently speaking voice.
	 * Otherwise nothing was speaking or it can't stop for some reason. */
	protected static boolean stopTextToSpeech() {
		if(!textToSpeechInitialized) {
			Log.e(LOG_TAG, "Text-to-Speech not initialized!");
			return false;
		}
		if(!textToSpeech.isSpeaking()) {
			return false;
		} else {
			textToSpeech.stop();
			return true;
		}
	}
	// ========== End Text-To-Speech ==========

	public static void enableWakeLock() {
		// Window flags must change on the UI thread, so callers may invoke this from any thread.
		com.april.NativeInterface.activity.runOnUiThread(() -> com.april.NativeInterface.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
	}
	public static void disableWakeLock() {
		com.april.NativeInterface.activity.runOnUiThread(() -> com.april.NativeInterface.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
	}
}
