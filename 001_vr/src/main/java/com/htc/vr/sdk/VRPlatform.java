/*
 * The shared base of a VR platform. It builds the config, mirror, record and VR-mode connectors
 * from the activity's decorator and forwards lifecycle and runtime callbacks to them and to
 * mConnector, the overlay connector that a subclass may set. Each runtime callback does nothing,
 * or returns false, while mConnector is null. Touches drive a viewport worker that is created on
 * first use and pans the view. Static state holds the platform type and the fade-out durations.
 * The class loads the wvr_runtime library, which backs its overlay, config and mirror natives.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import com.htc.vr.sdk.overlay.VRPassThroughParameter;

/**
 * The part of a VR platform that WVR and SVR share: it owns the config, mirror, record and VR mode
 * connectors and drives them, with the overlay connector that a subclass sets, through the
 * activity's lifecycle. The natives are the runtime's.
 */
public class VRPlatform implements VRPlatformInterface {
    private static final String TAG = "VRPlatform";

    /**
     * The field is static, so one type is shared by every instance. getPlatformType and the touch
     * handler read it, and it starts as WVR.
     */
    protected static String mVRPlatformType = "WVR";
    /**
     * Holds one fade-out duration for each type index from 0 to 2, all zero until set; any other
     * index throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] sFadeOutDuration = new int[3];

    protected final Context mContext;
    protected final VRActivityDecorator mDecorator;
    protected VRConfigServiceConnector mConfigServiceConnector;
    /**
     * The overlay connector. This class never assigns it, so each use below checks it for null
     * first.
     */
    protected VRBaseServiceConnector mConnector;
    private final VRMiracastConnector mMiracastConnector;
    private final VRSystemRecordService mSystemRecordService;
    private final VRVrModeService mVrModeService;
    /**
     * Created on the first touch, and only when the context is an Activity.
     */
    private VRViewportWorker mViewportWorker;

    /**
     * The four connectors are only constructed here; onCreate starts them.
     */
    public VRPlatform(Context context, VRActivityDecorator decorator) {
        mContext = context;
        mDecorator = decorator;
        mConfigServiceConnector = new VRConfigServiceConnector(decorator);
        mMiracastConnector = new VRMiracastConnector(decorator);
        mSystemRecordService = new VRSystemRecordService(decorator);
        mVrModeService = new VRVrModeService(decorator);
    }

    public static String getPlatformType() {
        return mVRPlatformType;
    }

    public static native boolean showLoadingLogo();

    public static native void setViewportOffset(float x, float y, boolean supportSvr);

    public static void setFadeOutDuration(int type, int duration) {
        // The duration is kept on the Java side only; setting it makes no native call.
        sFadeOutDuration[type] = duration;
    }

    public static int getFadeOutDuration(int type) {
        // VRActivity.doVRStartActivity reads type 1 as the delay before its action. While that
        // value is 0, the action is posted at once.
        return sFadeOutDuration[type];
    }

    public static native void setFadeOutEnableStatic(int enable);

    /**
     * Returns null for a plain Context. The connectors then get a null activity, and touches are
     * ignored.
     */
    private Activity owner() {
        return mContext instanceof Activity ? (Activity) mContext : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Activity owner = owner();
        // Each connector gets the owner even when it is null; the overlay connector is created
        // last, and only if a subclass set it before this call.
        mConfigServiceConnector.onCreate(owner, savedInstanceState);
        mMiracastConnector.onCreate(owner, savedInstanceState);
        mSystemRecordService.onCreate(owner, savedInstanceState);
        mVrModeService.onCreate(owner, savedInstanceState);
        if (mConnector != null) {
            mConnector.onCreate(owner, savedInstanceState);
        }
    }

    @Override
    public void onStart() {
    }

    /**
     * The overlay connector is resumed by the subclass, after its render base.
     */
    @Override
    public void onResume() {
        // The record service gets no resume call here.
        mConfigServiceConnector.onVRActivityResume();
        mMiracastConnector.onVRActivityResume();
        mVrModeService.onVRActivityResume();
    }

    @Override
    public void onPause() {
        // Pause runs close to the reverse of creation: the overlay connector goes first and the
        // config connector last.
        if (mConnector != null) {
            mConnector.onVRActivityPause();
        }
        mMiracastConnector.onVRActivityPause();
        // The record and VR-mode services take a client-pause trigger rather than an
        // activity-pause call.
        mSystemRecordService.triggerClientPause();
        mVrModeService.triggerClientPause();
        mConfigServiceConnector.onVRActivityPause();
    }

    @Override
    public void onPostPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        // Teardown uses the same order as pause, ending with the config connector.
        if (mConnector != null) {
            mConnector.onDestroy();
        }
        mMiracastConnector.onDestroy();
        mSystemRecordService.onDestroy();
        mVrModeService.onVRActivityDestroy();
        mConfigServiceConnector.onDestroy();
    }

    @Override
    public void onOverlayDestroy() {
        // Only the overlay connector is destroyed, and mConnector stays assigned, so a later
        // onDestroy calls its onDestroy again.
        if (mConnector != null) {
            mConnector.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning false lets VRActivity.onKeyDown fall through to the Activity's own key
        // handling.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * This and the other empty methods below do nothing in the base class, so calls that
     * VRActivity passes on stop here unless a subclass overrides them.
     */
    @Override
    public void setPresentView(View view) {
    }

    @Override
    public void closeVrActivity() {
    }

    @Override
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        // The environment result goes to every connector except the record service.
        mConfigServiceConnector.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        mMiracastConnector.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        mVrModeService.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        if (mConnector != null) {
            mConnector.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        }
    }

    /**
     * Called when the runtime is ready for this client.
     */
    public void triggerClientReady() {
        // All five connectors are told, the overlay connector only when one is set.
        mConfigServiceConnector.triggerClientReady();
        mMiracastConnector.triggerClientReady();
        mSystemRecordService.triggerClientReady();
        mVrModeService.triggerClientReady();
        if (mConnector != null) {
            mConnector.triggerClientReady();
        }
    }

    /**
     * Called when the runtime's renderer is ready.
     */
    public void onRenderReady() {
        // Only the config connector is told that the renderer is ready.
        mConfigServiceConnector.onRenderReady();
    }

    /**
     * Called by the runtime when the overlays of this client may resume.
     */
    public void onVROverlayResume() {
        if (mConnector != null) {
            mConnector.onVROverlayResume();
        }
    }

    /**
     * Called by the runtime when the headset loses (true) or regains tracking.
     */
    public void onHMDLostTracking(boolean lost) {
        if (mConnector != null) {
            mConnector.onHMDLostTracking(lost);
        }
    }

    /**
     * Called by the runtime to start (2), stop (3), show (1) or hide (0) the pass-through overlay.
     */
    public boolean onPassThroughStatusChanged(int status, boolean sync) {
        // Returns false when no overlay connector is set; otherwise it returns the connector's own
        // answer.
        return mConnector != null && mConnector.onPassThroughStatusChanged(status, sync);
    }

    /**
     * Called by the runtime for a button event of a device.
     */
    public void onButtonEvent(int type, int id, int deviceIndex) {
        if (mConnector != null) {
            mConnector.onButtonEvent(type, id, deviceIndex);
        }
    }

    /**
     * Called by the runtime where a device's ray hits an overlay, at x and y from 0 to 1.
     */
    public void onRayEvent(int id, float x, float y, int deviceIndex) {
        if (mConnector != null) {
            mConnector.onRayEvent(id, x, y, deviceIndex);
        }
    }

    /**
     * Called by the runtime when the interaction mode, the gaze trigger type or the default
     * trigger button changes, and when an overlay is shown or dismissed.
     */
    public void onInteractionModeChange(int mode) {
        if (mConnector != null) {
            mConnector.onInteractionModeChange(mode);
        }
    }

    public void onGazeTriggerChange(int type) {
        if (mConnector != null) {
            mConnector.onGazeTriggerChange(type);
        }
    }

    public void onDefaultTriggerIdChanged(int id) {
        if (mConnector != null) {
            mConnector.onDefaultTriggerIdChanged(id);
        }
    }

    public void onOverlayShow(int id) {
        if (mConnector != null) {
            mConnector.onOverlayShow(id);
        }
    }

    public void onOverlayDismiss(int id) {
        if (mConnector != null) {
            mConnector.onOverlayDismiss(id);
        }
    }

    @Override
    public void setUsingRenderBaseActivity(boolean usingRenderBaseActivity) {
    }

    /**
     * Touches drag the viewport: each pointer's start and current position go to the viewport
     * worker, which hands the offset to setViewportOffset.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When there is no Activity, the worker stays null and false is returned, so each later
        // touch checks again.
        if (mViewportWorker == null) {
            if (owner() == null) {
                return false;
            }
            // The worker gets the default display and whether the type is SVR, the same flag that
            // setViewportOffset takes as supportSvr.
            mViewportWorker = new VRViewportWorker(owner().getWindowManager().getDefaultDisplay(), "SVR".equals(mVRPlatformType));
        }
        // The action index, and so key, name only the pointer that went down or up, so ACTION_MOVE
        // walks every pointer instead.
        int index = ev.getActionIndex();
        int key = ev.getPointerId(index);
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A new pointer is stored under its id with its down position and a second PointF
                // that starts at zero.
                mViewportWorker.addTouchPoint(key, new PointF[] {new PointF(ev.getX(index), ev.getY(index)), new PointF()});
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    // Points are keyed by pointer id, not index, because indices shift when
                    // another pointer lifts.
                    mViewportWorker.setMovePoint(ev.getPointerId(i), ev.getX(i), ev.getY(i));
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Only the lifted pointer is dropped, so the remaining ones keep dragging.
                mViewportWorker.removeTouchPoint(key);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The last pointer up, or a cancel, clears all points.
                mViewportWorker.clearTouchPoint();
                break;
        }
        // Only a touch put down or moved sets a position; a lift would apply the last move again.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE) {
            mViewportWorker.run();
        }
        // Once the worker exists, every event returns true.
        return true;
    }

    @Override
    public void registerMirrorScreenSettingCallback(VRMiracastConnector.Callback callback) {
        mMiracastConnector.registerCallback(callback);
    }

    @Override
    public void setCustomContextSurfaceType(int surfaceType) {
    }

    @Override
    public void hookUnitySurface(SurfaceView surfaceView) {
    }

    @Override
    public void hookNativeSurface(SurfaceView surfaceView) {
    }

    @Override
    public boolean takeScreenshot(int screenshotType) {
        // The base platform takes no screenshot and reports false.
        return false;
    }

    @Override
    public boolean startScreenRecord(Surface surface, int geometryType) {
        // Returns the record service's answer for this surface and geometry type.
        return mSystemRecordService.startRecord(surface, geometryType);
    }

    @Override
    public void stopScreenRecord() {
        mSystemRecordService.stopRecord();
    }

    @Override
    public void onConfigChanged(Bundle config) {
        // Config pushed by the runtime goes to the config connector, which
        // VRActivity.getConfigData reads once the platform exists.
        mConfigServiceConnector.onConfigChanged(config);
    }

    @Override
    public void setFadeOutEnable(int enable) {
        // An instance form of the static native, so callers that hold only VRPlatformInterface can
        // reach it.
        setFadeOutEnableStatic(enable);
    }

    static {
        // Runs once, when the class is first initialised and before any native here can be called;
        // if the library cannot be loaded, initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("wvr_runtime");
    }

    // Overlays
    public static native int nativeCreateOverlay(int contextId, int type);
    public static native int nativeRecreateOverlay(int contextId, int preId, int type);
    public static native int nativeDestroyOverlay(int contextId, int id);
    public static native int nativeGetNextSerialNumber(int contextId, int id);
    public static native int nativeGetTotalCountInQueue(int contextId);
    public static native void nativeRemoveOverlaySerialNumber(int contextId, int id, int serialNumber);
    /**
     * Unlike nativeSetOverlay, this takes a serial number. nativeGetNextSerialNumber and
     * nativeRemoveOverlaySerialNumber deal with serial numbers for the same contextId and overlay
     * id.
     */
    public static native int nativeWaitSetOverlay(int contextId, int id, Bitmap bitmap, int serialNumber);
    public static native int nativeSetOverlay(int contextId, int id, Bitmap bitmap);
    public static native int nativeSetOverlayColor(int contextId, int id, float red, float green, float blue);
    public static native float[] nativeGetOverlayColor(int contextId, int id);
    public static native int nativeSetOverlayAlpha(int contextId, int id, float alpha);
    public static native float nativeGetOverlayAlpha(int contextId, int id);
    /**
     * The pose and transform setters take a matrix as a double array, while the matching getter
     * returns a float array.
     */
    public static native int nativeSetOverlayPose(int contextId, int id, double[] matrix);
    public static native int nativeSetOverlayTransformAbsolute(int contextId, int id, double[] matrix);
    public static native int nativeSetOverlayTransformTrackedDeviceRelative(int contextId, int id, double[] matrix);
    public static native float[] nativeGetOverlayTransformTrackedDeviceRelative(int contextId, int id);
    public static native int nativeGetOverlayTransformType(int contextId, int id);
    /**
     * Takes neither a context id nor an overlay id, unlike most of the overlay calls around it.
     */
    public static native int nativeResetZeroPose();
    public static native int nativeShowOverlay(int contextId, int id);
    public static native int nativeHideOverlay(int contextId, int id);
    public static native boolean nativeIsOverlayShow(int contextId, int id);
    public static native int nativeSetSystemOverlayDuration(int timeoutInMillis);
    public static native int nativeSetOverlayFocus(int contextId, boolean focus);
    public static native int nativeSetShadowAlpha(int contextId, float alpha);
    public static native int nativeSetShowShadow(int contextId, int id, boolean show);
    public static native int nativeSetShowGaze(int contextId, int id, boolean show);
    /**
     * Size, width and height each take one float ratio for the given overlay.
     */
    public static native int nativeSetOverlaySize(int contextId, int id, float ratio);
    public static native int nativeSetOverlayWidth(int contextId, int id, float ratio);
    public static native int nativeSetOverlayHeight(int contextId, int id, float ratio);
    public static native float[] nativeGetClippingPlaneBoundary(int contextId);
    public static native int nativeSetOverlayFlags(int contextId, int id, int flags);
    public static native int nativeSetOverlayCrop(int contextId, int id, float[] data);
    public static native int nativeSetPassThroughOverlayServiceStatus(int contextId, int id, int status);
    public static native int nativeSetShowPassThroughController(int contextId, boolean show);
    public static native int nativeSetPassThroughRayBeginShift(int contextId, float shift);
    public static native void nativeSetOverlayMSAA(int contextId, int msaa);
    public static native void nativeLoadingBitmap(int contextId, Bitmap bitmap);
    public static native void nativeSetOverlayEGLImage(int contextId, int id, int texture, int width, int height, float[] pose, long timestamp);
    // Config
    public static native void nativeCustomizeChaperone(int contextId, Bitmap textureMain, Bitmap textureSub, float scaleMain, float scaleSub, float height);
    public static native void nativeRecordBitmap(int contextId, Bitmap bitmap, float offsetX, float offsetY, float scale);
    /**
     * The config natives pass the config connector's attribute objects themselves rather than
     * their separate values.
     */
    public static native void nativeSetControllerBeamAttributeClass(VRConfigServiceConnector.ControllerBeamAttribute attribute);
    public static native void nativeSetBeamPolicy(int contextId, boolean policy);
    public static native void nativeSetControllerPointAttributeClass(VRConfigServiceConnector.ControllerPointAttribute attribute);
    public static native void nativeSetArmModel(VRConfigServiceConnector.ControllerArmModelAttribute attribute);
    /**
     * Takes the same arm-model attribute type as nativeSetArmModel above.
     */
    public static native void nativeSetControllerArmModeAttributeClass(VRConfigServiceConnector.ControllerArmModelAttribute attribute);
    public static native void nativeSetControllerTranslation(float x, float y, float z);
    public static native void nativeSetBatteryShowHidePolicy(int policy);
    public static native void nativeSetOverlayAttributeClass(VRConfigServiceConnector.OverlayAttribute attribute);
    public static native void nativeSetPerformanceAttribute(VRConfigServiceConnector.PerformanceConfigAttribute attribute);
    public static native void nativeSetAdaptiveQualityAttribute(VRConfigServiceConnector.AdaptiveQualityAttribute attribute);
    public static native void nativeSetPassThroughAttribute(VRPassThroughParameter parameter);
    public static native void nativeSetStencilMeshConfig(VRConfigServiceConnector.StencilMeshConfigAttribute attribute);
    public static native void nativeSetWatchDogConfig(VRConfigServiceConnector.WatchDogConfig config);
    public static native void nativeSetFoveationConfig(VRConfigServiceConnector.FoveationConfig config);
    public static native void nativeSetBoundaryBlurConfig(boolean flag);
    // Mirror, record and screenshot
    public static native int nativeVirtualDisplayAdd(Surface surface, int type, int mode);
    public static native void nativeVirtualDisplayRemove(int index);
    public static native void nativeScreenshotSetConfig(float scale);
}
