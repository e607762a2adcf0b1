package com.dorsavia.watchface;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {

  /** Whether or not to display development log output. */
  public static final boolean ENABLE_DEV_LOGGING = false;

  /** The build type */
  public static final String BUILD_TYPE = "release";
  /** The application ID */
  public static final String APPLICATION_ID = "com.dorsavia.watchface";

  /** If this is a debug build (true) or a production build (false) */
  public static final boolean DEBUG = false;
  /** The "flavor" of the current build type */
  public static final String FLAVOR = "";
  /** The version name */
  public static final String VERSION_NAME = "1.0.1.0";
  /** The version code */
  public static final int VERSION_CODE = 10100;
}
