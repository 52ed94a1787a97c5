// Stand-in for the game engine's Java side (not the real engine): the activity the game runs in.
// It runs the hooks that helper modules register and keeps the path of the game's archive.
package com.april;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

public class Activity extends android.app.Activity implements IActivityEvents {

	private final List<Function<Bundle, Void>> onCreate = new ArrayList<>();
	private final List<OnRequestPermissionsResult> onRequestPermissionsResult = new ArrayList<>();
	private final List<Supplier<Void>> onDestroy = new ArrayList<>();
	/** The path the engine reads its archive from. */
	public String archivePath;

	public Activity() {
		NativeInterface.activity = this;
		NativeInterface.aprilActivity = this;
	}

	@Override
	public void registerOnCreate(Function<Bundle, Void> callback) {
		onCreate.add(callback);
	}

	@Override
	public void registerOnRequestPermissionsResult(OnRequestPermissionsResult callback) {
		onRequestPermissionsResult.add(callback);
	}

	@Override
	public void registerOnDestroy(Supplier<Void> callback) {
		onDestroy.add(callback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			NativeInterface.apkPath = info.applicationInfo.sourceDir;
			NativeInterface.versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		for (Function<Bundle, Void> callback : onCreate) callback.apply(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		for (Supplier<Void> callback : onDestroy) callback.get();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (OnRequestPermissionsResult callback : onRequestPermissionsResult) {
			if (callback.apply(requestCode, permissions, grantResults)) break;
		}
	}

	public void forceArchivePath(String path) {
		archivePath = path;
	}
}
