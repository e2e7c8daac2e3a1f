/*
 * Client-side camera control built around one static instance. initVRCameraManager picks a
 * RemoteVRCameraManager when a service binder is given and an OldVRCameraManager otherwise.
 * Lifecycle flags for resumed state and binder readiness combine with the public start flags in
 * getCameraDevice. That method starts or stops the camera on the static instance and reports the
 * change to native code. Frames reach native code through mCallback, and pause and resume notices
 * go through mStateCallback.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.util.Log;

import com.htc.vr.core.IVRCameraManager;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Client side of camera service
 *
 */
public abstract class VRClientCameraManager {
    private static final String TAG = "VRClientCameraManager";
    private Context mContext;
    private boolean mIsResumed = false;
    /**
     * True between onServiceConnected and onServiceDisconnected. onPause and onResume re-evaluate
     * the camera only while it is set.
     */
    private boolean mBinderReady = false;
    /**
     * Nothing here assigns it, so hasCameraBinder reports false unless code elsewhere sets this
     * public field.
     */
    public boolean mHasCameraBinder;

    private IVRCameraManager mIVRCameraManager;
    /**
     * Replaced on each init call and nulled by releaseVRCameraManager. getVRCameraManager returns
     * null before the first init.
     */
    private static VRClientCameraManager mVRClientCameraManager;

    /**
     * Public flags that this class only reads, in getCameraDevice, to decide between start and
     * stop.
     */
    public boolean mUserStarted = false;
    public boolean mCameraStarted = false;

    public VRClientCameraManager(Context context, IVRCameraManager mgr) {
        Log.i(TAG,"VRClientCameraManager constructor");
        if (context == null) {
            throw new NullPointerException("Context is null");
        }

        mContext = context;
        mIVRCameraManager = mgr;
    }

    public boolean hasCameraBinder() {
        Log.i(TAG,"hasCameraBinder : "+mHasCameraBinder);
        return mHasCameraBinder;
    }

    void onPause() {
        Log.i(TAG, "onPause mBinderReady : " + mBinderReady);
        // The flag is cleared before re-evaluation, so a running camera meets the stop condition.
        mIsResumed = false;
        if (mBinderReady) {
            getCameraDevice();
        }
    }

    void onResume() {
        Log.i(TAG, "onResume mBinderReady : " + mBinderReady);
        mIsResumed = true;
        if (mBinderReady) {
            getCameraDevice();
        }
    }

    void onServiceConnected() {
        mBinderReady = true;
        // A fresh binder triggers an immediate check, so a camera requested while resumed starts
        // without waiting for the next resume.
        getCameraDevice();
    }

    void onServiceDisconnected() {
        // This only blocks later re-evaluation; it does not stop a running camera.
        mBinderReady = false;
    }

    public static void initVRCameraManager(Context context, IVRCameraManager mgr) {
        if (mgr != null) {
            mVRClientCameraManager = new RemoteVRCameraManager(context, mgr);
        }
        else {
            mVRClientCameraManager = new OldVRCameraManager(context, null);
        }
    }

    /**
     * The consumer runs when the future completes. Until then getVRCameraManager returns the
     * earlier instance or null. Only the remote path calls initCameraResource and then
     * onServiceConnected, in that order, so resources exist before getCameraDevice may start the
     * camera. The fallback path does neither.
     */
    public static void initVRCameraManagerAsync(final Context context, CompletableFuture<IVRCameraManager> future) {
        future.thenAccept(new Consumer<IVRCameraManager>() {
            @Override
            public void accept(IVRCameraManager mgr) {
                if (mgr != null) {
                    mVRClientCameraManager = new RemoteVRCameraManager(context, mgr);
                    getVRCameraManager().initCameraResource();
                    getVRCameraManager().onServiceConnected();
                }
                else {
                    mVRClientCameraManager = new OldVRCameraManager(context, null);
                }
            }
        });
    }

    public static void releaseVRCameraManager() {
        if (mVRClientCameraManager != null) {
            Log.i(TAG, "releaseVRCameraManager release static mVRClientCameraManager");
            mVRClientCameraManager = null;
        }
    }

    public static VRClientCameraManager getVRCameraManager(){
        if (mVRClientCameraManager == null) {
            Log.i(TAG, "VRCameraManager instance is not ready yet");
        }
        return mVRClientCameraManager;
    }

    /**
     * Example: not started, resumed and user-started leads to startCamera and then
     * onCameraState(false). Started but paused, or user-stopped, leads to stopCamera and
     * onCameraState(true). Every other combination only logs. Start and stop go to the static
     * instance, which may differ from this object.
     */
    void getCameraDevice() {
        Log.i(TAG, "getCameraDevice mCameraStarted("+mCameraStarted+"), mIsResumed("+mIsResumed+"), mUserStarted("+mUserStarted+")");
        if (!mCameraStarted && mIsResumed && mUserStarted) {
            mVRClientCameraManager.startCamera();
            mStateCallback.onCameraState(false);
        }
        else if (mCameraStarted && (!mIsResumed || !mUserStarted)) {
            mVRClientCameraManager.stopCamera();
            mStateCallback.onCameraState(true);
        }
        else {
            Log.w(TAG, "getCameraDevice mCameraStarted("+mCameraStarted+"), mIsResumed("+mIsResumed+"), mUserStarted("+mUserStarted+")");
        }
    }

    public abstract int startCamera();
    public abstract void stopCamera();
    public abstract void initCameraResource();
    public abstract void releaseCameraResource();

    public abstract int getCameraImageWidth();
    public abstract int getCameraImageHeight();
    public abstract int getCameraImageFormat();
    public abstract int getCameraImageType();
    /***
     * Start the camera from up layer(native)
     */
    public abstract boolean startCameraFromNative();
    /***
     * Stop the camera from up layer(native)
     */
    public abstract void stopCameraFromNative();
    public abstract float[] getCameraIntrinsic();

    //JNI method
    public native void nativeInit();
    public native void nativeRelease();
    public native void onCameraFrameAvailable(byte[] data, int width, int height, long timestamp);
    public native void onAndroidCameraState(boolean isPause);

    /***
     * The callback of camera
     */
    public interface VRCameraCallback {
        /***
         * Called when a frame is available.
         * @param data input data
         * @param width frame width
         * @param height frame height
         * @param timestamp frame timestamp
         */
        void onFrameAvailable(byte[] data, int width, int height, long timestamp);
    }

    /**
     * Forwards each frame unchanged to native code, with its width, height and timestamp.
     */
    public VRCameraCallback mCallback = new VRCameraCallback() {
        @Override
        public void onFrameAvailable(byte[] data, int width, int height, long timestamp) {
            onCameraFrameAvailable(data, width, height, timestamp);
        }
    };

    /**
     * The callback of the camera state initiated by Android Camera
     */
    public interface VRAndroidCameraStateCallback {
        /***
         * Notify the camera state.
         * @param pause true: for pause, false: for resume
         **/
        void onCameraState(boolean pause);
    }

    /**
     * Passes true for pause and false for resume, matching the values getCameraDevice sends.
     */
    public VRAndroidCameraStateCallback mStateCallback = new VRAndroidCameraStateCallback() {
        @Override
        public void onCameraState(boolean pause) {
            onAndroidCameraState(pause);
        }
    };
}
