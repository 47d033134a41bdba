package com.mineto.ace.kjv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.mineto.ace.kjv";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "nectarine.1";
  public static final int VERSION_CODE = Integer.parseInt("20230328");
}
