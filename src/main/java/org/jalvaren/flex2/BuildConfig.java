package org.jalvaren.flex2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "org.jalvaren.flex2";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 165;
  public static final String VERSION_NAME = "2.0-58-g681b376-165";
  public static final long TIMESTAMP = 1750301486280L;
}
