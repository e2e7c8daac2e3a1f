package com.htc.vr.client.bootstrap;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.htc.vr.client.bootstrap";
  @Deprecated
  public static final String APPLICATION_ID = "com.htc.vr.client.bootstrap";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 4003000;
  public static final String VERSION_NAME = "4.3.0-u05";
  public static final String LIBRARY_NAME = "vr.client.bootstrap";
  public static final String VR_VERSION = "4.3.0-u05 [Wed Jan 05 13:29:15 CST 2022]";
}
