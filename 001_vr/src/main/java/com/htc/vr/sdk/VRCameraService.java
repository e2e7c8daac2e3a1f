/*
 * Wraps one lazily created VRCamera and guards it with an in-use flag, so a second startCamera
 * call before stopCamera is rejected. getCameraInstance is the only place the camera is created.
 * It builds a VRAndroidCamera2 on API level 22 or higher. Otherwise, or with no context, it leaves
 * the camera null. Every public method tries that creation first. onPause stops the camera only
 * when a start succeeded.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Provides clients with access to the camera hardware
 *
 */
public class VRCameraService {
    private static final String TAG = "VRCameraService";
    /**
     * Static, so each new service overwrites the context that every instance then uses to create
     * its camera.
     */
    private static Context mContext = null;
    private VRCamera mVRCamera = null;

    /**
     * Becomes true only after a start that returns CAMERASTATE_SUCCESS. Any failed start, stop or
     * pause that stops clears it.
     */
    private boolean alreadyInUse;
    /**
     * Last values read from the camera. They are returned unchanged, 0 at first, when no camera
     * can be created.
     */
    private int mFrameWidth, mFrameHeight;
    private int mPreviewWidth, mPreviewHeight;

    /** Camera Service Constructor
     * @param context Context
     * */
    public VRCameraService(Context context) {
        Log.v(TAG, "VRCameraService ctor");
        if (context != mContext) {
            mContext = context;
        }
        alreadyInUse = false;
    }

    /** Clean up by stopping the camera*/
    public void clean() {
        stopCamera();
    }

    public int startCamera(int width, int heigth, VRClientCameraManager.VRCameraCallback cb) {
        int ret = VRCamera.CAMERASTATE_SUCCESS;

        Log.d(TAG, String.format("startCamera, width = %d, height =%d", width, heigth));

        // This rejection leaves the flag set, so the running session is unaffected.
        if (alreadyInUse) {
            return VRCamera.CAMERASTATE_ALREADY_IN_USE;
        }

        if (mVRCamera == null) {
            getCameraInstance();
        }

        // Null here means there was no context or the API level is below 22. That is reported as
        // CAMERASTATE_UNKNOWN.
        if (mVRCamera == null) {
            ret = VRCamera.CAMERASTATE_UNKNOWN;
        } else {
            ret = mVRCamera.startCamera(width, heigth, cb);
        }

        // Any nonzero code, such as CAMERASTATE_PERMISSION_DENIED (3), leaves the service not in
        // use, so a retry is allowed.
        if(ret == VRCamera.CAMERASTATE_SUCCESS) {
            alreadyInUse = true;
        } else {
            alreadyInUse = false;
        }

        Log.d(TAG, String.format("startCamera, ret is %d", ret));
        return ret;
    }


    /** Stop the camera service*/
    public void stopCamera() {
        // Stopping before any start still creates the camera object and calls its stopCamera.
        if (mVRCamera == null) {
            getCameraInstance();
        }
        if (mVRCamera != null) {
            Log.i(TAG, "stopCamera");
            mVRCamera.stopCamera();
        }
        // Cleared even when no camera exists, so a later start is not blocked.
        alreadyInUse = false;
    }


    public int getFrameWidth() {
        if (mVRCamera == null) {
            getCameraInstance();
        }

        if (mVRCamera != null) {
            mFrameWidth = mVRCamera.getFrameWidth();
        }
        Log.i(TAG, String.format("getFrameWidth return frame width = %d", mFrameWidth));
        return mFrameWidth;
    }

    public int getFrameHeight() {
        if (mVRCamera == null) {
            getCameraInstance();
        }

        if (mVRCamera != null) {
            mFrameHeight = mVRCamera.getFrameHeight();
        }
        Log.i(TAG, String.format("getFrameHeight return frame width = %d", mFrameHeight));
        return mFrameHeight;
    }

    public float[] getCameraIntrinsic() {
        if (mVRCamera == null) {
            getCameraInstance();
        }

        // Callers get null, not an array, when no camera could be created.
        if (mVRCamera == null) {
            return null;
        }

        return mVRCamera.getCameraIntrinsic();
    }

    /* API Level 22 and above: use Camera2
     * */
    private VRCamera getCameraInstance() {
        if(mVRCamera == null) {
            if(mContext == null) {
                Log.e(TAG, String.format("Context is null, cant create camera instance"));
                return null;
            }

            Log.i(TAG, String.format("API Level is %d, create Camera instance and get suitable size", Build.VERSION.SDK_INT));

            // Below level 22 mVRCamera stays null, so each later call retries creation and logs
            // again.
            if (Build.VERSION.SDK_INT >= 22) {
                mVRCamera = new VRAndroidCamera2(mContext);

            } else {
                Log.i(TAG, String.format("the sdk version doesn't support"));
            }
        }
        return  mVRCamera;
    }

    /** Callback when the activity on pause.*/
    public void onPause() {
        Log.v(TAG, "onPause");
        // Skips the stop when no start succeeded, so a paused but idle service creates nothing
        // extra.
        if (alreadyInUse) {
            stopCamera();
        }
    }


    /** Callback when the activity on resume.*/
    public void onResume() {
    }
}
