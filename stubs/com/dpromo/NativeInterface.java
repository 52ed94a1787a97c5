// Stand-in for the outside promotion module: nothing to set up here.
package com.dpromo;

public class NativeInterface {
	public static void init() {
	}
}
