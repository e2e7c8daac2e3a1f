package com.htc.vr.client;

public final class BuildConfig {
  public static final String LIBRARY_NAME = "common.client";
  public static final String LIBRARY_PACKAGE_NAME = "com.htc.vr.client";
  /**
   * 安卓版本号
   */
  public static final int VERSION_CODE = 3001094;
  /**
   * 版本号（外部查看的版本）
   */
  public static final String VERSION_NAME = "3.1.94";
  /**
   * 渠道号
   */
  public static final String FLAVOR = "";
  /**
   * Android包名称
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.htc.vr.client";
  /**
   * 调试版标志
   */
  public static final boolean DEBUG = false;
  /**
   * 编译类型release或者debug
   */
  public static final String BUILD_TYPE = "release";
  public static final String VR_VERSION = "3.1.94 [Wed Mar 25 09:04:21 CST 2020]";
}
