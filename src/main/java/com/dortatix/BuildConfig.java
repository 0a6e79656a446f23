package com.dortatix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.telus.checkup";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "generated";
  public static final int VERSION_CODE = 210026000;
  public static final String VERSION_NAME = "2.60.0";
  public static final String CONTAINER_CONFIGURATION = "{\"header_color\":\"#4B286D\"}";
}
