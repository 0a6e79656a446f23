package com.dortatix.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.dortatix.sdk";
  public static final String LIBRARY_PACKAGE_NAME = "com.dortatix.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "generated";
  public static final int VERSION_CODE = 210026000;
  public static final String VERSION_NAME = "";
}
