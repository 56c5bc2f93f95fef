package com.cynelin.android;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.cynelin.android";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 200504;
  public static final String VERSION_NAME = "20.5.4";
}
