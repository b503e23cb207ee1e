package com.github.galsalio.mathin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galsalio.dxmath.lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.2.1-lite";
}
