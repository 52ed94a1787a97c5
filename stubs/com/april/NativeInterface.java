// Stand-in for the game engine's Java side (not the real engine): what the engine tells its
// helper modules.
package com.april;

public class NativeInterface {
	/** The running activity, set by its constructor. */
	public static android.app.Activity activity;
	public static Activity aprilActivity;
	/** Known once the activity is created. */
	public static String apkPath;
	public static String versionName = "";
}
