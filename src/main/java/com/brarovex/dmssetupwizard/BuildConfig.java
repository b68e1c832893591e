package com.brarovex.dmssetupwizard;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brarovex.dmssetupwizard";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 200120200;
  public static final String VERSION_NAME = "2.0.12.2";
}
