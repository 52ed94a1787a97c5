// Stand-in for the outside store and billing module: nothing is sold here, so nothing is ever
// paid for.
package com.cstore;

public class NativeInterface {
	public static void init(String rsaKey) {
	}
}
