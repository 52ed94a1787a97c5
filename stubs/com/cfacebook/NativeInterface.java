// Stand-in for the outside Facebook sign-in module: nothing to set up here.
package com.cfacebook;

public class NativeInterface {
	public static void init() {
	}
}
