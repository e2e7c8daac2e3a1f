package com.htc.vr.unity.pidemo;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.htc.vr.unity.pidemo";
    @Deprecated
    public static final String APPLICATION_ID = "com.htc.vr.unity.pidemo";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 3001094;
    public static final String VERSION_NAME = "3.1.94-dirty";
    public static final String AAR_BUILDTIME = "[Wed Mar 25 09:06:38 CST 2020]";
    public static final String LIBRARY_NAME = "wvr_pidemo";
    public static final String VR_VERSION = VERSION_NAME + " " + AAR_BUILDTIME;
}
