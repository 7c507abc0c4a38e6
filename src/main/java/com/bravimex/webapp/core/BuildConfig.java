package com.bravimex.webapp.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.bravimex.webapp.pizzachef";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pizzachefGplay";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "2.8.2";
  public static final String FLAVOR_app = "pizzachef";
  public static final String FLAVOR_market = "gplay";
}
