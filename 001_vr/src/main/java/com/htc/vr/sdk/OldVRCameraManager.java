/*
 * A camera manager that takes frames from a VRCameraService rather than from a camera binder.
 * startCamera and stopCamera guard the service with mCameraStarted under the instance lock. The
 * native start and stop calls keep a second flag, mUserStarted, so repeated native requests start
 * or stop the camera only once. Frame size and intrinsics come from the service, and the format is
 * fixed at YUV_420_888.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.util.Log;

import com.htc.vr.core.IVRCameraManager;

/**
 * The camera manager when the system VR service offers no camera: frames come from the device's
 * own camera through VRCameraService and go to the runtime as they arrive.
 */
public class OldVRCameraManager extends VRClientCameraManager {
    private static final String TAG = "OldVRCameraManager";
    private final VRCameraService mCameraService;

    public OldVRCameraManager(Context context, IVRCameraManager mgr) {
        super(context, mgr);
        mHasCameraBinder = false;
        mCameraService = new VRCameraService(context);
    }

    @Override
    public synchronized int startCamera() {
        if (mCameraStarted) {
            return VRCamera.CAMERASTATE_ALREADY_IN_USE;
        }
        int ret = mCameraService.startCamera(getCameraImageWidth(), getCameraImageHeight(), mCallback);
        // Only a success marks the camera as started, so a failed start can be tried again.
        mCameraStarted = ret == VRCamera.CAMERASTATE_SUCCESS;
        Log.i(TAG, "startCamera " + ret);
        return ret;
    }

    @Override
    public synchronized void stopCamera() {
        if (!mCameraStarted) {
            return;
        }
        mCameraStarted = false;
        mCameraService.stopCamera();
    }

    @Override
    public void initCameraResource() {
    }

    @Override
    public void releaseCameraResource() {
        // Stopping is enough to release, because stopCamera returns at once when nothing is
        // running.
        stopCamera();
    }

    @Override
    public int getCameraImageWidth() {
        return mCameraService.getFrameWidth();
    }

    @Override
    public int getCameraImageHeight() {
        return mCameraService.getFrameHeight();
    }

    @Override
    public int getCameraImageFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getCameraImageType() {
        return 0;
    }

    @Override
    public boolean startCameraFromNative() {
        // A native start that already succeeded returns true at once, without looking at
        // mCameraStarted.
        if (mUserStarted) return true;
        mUserStarted = startCamera() == VRCamera.CAMERASTATE_SUCCESS;
        return mUserStarted;
    }

    @Override
    public void stopCameraFromNative() {
        if (!mUserStarted) {
            return;
        }
        // The flag is cleared after the stop, so the next native start calls startCamera again.
        stopCamera();
        mUserStarted = false;
    }

    @Override
    public float[] getCameraIntrinsic() {
        return mCameraService.getCameraIntrinsic();
    }
}
