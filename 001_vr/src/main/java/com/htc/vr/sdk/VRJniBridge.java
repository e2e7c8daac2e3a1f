/*
 * Static native entry points in the wvr_runtime library. The library loads when the class is first
 * used; they serve interaction-mode queries and activity lifecycle notices.
 */
package com.htc.vr.sdk;

/**
 * @hide
 */
public class VRJniBridge {
    static {
        System.loadLibrary("wvr_runtime");
    }

    public static native int nativeGetInteractionMode();
    public static native int nativeGetGazeTriggerType();
    public static native int nativeGetWaveSDKVersion();

    public static native void onVRActivityResume();
    public static native void onVRActivityPause();
    public static native void onVRActivityDestroy();
}
