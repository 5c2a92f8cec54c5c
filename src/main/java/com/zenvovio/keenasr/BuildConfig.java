package com.zenvovio.keenasr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.zenvovio.keenasr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fat";
  public static final String VERSION_NAME = "v2.1.2";
  public static final String BUILD_TIME = "29502599";
  public static final String GIT_HASH="177d28238ca99ac89f5371bafbccc4be42ba1d7d";
}
