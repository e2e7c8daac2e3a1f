/*
 * Streams YUV frames from the first non-front camera through the Camera2 API, copying each one
 * into a packed byte array for the caller's frame callback. getFrameWidth and getFrameHeight run a
 * one-time scan that records mCameraId and a 1280-wide size, and startCamera, setupCameraOutputs
 * and getCameraIntrinsic all read that mCameraId. startCamera checks the size, starts a handler
 * thread, creates the ImageReader and asks to open the device. The device callback then builds a
 * capture session with a repeating request. Each frame is copied out under ImageReaderSync and is
 * followed by one more single capture. stopCamera tears down the session, the reader and the
 * device under the open/close semaphore, then stops the thread.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class VRAndroidCamera2
        extends VRCamera
{
    private static final String TAG = "VRAndroidCamera2";
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;

    // Constructor
    public VRAndroidCamera2(Context ctx) {
        super(ctx);
        // The size scan, setupCameraOutputs and the ImageReader all query or produce this format,
        // and the frame listener rejects images in any other.
        mImageFormat = ImageFormat.YUV_420_888;
    }

    /**
     * Held by the frame listener while it reads an image and by stopCamera while it closes the
     * reader, so the reader cannot be closed in the middle of a copy.
     */
    Object ImageReaderSync = new Object();

    /**
     * Returned by getFrameWidth and getFrameHeight when the size scan fails.
     */
    static final int INVALID_FRAMESIZE = -1;
    static final int DEFAULT_HEIGHT = 720; // fixed to HD
    /**
     * Starting value for the smallest height difference in the scan, so the first 1280-wide size
     * always replaces it.
     */
    static final int FRAME_DIFF_MAXIMUM = 99999;

    private long NumOfReport = 0;
    /**
     * Timestamp of the most recent accepted image, passed unchanged to onFrameAvailable.
     */
    private long imageTimestamp;

    private HandlerThread mBackgroundThread = null;

    private Handler mBackgroundHandler = null;
    private ImageReader mImageReader;

    /**
     * Set once the camera scan has run without error. Later calls skip the scan and return 0. A
     * failed scan or a missing camera service leaves it unset, so that case is retried.
     */
    private boolean bQuerySize = false;

    // Signal image request is stopped
    private volatile boolean mStopRequestImage = true;

    /**
     * Runs on mBackgroundHandler, the handler the reader was registered with in startCamera. It
     * turns each image into one byte array of width*height luma bytes, then the U plane, then the
     * V plane. For 1280x720 that is 921600 + 230400 + 230400 = 1382400 bytes.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (ImageReaderSync) {
                // Takes the newest queued image and drops older ones, so a slow consumer skips
                // frames instead of falling behind; it returns null when nothing is queued.
                Image tmp = reader.acquireLatestImage();
                if (tmp == null){return;}

                imageTimestamp = tmp.getTimestamp();
                try {
                    // An image whose reader size differs from the size set in startCamera is
                    // closed and skipped without reaching the callback.
                    if (reader.getWidth() != mWidth || reader.getHeight() != mHeight){
                        Log.e(TAG, String.format("Invalid image width/height, mSize(%d, %d) return size(%d, %d)", mWidth, mHeight, reader.getWidth(), reader.getHeight()));
                        tmp.close();
                        return;
                    }
                    int tmpFormat = reader.getImageFormat();
                    if (tmpFormat != mImageFormat) {
                        Log.e(TAG, String.format("Invalid image format, image format = %d", tmpFormat));
                        tmp.close();
                        return;
                    }

                    // Sized for 4:2:0 sampling: a full-resolution Y plane plus U and V planes at
                    // half width and half height. Odd dimensions are rounded down by the integer
                    // division.
                    int yuvSize = mWidth * mHeight * 3 / 2;


                    byte[] yuvbytes = new byte[yuvSize];

                    ByteBuffer yPlane = tmp.getPlanes()[0].getBuffer();
                    ByteBuffer uPlane = tmp.getPlanes()[1].getBuffer();
                    ByteBuffer vPlane = tmp.getPlanes()[2].getBuffer();

                    int size, offset;
                    // Fast path taken when both chroma planes are already tightly packed: one byte
                    // per sample and width/2 bytes per row. Each plane is then copied in one bulk
                    // get, sized by what the plane has left.
                    if ((tmp.getPlanes()[1].getPixelStride() == 1) && (tmp.getPlanes()[1].getRowStride() == mWidth / 2) && (tmp.getPlanes()[2].getPixelStride() == 1) && (tmp.getPlanes()[2].getRowStride() == mWidth / 2)) {
                        size = mWidth * mHeight;
                        offset = 0;
                        yPlane.get(yuvbytes, offset, size);
                        offset += size;
                        size = uPlane.remaining();
                        uPlane.get(yuvbytes, offset, size);
                        offset += size;
                        size = vPlane.remaining();
                        vPlane.get(yuvbytes, offset, size);

                    }
                    else {
                        // General path: luma rows are copied one at a time from row*rowStride,
                        // which strips any row padding, and chroma is repacked sample by sample.
                        int width = mWidth, height = mHeight, rowStride = tmp.getPlanes()[0].getRowStride();
                        for (int row = 0; row<height; row++) {
                            yPlane.position(row * rowStride);
                            yPlane.get(yuvbytes, width * row, width);
                        }

                        packChroma(tmp, yuvbytes, width, height);
                    }

                    // Runs on the background thread while ImageReaderSync is held, so the callback
                    // delays both the next frame and stopCamera's reader close.
                    mCameraCallback.onFrameAvailable(yuvbytes, reader.getWidth(), reader.getHeight(), imageTimestamp);

                }
                catch(IllegalStateException | BufferUnderflowException | IndexOutOfBoundsException e)
                {
                    Log.w(TAG, "Frame not copied", e);
                }
                catch(NullPointerException e)
                {
                    Log.w(TAG, "Image reader is closed!");
                }
                // Returns the buffer to the reader even after a failed copy. The reader holds at
                // most 2 images, so an image left open would soon stall acquireLatestImage.
                tmp.close();
            }

            // Trigger next capture request
            if (!mStopRequestImage) {
                // Issues one extra still capture with the saved preview request, on top of the
                // repeating request started in onConfigured. It happens only while the device is
                // open, because onOpened clears the stop flag and onDisconnected and onError set
                // it.
                try {
                    if (mCaptureSession != null) {
                        mCaptureSession.capture(mPreviewRequest, mCaptureCallback, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * Camera callbacks, session callbacks and image callbacks all land on this one looper thread.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if(mBackgroundThread !=null){
            // Lets messages already due finish, and join waits for the thread to end. The fields
            // are cleared only when the join completes, so an interrupted join leaves them set.
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                Log.w(TAG, "InterruptedException in stopBackgroundThread!");
            }
        }

    }


    private CaptureRequest.Builder mPreviewRequestBuilder;

    private CaptureRequest mPreviewRequest;


    /**
     * Called from onOpened, which openCamera delivers on mBackgroundHandler. The null handler
     * passed to createCaptureSession therefore makes the session callbacks run on that same
     * looper.
     */
    private void createCameraPreviewSession() {
        try {
            Log.i(TAG, "TEMPLATE_STILL_CAPTURE - mStopRequestImage " + mStopRequestImage);
            // The only output is the ImageReader surface, so every capture from this builder
            // produces an image for mOnImageAvailableListener.
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(mImageReader.getSurface());

            mCameraDevice.createCaptureSession(Arrays.asList(mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            Log.i(TAG, "createCaptureSession onConfigured ----OK----");
                            // The device may have been closed by onDisconnected, onError or
                            // stopCamera before configuration finished. In that case the session
                            // is not stored and no request is started.
                            if (null == mCameraDevice)
                                return;

                            // Store the session
                            mCaptureSession = cameraCaptureSession;
                            try {
                                // Autofocus auto, auto white balance off, lens shading off, flash
                                // off, auto exposure on, and both video and optical stabilization
                                // off.
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_AUTO);

                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                                        CaptureRequest.CONTROL_AWB_MODE_OFF);
                                mPreviewRequestBuilder.set(CaptureRequest.SHADING_MODE,
                                        CaptureRequest.SHADING_MODE_OFF);
                                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                                        CaptureRequest.FLASH_MODE_OFF);
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                        CaptureRequest.CONTROL_AE_MODE_ON);

                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                                        CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
                                mPreviewRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                                        CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);

                                // Build the request and start preview
                                mPreviewRequest = mPreviewRequestBuilder.build();
                                // The request is kept in mPreviewRequest so the frame listener can
                                // reuse it for its single captures. The repeating request itself
                                // has no capture callback.
                                cameraCaptureSession.setRepeatingRequest(mPreviewRequest, null, mBackgroundHandler);
                            } catch (CameraAccessException e) {
                                Log.w(TAG, "CameraAccessException in onConfigured!");
                            } catch (IllegalStateException e) {
                                Log.w(TAG, "IllegalStateException in onConfigured!");
                            }

                        }

                        @Override
                        public void onConfigureFailed(
                                CameraCaptureSession cameraCaptureSession) {
                            Log.e(TAG, "Camera onConfigureFailed --------");
                        }
                    }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivered on mBackgroundHandler. It gives back the semaphore permit that startCamera took
     * before openCamera, and it sets or clears the flag that gates the extra captures.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // Releasing here lets stopCamera or a later startCamera take the permit while the
            // device stays open.
            mCameraOpenCloseLock.release();
            mCameraDevice = cameraDevice;
            mStopRequestImage = false;
            Log.i(TAG, "Camera onOpened, try to createCameraPreviewSession!");
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Log.i(TAG, "Camera onDisconnected!");
            // onOpened already released the permit for the device it stored.
            if (mCameraDevice != cameraDevice) {
                mCameraOpenCloseLock.release();
            }
            mStopRequestImage = true;
            if (mCameraDevice != null && mCameraDevice == cameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.e(TAG, String.format("CameraDevice.StateCallback, error = %d", error));
            // Handled like onDisconnected. The permit is released only when the failing device was
            // never stored by onOpened, and the stored device is closed and cleared.
            if (mCameraDevice != cameraDevice) {
                mCameraOpenCloseLock.release();
            }
            mStopRequestImage = true;
            if (mCameraDevice != null && mCameraDevice == cameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        }

        @Override
        public void onClosed(CameraDevice camera) {
            Log.d(TAG, "Camera onClosed!");
        }
    };

    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        private void process(CaptureResult result) {
        }


        @Override
        public void onCaptureProgressed(CameraCaptureSession session,
                                        CaptureRequest request,
                                        CaptureResult partialResult) {
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
            process(result);
        }
    };

    /**
     * Returns CAMERASTATE_SUCCESS only when the size is within the base class limits and the
     * camera is not front-facing. The camera's output sizes for mImageFormat must also contain
     * exactly width by height, so for example 1280x720 passes only if that exact pair is listed.
     */
    private int setupCameraOutputs(int width, int height) {
        int ret = CAMERASTATE_SUCCESS; //OK

        // Sanity check
        if (width < 0 ||
                height < 0 ||
                width > MAX_PREVIEW_WIDTH ||
                height > MAX_PREVIEW_HEIGHT) {
            // Same code as a size that is not listed, so callers cannot tell the two cases apart.
            Log.e(TAG, String.format("startCamera unexpect return, ret is %d", CAMERASTATE_CONFIGURATION_ERROR));
            return CAMERASTATE_CONFIGURATION_ERROR;
        }

        // Checked here as well as in startCamera, so a missing camera service fails before any
        // state is stored.
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

        if (manager == null) {
            return CAMERASTATE_SERVICE_NOT_FOUND;
        }

        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);

            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // A camera that reports no facing is allowed; only an explicit front-facing camera is
            // refused.
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                return CAMERASTATE_CONFIGURATION_ERROR;
            }

            StreamConfigurationMap map = characteristics.get( CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            if (map == null) {
                ret = CAMERASTATE_CONFIGURATION_ERROR;
            } else {
                boolean found = false;
                Size[] sizes = map.getOutputSizes(mImageFormat);
                for(int i = 0 ; i < sizes.length ; i++){
                    // check width & height matched
                    if(!found && (sizes[i].getWidth() == width && sizes[i].getHeight() == height)){
                        found = true;
                        Log.v(TAG, String.format("Support size [%d], width = %d, height =%d matched", i, sizes[i].getWidth(), sizes[i].getHeight()));
                    }
                }

                // The loop keeps running after a match but only logs the first one. Any mismatch
                // becomes CAMERASTATE_CONFIGURATION_ERROR.
                if(!found){
                    Log.w(TAG, String.format("Preview size invalid, width = %d, height =%d", width, height));
                    ret = CAMERASTATE_CONFIGURATION_ERROR;
                }
            }

        } catch (IllegalArgumentException e) {
            Log.w(TAG, "IllegalArgumentException in setupCameraOutputs!");
            ret = CAMERASTATE_CONFIGURATION_ERROR;
        } catch (CameraAccessException e) {
            Log.w(TAG, "CameraAccessException in setupCameraOutputs!");
            ret = CAMERASTATE_CAMERA_ACCESS_EXCEPTION;
        }


        return ret;
    }

    /**
     * One permit shared by open and close: taken before openCamera, released by the device state
     * callback (or by startCamera when openCamera throws), and taken and released around teardown
     * in stopCamera.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    /**
     * A success result means the open request was issued, not that the camera is running. The
     * opened device and the session arrive later through mStateCallback.
     */
    @Override
    public int startCamera(int width, int height, VRClientCameraManager.VRCameraCallback cb)
    {
        Log.i(TAG, String.format("startCamera, width = %d, height =%d", width, height));

        int ret = CAMERASTATE_SUCCESS;

        // Check input size
        ret = setupCameraOutputs(width, height);
        if (ret != CAMERASTATE_SUCCESS) {
            Log.e(TAG, String.format("startCamera unexpect return, ret is %d", ret));
            return ret;
        }

        // Stored before the device opens because the frame listener compares every image against
        // these values.
        mWidth = width;
        mHeight = height;
        mCameraCallback = cb;

        startBackgroundThread();

        // maxImages of 2 limits how many images can be held before close is called in the
        // listener.
        mImageReader = ImageReader.newInstance(width, height, mImageFormat, 2);

        mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);

        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

        if (manager == null) {
            ret = CAMERASTATE_SERVICE_NOT_FOUND;
            Log.e(TAG, String.format("startCamera unexpect return, ret is %d", ret));
            return ret;
        }

        // The permit is waited for only up to 2500 ms and is held until a device callback or the
        // catch below gives it back. An interrupt during the wait returns CAMERASTATE_UNKNOWN, and
        // no permit is taken then.
        try {
            // Wait until current camera close operation completed
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                ret = CAMERASTATE_CAN_NOT_LOCK_CAMERA;
                Log.e(TAG, String.format("startCamera unexpect return, ret is %d", ret));
                return ret;
            }
            // The device callbacks run on the background thread, so onOpened can come back after
            // this method has returned.
            manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            // No device callback follows a refused open, so the permit is given back here.
            mCameraOpenCloseLock.release();
            ret = CAMERASTATE_CAMERA_ACCESS_EXCEPTION;
            Log.w(TAG, "CameraAccessException in startCamera!");
        } catch (InterruptedException e) {
            ret = CAMERASTATE_UNKNOWN;
        }

        return ret;
    }

    /**
     * Unlike startCamera, this waits for the permit with no time limit. The order is session, then
     * reader, then device, and the background thread is stopped only after the permit is released.
     */
    @Override
    public void stopCamera()
    {
        Log.d(TAG, "stop Camera called");
        try {
            mCameraOpenCloseLock.acquire();
            if (null != mCaptureSession) {
                mCaptureSession.close();
                mCaptureSession = null;
            }

            // Close the reader under the same lock the image listener holds
            synchronized (ImageReaderSync) {
                if (null != mImageReader) {
                    Log.d(TAG, "Close image reader");
                    mImageReader.close();
                    mImageReader = null;
                }
            }

            // This is the device stored by onOpened. When onDisconnected or onError has already
            // cleared it, nothing is closed here.
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
        }

        stopBackgroundThread();
    }


    /**
     * Runs the same teardown when the object is garbage-collected.
     */
    @Override
    protected void finalize() {
        stopCamera();
    }


    private String mCameraId;
    /**
     * The scan stops at the first camera that is not front-facing and has a stream map; that
     * camera's id becomes mCameraId. Only its 1280-wide sizes are candidates, and one replaces the
     * current choice only with a strictly smaller diff, so on a tie the first listed size wins. If
     * that camera lists no 1280-wide size, suitableWidth and suitableHeight stay as they were. An
     * id list with no eligible camera still ends in success with mCameraId unset.
     */
    private int getSuitableSize() {

        int ret = CAMERASTATE_SUCCESS; //OK

        // After one successful scan the cached id and size are reused, so later calls do no camera
        // queries.
        if( ! bQuerySize ) {
            CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                return CAMERASTATE_SERVICE_NOT_FOUND;
            }

            try {
                int smallestDiffHeight = FRAME_DIFF_MAXIMUM;
                for (String id : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);

                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing == null || facing != CameraCharacteristics.LENS_FACING_FRONT) {
                        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        if (map == null) {
                            continue;
                        }

                        Size[] sizes = map.getOutputSizes(mImageFormat);
                        for(int i = 0 ; i < sizes.length ; i++){
                            Log.v(TAG, String.format("Support size [%d], width = %d, height =%d", i, sizes[i].getWidth(),sizes[i].getHeight()));

                            // check width & height match
                            int diff = abs(sizes[i].getHeight(), DEFAULT_HEIGHT);
                            if(sizes[i].getWidth() == 1280) {
                                Log.i(TAG, "fix the size of image resolution to 1280*720");
                            if(diff < smallestDiffHeight){
                                 suitableHeight = sizes[i].getHeight();
                                 suitableWidth = sizes[i].getWidth();
                                    smallestDiffHeight = diff;
                                }
                            }
                        }
                        Log.v(TAG, String.format("Support size width = %d, height =%d matched", suitableWidth, suitableHeight));

                        mCameraId = id;
                        break;
                    }
                }
            } catch (CameraAccessException e) {
                ret = CAMERASTATE_CAMERA_ACCESS_EXCEPTION;
            } catch (NullPointerException e) {
                ret = CAMERASTATE_UNKNOWN;
            }
            // A failed scan leaves the flag false, so the next getFrameWidth or getFrameHeight
            // call scans again.
            bQuerySize = (ret == CAMERASTATE_SUCCESS);
        }

        return ret;
    }

    /**
     * Also the call that fills mCameraId, so it or getFrameHeight has to run before startCamera
     * and getCameraIntrinsic.
     */
    @Override
    public int getFrameWidth() {
        int ret = getSuitableSize();

        // Return invalid flag if query failed
        if (ret != CAMERASTATE_SUCCESS) {
            Log.w(TAG, String.format("Preview size query failure, ret =%d", ret));
            return INVALID_FRAMESIZE;
        }
        Log.i(TAG, String.format("Camera2 Preview width =%d", suitableWidth));
        return suitableWidth;
    }

    /**
     * Shares the cached scan with getFrameWidth, so calling both costs at most one scan.
     */
    @Override
    public int getFrameHeight() {
           int ret = getSuitableSize();

        // Return invalid flag if query failed
        if (ret != CAMERASTATE_SUCCESS) {
            Log.w(TAG, String.format("Preview size query failure, ret =%d", ret));
            return INVALID_FRAMESIZE;
        }
        Log.i(TAG, String.format("Camera2 Preview height =%d", suitableHeight));
        return suitableHeight;
    }

    @Override
    public float[] getCameraIntrinsic() {
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            Log.e(TAG, "camera service not found");
            return null;
        }

        float[] value = null;
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
            // Per Camera2 this is fx, fy, cx, cy and skew for the camera in mCameraId. It is null
            // when the camera does not report it.
            value = characteristics.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION);
        } catch (IllegalArgumentException|CameraAccessException ex) {
            Log.w(TAG, "Error when getCameraCharacteristics" , ex);
        }
        // Null also comes back when the camera service is missing or the characteristics query
        // throws.
        return value;
    }

    /**
     * Writes a 4:2:0 image's chroma after the width*height luma bytes of out, as the packed branch
     * lays it out: the U plane, then the V plane, width/2 bytes a row. Each sample is read at its
     * own plane's row and pixel stride.
     */
    static void packChroma(Image image, byte[] out, int width, int height) {
        // Absolute get calls are used, so the buffer positions are left untouched.
        ByteBuffer uPlane = image.getPlanes()[1].getBuffer(), vPlane = image.getPlanes()[2].getBuffer();
        // For 1280x720: size 921600, uvWidth 640, uvSize 640*360 = 230400. U then fills
        // out[921600..1151999] and V fills out[1152000..1382399].
        int size = width * height, uvWidth = width / 2, uvSize = uvWidth * (height / 2);
        int uRowStride = image.getPlanes()[1].getRowStride(), uPixelStride = image.getPlanes()[1].getPixelStride();
        int vRowStride = image.getPlanes()[2].getRowStride(), vPixelStride = image.getPlanes()[2].getPixelStride();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < uvWidth; col++) {
                // With an interleaved layout, where the pixel stride is 2, column col of row row
                // is read at row*rowStride + 2*col in each plane. The alternate bytes are skipped,
                // so every output row holds only U or only V.
                out[size + uvWidth * row + col] = uPlane.get(row * uRowStride + col * uPixelStride);
                out[size + uvSize + uvWidth * row + col] = vPlane.get(row * vRowStride + col * vPixelStride);
            }
        }
    }
}
