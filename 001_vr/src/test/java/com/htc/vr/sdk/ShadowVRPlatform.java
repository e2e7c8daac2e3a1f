/*
 * Records what VRPlatform's natives are handed under Robolectric in one static map that tests read
 * back. Setters store the last value under a key, mostly "kind:id" for an overlay, counters count
 * calls, and getters read the same keys with a default when nothing is stored. Overlay ids come
 * from a counter that reset() sets back to 0.
 */
package com.htc.vr.sdk;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the native runtime behind VRPlatform's natives: it keeps the overlays that the VR activity
 * creates ("name:id" keys) and the last value of each config native it is handed.
 */
@Implements(VRPlatform.class)
public class ShadowVRPlatform {
    /**
     * Keys like "shown:1" hold the last value for overlay 1; plain keys like "recenter" or
     * "loading" hold counters.
     */
    public static final Map<String, Object> state = new HashMap<>();
    private static int sNextId;

    /** A fresh process: no runtime state, and none of the connectors' shared config. */
    public static void reset() {
        // These fields are static, so without this a later test in the same class loader would see
        // an earlier test's overlays and counts.
        state.clear();
        sNextId = 0;
        VRBaseServiceConnector.mBundle = null;
        VRBaseServiceConnector.mLoadingAnimation.clear();
        VRPlatform.setFadeOutDuration(1, 0);
    }

    /**
     * Returns 0, which each recording native passes back as its result.
     */
    private static int put(String key, Object value) {
        state.put(key, value);
        return 0;
    }

    @Implementation
    protected static void setFadeOutEnableStatic(int enable) {
        put("fade", enable);
    }

    @Implementation
    protected static int nativeCreateOverlay(int contextId, int type) {
        // ++sNextId runs before put and Java evaluates left to right, so the trailing sNextId
        // already holds the new id: the first call after reset() stores "type:1" and returns 0 + 1
        // = 1.
        return put("type:" + ++sNextId, type) + sNextId;
    }

    @Implementation
    protected static int nativeSetOverlay(int contextId, int id, Bitmap bitmap) {
        // Stores only the size, e.g. "400x200" for the overlay test's panel, not the pixels.
        return put("bitmap:" + id, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Implementation
    protected static int nativeShowOverlay(int contextId, int id) {
        return put("shown:" + id, true);
    }

    @Implementation
    protected static boolean nativeIsOverlayShow(int contextId, int id) {
        // True once the overlay was shown; only reset() removes the key.
        return state.containsKey("shown:" + id);
    }

    @Implementation
    protected static int nativeSetOverlayWidth(int contextId, int id, float ratio) {
        return put("width:" + id, ratio);
    }

    @Implementation
    protected static int nativeSetOverlayColor(int contextId, int id, float red, float green, float blue) {
        return put("color:" + id, new float[] {red, green, blue});
    }

    @Implementation
    protected static float[] nativeGetOverlayColor(int contextId, int id) {
        return (float[]) state.get("color:" + id);
    }

    @Implementation
    protected static int nativeSetOverlayAlpha(int contextId, int id, float alpha) {
        return put("alpha:" + id, alpha);
    }

    @Implementation
    protected static float nativeGetOverlayAlpha(int contextId, int id) {
        // An overlay with no stored alpha reads as 1.
        return (Float) state.getOrDefault("alpha:" + id, 1f);
    }

    @Implementation
    protected static int nativeSetOverlayPose(int contextId, int id, double[] matrix) {
        return put("pose:" + id, matrix);
    }

    @Implementation
    protected static int nativeSetOverlayTransformAbsolute(int contextId, int id, double[] matrix) {
        // Records only the transform kind, 1, and not the matrix.
        return put("transform:" + id, 1);
    }

    @Implementation
    protected static int nativeSetOverlayTransformTrackedDeviceRelative(int contextId, int id, double[] matrix) {
        // Keeps the first three values as floats for the fixed-position getter, then marks the
        // kind as 2.
        put("fixed:" + id, new float[] {(float) matrix[0], (float) matrix[1], (float) matrix[2]});
        return put("transform:" + id, 2);
    }

    @Implementation
    protected static float[] nativeGetOverlayTransformTrackedDeviceRelative(int contextId, int id) {
        return (float[]) state.get("fixed:" + id);
    }

    @Implementation
    protected static int nativeGetOverlayTransformType(int contextId, int id) {
        // 0 when no transform was set; setting a pose does not change it, and the overlay test
        // reads 0, 1 and 2 as None, Absolute and Fixed.
        return (Integer) state.getOrDefault("transform:" + id, 0);
    }

    @Implementation
    protected static int nativeResetZeroPose() {
        // Counts recenters: the first call stores 1.
        return put("recenter", (Integer) state.getOrDefault("recenter", 0) + 1);
    }

    @Implementation
    protected static int nativeSetShowShadow(int contextId, int id, boolean show) {
        return put("shadow:" + id, show);
    }

    @Implementation
    protected static void nativeLoadingBitmap(int contextId, Bitmap bitmap) {
        // Counts frames handed over; the bitmap itself is not kept.
        put("loading", (Integer) state.getOrDefault("loading", 0) + 1);
    }

    @Implementation
    protected static void nativeSetControllerBeamAttributeClass(VRConfigServiceConnector.ControllerBeamAttribute attribute) {
        put("beam", attribute);
    }

    @Implementation
    protected static void nativeSetControllerPointAttributeClass(VRConfigServiceConnector.ControllerPointAttribute attribute) {
        put("pointer", attribute);
    }

    @Implementation
    protected static void nativeSetBatteryShowHidePolicy(int policy) {
        put("battery", policy);
    }

    @Implementation
    protected static void nativeSetControllerTranslation(float x, float y, float z) {
        // Joins the floats with commas in Float's string form, so 0, 1.5 and -2.25 read back as
        // "0.0,1.5,-2.25".
        put("controllerTranslation", x + "," + y + "," + z);
    }

    @Implementation
    protected static void nativeSetBoundaryBlurConfig(boolean flag) {
        put("boundaryBlur", flag);
    }
}
