/*
 * Android activity that loads a native library, initializes native modules when constructed, then
 * sets the archive path to the APK on creation.
 */
package com.talbemex.taboo.ah;

import android.os.Bundle;

public class Main extends com.april.Activity {
  static {
    // Runs at class load, before any constructor's native init calls.
    System.loadLibrary("gngcharades");
  }

  public Main() {
    com.ralvora.NativeInterface.init();
    com.ralvora.NativeInterface.initTextToSpeech();
    com.creport.NativeInterface.init();
    com.dpromo.NativeInterface.init();
    // RSA_KEY is already assigned here, because field initializers run before the constructor
    // body.
    com.cstore.NativeInterface.init(RSA_KEY);
    com.cfacebook.NativeInterface.init();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    forceArchivePath(com.april.NativeInterface.apkPath);
  }

  // Base64-encoded public key used by the store for purchase verification
  protected String RSA_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
}
