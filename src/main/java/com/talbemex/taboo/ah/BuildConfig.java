package com.talbemex.taboo.ah;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talbemex.taboo.ah";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "univ";
  public static final int VERSION_CODE = 2007;
  public static final String VERSION_NAME = "2.0.0";
}
