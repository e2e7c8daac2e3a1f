package com.htc.vr.sdk;

import android.content.Context;

/** Abstract parent class for all the type of Camera */
public  abstract class VRCamera {
    private  static final String TAG = "VRCamera";

    /** success*/
    public static final int CAMERASTATE_SUCCESS = 0;
    /** service not found*/
    public static final int CAMERASTATE_SERVICE_NOT_FOUND = 1;
    /** can not configure*/
    public static final int CAMERASTATE_CONFIGURATION_ERROR = 2;
    /** permission denied*/
    public static final int CAMERASTATE_PERMISSION_DENIED = 3;
    /** can not lock camera*/
    public static final int CAMERASTATE_CAN_NOT_LOCK_CAMERA = 4;
    /** camera access exception*/
    public static final int CAMERASTATE_CAMERA_ACCESS_EXCEPTION = 5;
    /** can not find class*/
    public static final int CAMERASTATE_CAN_NOT_FIND_JAVA_CLASS = 6;
    /** already in use*/
    public static final int CAMERASTATE_ALREADY_IN_USE = 7;

    /** unknown error*/
    public static final int CAMERASTATE_UNKNOWN = 99;


    /**
     * Never null after construction, because the constructor rejects a null context.
     */
    protected Context mContext;
    /** width of frame*/
    protected int mWidth = 0;

    /** height of frame*/
    protected int mHeight = 0;

    /** maximum width of preview*/
    protected static final int MAX_PREVIEW_WIDTH  = 1920;

    /** maximum height of preview*/
    protected static final int MAX_PREVIEW_HEIGHT = 1080;

    /** suitable width of preview surface*/
    protected int suitableWidth;

    /** suitable height of preview surface*/
    protected int suitableHeight;

    /** image format */
    protected int mImageFormat;

    /** callback when frame available*/
    protected  VRClientCameraManager .VRCameraCallback mCameraCallback = null;


    /** VRCamera constructor.
     * @param context
     * @exception NullPointerException
     */
    public VRCamera(Context context) {
        // Fails at construction so subclasses can use mContext without their own null checks.
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        mContext = context;
    }

    /** The callback of the camera*/
    public interface VRCameraCallback {
        /**
         * Called when a frame is available.
         * @param data input data
         * @param length data length
         * @param width frame width
         * @param height frame height
         */
        void onFrameAvailable(byte[] data, int length, int width, int height);
    }


    /** Start the camera */
    public abstract int startCamera(int width, int height, VRClientCameraManager.VRCameraCallback cb);


    /** Stop the camera*/
    public abstract void stopCamera();

    /** Obtain the frame width */
    public abstract int getFrameWidth();


    /** Obtain the frame height */
    public abstract int getFrameHeight();


    /** get camera intrinsic */
    public abstract float[] getCameraIntrinsic();


    /**
     * Calculate the absolute difference
     * @param a input value
     * @param b input value
     * @return absolute difference of a and b
     */
    protected int abs(int a, int b) {
        // Order of the arguments does not matter. For example, abs(1280, 1920) and abs(1920, 1280)
        // both give 640. Values far apart with opposite signs overflow int, so this suits sizes
        // and other non-negative values.
        if (a > b) return a - b;
        return b - a;
    }

}
