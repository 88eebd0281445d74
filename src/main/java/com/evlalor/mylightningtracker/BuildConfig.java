package com.evlalor.mylightningtracker;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evlalor.mylightningtrackerpro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "1.4.0";
  public static final boolean ISPAID = true;
}
