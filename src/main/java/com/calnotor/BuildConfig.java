package com.calnotor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.calnotor";
  public static final String FLAVOR = "ww";
  public static final int VERSION_CODE = 156;
  public static final String VERSION_NAME = "3.11.0";
  public static final String APP_LICENSE_KEY = "YOUR_APP_LICENSE_KEY";
  public static final int OBB_VERSION_CODE = 156;
  public static final long OBB_FILE_SIZE = 88422445L;
}
