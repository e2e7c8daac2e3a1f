/*
 * Native VR activity that loads its JNI libraries and hands each lifecycle step to a decorator, a
 * service connector, a vsync helper and a camera service. Resume marks the native client active
 * and starts vsync and camera work, and pause undoes both. Immersive full screen is applied at
 * create and on each resume, and is reapplied whenever the system UI visibility changes.
 */
package com.htc.vr.sdk;

import android.app.NativeActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class VRNativeActivity extends NativeActivity {
    private static final String TAG = "VRNativeActivity";

    static {
        // The libraries load once, when the class is first loaded, before any native method such
        // as setClientActive can be called.
        System.loadLibrary("vr_jni");
        System.loadLibrary("wvr_runtime");
    }

    private VRActivityDecorator mDecorator;
    private VRBaseServiceConnector mConnector;
    private VRDispVsync mVRDispVsync;
    private VRCameraService mVRCameraService = null;
    public native void setClientActive(boolean isActive);

    /**
     * All helpers are built before onCreate, so each lifecycle callback can reach them.
     */
    public VRNativeActivity() {
        mDecorator = new VRActivityComplexDecorator(this);
        mConnector = new VROverlayServiceManagerDecorator();
        mVRDispVsync = new VRDispVsync(this);
        mVRCameraService = new VRCameraService(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mDecorator.onCreate(savedInstanceState);
        mConnector.onCreate(this, savedInstanceState);
        mVRDispVsync.init();
        setImmersiveSticky();
        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Re-apply immersive full screen whenever the system UI visibility changes
                setImmersiveSticky();
            }
        });
        // The helpers and window flags are set up before the superclass onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy()");
        mDecorator.onDestroy();
        mConnector.onDestroy();

        if (mVRCameraService != null) {
            Log.d(TAG, "VRNativeActivity clean VRCameraServiceNative");
            mVRCameraService.clean();
            mVRCameraService = null;
        }

        if (mVRDispVsync != null) {
            Log.d(TAG, "VRActivity clean VRDispVsyncNative");
            mVRDispVsync.clean();
            // The vsync helper and camera service are cleaned and dropped only here; pause and
            // resume use them without a null check.
            mVRDispVsync = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        mDecorator.onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        mDecorator.onStop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause()");
        // The client is marked inactive before the connector and vsync are paused; onResume marks
        // it active before resuming them.
        setClientActive(false);
        mConnector.onVRActivityPause();
        mVRDispVsync.stopinvalOnVsync();
        mVRCameraService.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume()");
        setClientActive(true);
        mConnector.onVRActivityResume();
        mVRDispVsync.startinvalOnVsync();
        setImmersiveSticky();
        mVRCameraService.onResume();
        super.onResume();
    }

    void setImmersiveSticky() {
        View decorView = getWindow().getDecorView();
        // The same fixed flag value is applied at create, on resume and on every visibility
        // change.
        decorView.setSystemUiVisibility(5894);
    }
}
