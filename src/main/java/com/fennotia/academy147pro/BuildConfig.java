package com.fennotia.academy147pro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fennotia.academy147pro";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.00.20";
  public static final int VERSION_CODE = 20020;
}
