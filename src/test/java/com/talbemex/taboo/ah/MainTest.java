/*
 * Starts Main through its whole lifecycle and checks that creation hands the engine the installed
 * APK's path as archivePath and sets com.april.NativeInterface.versionName to the build's version
 * name.
 */
package com.talbemex.taboo.ah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android does; the README's start command runs it with the app's log shown. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

  @Test
  public void startHandsTheApkToTheEngine() throws Exception {
    // Sends every log line to standard output, so a run shows the app's log.
    ShadowLog.stream = System.out;
    ActivityController<Main> controller = Robolectric.buildActivity(Main.class).create();
    Main main = controller.get();
    String apk = main.getPackageManager().getApplicationInfo(BuildConfig.APPLICATION_ID, 0).sourceDir;
    assertNotNull(apk);
    assertEquals(apk, main.archivePath);
    assertEquals(BuildConfig.VERSION_NAME, com.april.NativeInterface.versionName);
    controller.start().resume().pause().stop().destroy();
  }
}
