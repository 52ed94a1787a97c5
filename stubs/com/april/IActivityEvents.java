// Stand-in for the game engine's Java side (not the real engine): the lifecycle hooks that
// helper modules register with the engine's activity.
package com.april;

import android.os.Bundle;

import java.util.function.Function;
import java.util.function.Supplier;

public interface IActivityEvents {

	/** Answers a permission request; returns true when it took the answer. */
	interface OnRequestPermissionsResult {
		boolean apply(int requestCode, String[] permissions, int[] grantResults);
	}

	void registerOnCreate(Function<Bundle, Void> callback);

	void registerOnRequestPermissionsResult(OnRequestPermissionsResult callback);

	void registerOnDestroy(Supplier<Void> callback);
}
