package com.belnozo.scan2deploy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belnozo.scan2deploy";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.40.1";
  public static final int VERSION_CODE = 12599;
}
