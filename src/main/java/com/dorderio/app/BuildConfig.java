package com.dorderio.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorderio.businesscards";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dorderioBizc";
  public static final int VERSION_CODE = 678;
  public static final String VERSION_NAME = "6.1.5";
  public static final String BASE_HTTPS_URL = "https://app.example/";
}
