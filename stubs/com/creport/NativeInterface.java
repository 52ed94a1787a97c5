// Stand-in for the outside crash report module: nothing to set up here.
package com.creport;

public class NativeInterface {
	public static void init() {
	}
}
