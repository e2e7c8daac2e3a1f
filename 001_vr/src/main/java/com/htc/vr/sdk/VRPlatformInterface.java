/*
 * Package-private contract for the VR activity platform layer. It covers lifecycle steps, input
 * dispatch, external display and overlay events, surface hooks, screenshot and screen recording,
 * configuration changes and fade-out.
 */
package com.htc.vr.sdk;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

interface VRPlatformInterface {
    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onResume();

    void onPause();

    void onPostPause();

    void onStop();

    void onDestroy();

    void onOverlayDestroy();

    void onLowMemory();

    void onWindowFocusChanged(boolean hasFocus);

    boolean dispatchKeyEvent(KeyEvent event);

    boolean onKeyDown(int keyCode, KeyEvent event);

    void setPresentView(View view);

    void closeVrActivity();

    void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay);

    void setUsingRenderBaseActivity(boolean usingRenderBaseActivity);

    boolean dispatchTouchEvent(MotionEvent ev);

    /**
     * The callback receives each MirrorScreenSetting that VRMiracastConnector reads from the
     * config.
     */
    void registerMirrorScreenSettingCallback(VRMiracastConnector.Callback callback);

    void setCustomContextSurfaceType(int surfaceType);

    void hookUnitySurface(SurfaceView surfaceView);

    void hookNativeSurface(SurfaceView surfaceView);

    boolean takeScreenshot(int screenshotType);

    boolean startScreenRecord(Surface surface, int geometryType);

    void stopScreenRecord();


    void onConfigChanged(Bundle config);

    void setFadeOutEnable(int enable);
}
