package com.selmeza.navigator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selmeza.navigator";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "companionTizenGoogleApi";
  public static final int VERSION_CODE = 51;
  public static final String VERSION_NAME = "5.0.1-c-g";
  // Field from the product flavor: companionTizen
  public static final String FLAVOR_type = "companionTizen";
  // Field from the product flavor: googleApi
  public static final String FLAVOR_maps = "googleApi";
}
