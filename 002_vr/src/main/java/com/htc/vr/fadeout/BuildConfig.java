package com.htc.vr.fadeout;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.htc.vr.fadeout";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.htc.vr.fadeout";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Fields from build type: release
  public static final String AAR_BUILDTIME = "[Wed Mar 25 09:06:37 CST 2020]";
  public static final String LIBRARY_NAME = "wvr_fadeout";
  public static final String VR_VERSION = "3.1.94-dirty [Wed Mar 25 09:06:37 CST 2020]";
}
