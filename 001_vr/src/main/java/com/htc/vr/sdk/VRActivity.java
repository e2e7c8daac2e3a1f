package com.htc.vr.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import com.htc.vr.sdk.frontend.ClientEnvironmentChecker;
import com.htc.vr.sdk.svrvrplatform.SvrVRPlatform;
import com.htc.vr.sdk.wvrvrplatform.WvrVRPlatform;

/**
 * The base of a VR app's activity. It runs the WVR platform, or the SVR one when the activity's
 * config sets vr_platform to SVR. Calls made before onCreate, from a subclass's constructor for
 * instance, are queued and replayed on the platform once it exists.
 */
public class VRActivity extends Activity {
    private final DeferredVRPlatform mDeferredPlatform = new DeferredVRPlatform();
    private VRPlatformInterface mVRPlatform = mDeferredPlatform;
    /** The platform once onCreate made it; the runtime's calls go to it. */
    private VRPlatform mPlatform;
    private final VRActivityDecorator mDecorator = new VRActivityComplexDecorator(this);
    private VRAudioManager mAudioManager;
    private ClientEnvironmentChecker mEnvironmentChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDecorator.onCreate(savedInstanceState);
        mAudioManager = new VRAudioManager(this);
        mAudioManager.onCreate(savedInstanceState);
        mEnvironmentChecker = new ClientEnvironmentChecker(this);
        VRCoreBridge.notifyActivityCreate(this);
        VRPlatform platform = "SVR".equals(mDecorator.getConfigData("vr_platform"))
                ? new SvrVRPlatform(this, mDecorator) : new WvrVRPlatform(this, mDecorator);
        mDeferredPlatform.execute(platform);
        mVRPlatform = platform;
        mPlatform = platform;
        platform.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mDecorator.onStart();
        mAudioManager.onStart();
        mVRPlatform.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAudioManager.onResume();
        VRCoreBridge.notifyActivityResume();
        VRJniBridge.onVRActivityResume();
        mVRPlatform.onResume();
    }

    @Override
    protected void onPause() {
        mVRPlatform.onPause();
        VRJniBridge.onVRActivityPause();
        VRCoreBridge.notifyActivityPause();
        mAudioManager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mVRPlatform.onStop();
        mAudioManager.onStop();
        mDecorator.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mVRPlatform.onDestroy();
        VRJniBridge.onVRActivityDestroy();
        mAudioManager.onDestroy();
        mDecorator.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mVRPlatform.onLowMemory();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mEnvironmentChecker.setFocused(hasFocus);
        mVRPlatform.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        mVRPlatform.dispatchKeyEvent(event);
        if (mAudioManager != null && event.getAction() == KeyEvent.ACTION_DOWN
                && mAudioManager.interceptVolumeKeyevent(event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mVRPlatform.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The platform only reads the touch to move the viewport; the views still get it.
        mVRPlatform.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Called by the runtime with the result of its check of the VR environment.
     */
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        mVRPlatform.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
    }

    /**
     * Called when the runtime is ready for this client.
     */
    public void triggerClientReady() {
        if (mPlatform != null) {
            mPlatform.triggerClientReady();
        }
    }

    /**
     * Called when the runtime's renderer is ready.
     */
    public void onRenderReady() {
        if (mPlatform != null) {
            mPlatform.onRenderReady();
        }
    }

    /**
     * The runtime's calls for the overlays: resume, tracking, pass-through, input, the interaction
     * modes, and an overlay shown or dismissed.
     */
    public void onVROverlayResume() {
        if (mPlatform != null) {
            mPlatform.onVROverlayResume();
        }
    }

    public void onHMDLostTracking(boolean lost) {
        if (mPlatform != null) {
            mPlatform.onHMDLostTracking(lost);
        }
    }

    public boolean onPassThroughStatusChanged(int status, boolean sync) {
        return mPlatform != null && mPlatform.onPassThroughStatusChanged(status, sync);
    }

    public void onButtonEvent(int type, int id, int deviceIndex) {
        if (mPlatform != null) {
            mPlatform.onButtonEvent(type, id, deviceIndex);
        }
    }

    public void onRayEvent(int id, float x, float y, int deviceIndex) {
        if (mPlatform != null) {
            mPlatform.onRayEvent(id, x, y, deviceIndex);
        }
    }

    public void onInteractionModeChange(int mode) {
        if (mPlatform != null) {
            mPlatform.onInteractionModeChange(mode);
        }
    }

    public void onGazeTriggerChange(int type) {
        if (mPlatform != null) {
            mPlatform.onGazeTriggerChange(type);
        }
    }

    public void onDefaultTriggerIdChanged(int id) {
        if (mPlatform != null) {
            mPlatform.onDefaultTriggerIdChanged(id);
        }
    }

    public void onOverlayShow(int id) {
        if (mPlatform != null) {
            mPlatform.onOverlayShow(id);
        }
    }

    public void onOverlayDismiss(int id) {
        if (mPlatform != null) {
            mPlatform.onOverlayDismiss(id);
        }
    }

    /**
     * Called when the config service reports a changed config.
     */
    public void onConfigChanged(Bundle config) {
        mVRPlatform.onConfigChanged(config);
    }

    public void setCustomContextSurfaceType(int surfaceType) {
        mVRPlatform.setCustomContextSurfaceType(surfaceType);
    }

    public boolean IsSVRPlatform() {
        return "SVR".equals(VRPlatform.getPlatformType());
    }

    public void setPresentView(View view) {
        mVRPlatform.setPresentView(view);
    }

    public void hookUnitySurface(SurfaceView surfaceView) {
        mVRPlatform.hookUnitySurface(surfaceView);
    }

    public void hookNativeSurface(SurfaceView surfaceView) {
        mVRPlatform.hookNativeSurface(surfaceView);
    }

    public void setUsingRenderBaseActivity(boolean usingRenderBaseActivity) {
        mVRPlatform.setUsingRenderBaseActivity(usingRenderBaseActivity);
    }

    public void closeVrActivity() {
        mVRPlatform.closeVrActivity();
    }

    public boolean startScreenRecord(Surface surface, int geometryType) {
        return mVRPlatform.startScreenRecord(surface, geometryType);
    }

    public void stopScreenRecord() {
        mVRPlatform.stopScreenRecord();
    }

    public void registerMirrorScreenSettingCallback(VRMiracastConnector.Callback callback) {
        mVRPlatform.registerMirrorScreenSettingCallback(callback);
    }

    /**
     * Once the platform exists, the config that the runtime pushed comes first, as the connectors
     * read it; before that, the manifest's.
     */
    public String getConfigData(String key) {
        return mPlatform != null ? mPlatform.mConfigServiceConnector.getConfigValue(key) : mDecorator.getConfigData(key);
    }

    /**
     * Tells the runtime that this client stops, ahead of a process exit that skips onDestroy.
     */
    public void informStop() {
        VRJniBridge.onVRActivityDestroy();
    }

    public void onPostPause() {
        mVRPlatform.onPostPause();
    }

    public void finishOnUiThread() {
        runOnUiThread(this::finish);
    }

    /**
     * Fades the VR view out, then runs the action.
     */
    public void doVRStartActivity(Runnable action) {
        mVRPlatform.setFadeOutEnable(1);
        new Handler(Looper.getMainLooper()).postDelayed(action, VRPlatform.getFadeOutDuration(1));
    }
}
