package com.htc.vr.sdk.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.htc.vr.sdk.util.MeasureTime;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Android service to start a renderer which continuously draw see-through camera frames onto a surface.
 */
public class VRCameraOverlayService extends VROverlayService {
    private final String TAG = "VRCameraOverlayService";

    /**
     * Camera state, represents initial camera service success
     */
    public static final int CAMERASTATE_SUCCESS = 0;

    /**
     * Camera state, represents no camera service found to access
     */
    public static final int CAMERASTATE_SERVICE_NOT_FOUND = 1;

    /**
     * Camera state, represents exception to get characteristics
     */
    public static final int CAMERASTATE_CAMERA_ACCESS_EXCEPTION = 5;

    /**
     * Camera state, represents unknown error
     */
    public static final int CAMERASTATE_UNKNOWN = 99;

    /**
     * Used in {@link #setDisplayStyle(int)} to display camera frame in rectangle
     */
    public static final int DISPLAYSTYLE_RECTANGLE = 0;

    /**
     * Used in {@link #setDisplayStyle(int)} to display camera frame in circle
     */
    public static final int DISPLAYSTYLE_CIRCLE = 1;

    /**
     * Maps the "displayStyle" bundle strings to the style constants. Both parsing and validation
     * accept only the values listed here.
     */
    private static final Map<String, Integer> mDisplayStyles = new HashMap<String, Integer>();
    static {
        mDisplayStyles.put("rectangle", DISPLAYSTYLE_RECTANGLE);
        mDisplayStyles.put("circle", DISPLAYSTYLE_CIRCLE);
    }

    /**
     * Current display style of the camera frame, rectangle is default
     */
    public int mDisplayStyle = DISPLAYSTYLE_RECTANGLE;

    /**
     * Held while running callbacks triggered by binder calls.
     */
    private final Object mLock = new Object();

    private final int DEFAULT_HEIGHT = 720;
    /**
     * This is the starting value for the smallest height difference and is larger than any real
     * difference.
     */
    private final int FRAME_DIFF_MAXIMUM = 99999;
    /**
     * This is the divisor for the horizontal edges of mRect and must stay positive.
     */
    private int mCameraNumbers = 1;

    private RenderScript mRs;
    private ScriptIntrinsicYuvToRGB mScriptIntrinsicYuvToRGB;
    private Type.Builder mYuvType;
    private Type.Builder mRgbaType;
    private Allocation mNV21Allocation;
    private Allocation mRGBAllocation;
    private Bitmap mBitmap;

    private Size mImageSize;
    private String mCameraId;

    /** A {@link Rect} used to draw image onto surface. */
    private Rect mRect;

    /**
     * Held by the frame listener around each frame's conversion and draw, and by changes to the
     * drawing region and style.
     */
    private final Object ImageReaderSync = new Object();
    private ImageReader mImageReader;
    private HandlerThread mBackgroundThread = null;
    private Handler mBackgroundHandler = null;
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader r) {
            synchronized (ImageReaderSync) {
                // acquireLatestImage drops older queued frames, so a slow draw skips frames
                // instead of falling behind. It needs the reader's maxImages to be at least 2.
                Image image = r.acquireLatestImage();
                if (image == null)
                    return;
                try {
                    // The End2Begin timer is paused here and restarted at the end of the frame, so
                    // it measures the idle gap between frames.
                    MeasureTime.pause("onImageAvailable_End2Begin");
                    MeasureTime.start("onImageAvailable");
                    MeasureTime.start("drawBitmap");
                    mBitmap = image2Bitmap(image);
                    if (mDisplayStyle == DISPLAYSTYLE_RECTANGLE)
                        drawOnSurface(mBitmap);
                    else if (mDisplayStyle == DISPLAYSTYLE_CIRCLE)
                        drawCircleOnSurface(mBitmap);
                    else
                        drawOnSurface(mBitmap);
                    MeasureTime.pause("drawBitmap");
                    MeasureTime.pause("onImageAvailable");
                    MeasureTime.start("onImageAvailable_End2Begin");
                } catch (IllegalStateException | BufferUnderflowException | IndexOutOfBoundsException e) {
                    Log.w(TAG, "Frame not drawn", e);
                } catch (NullPointerException ex) {
                    Log.w(TAG, "Image reader is closed!", ex);
                }
                // Closing returns the buffer to the reader. With only two slots, images that are
                // never closed stop new frames from arriving.
                image.close();
            }
        }

    };

    private IVROverlayCameraApi mVROverlayCameraApi = new IVROverlayCameraApi.Stub() {
        @Override
        public void setParameter(final Bundle parameter) throws RemoteException {
            Log.d(TAG,"setParameter()");
            runOnUiThreadAsync(new Runnable() {
                @Override
                public void run() {
                    // The call is dropped once the service is destroyed, because it may run after
                    // teardown.
                    if (isDestroyed())
                        return;
                    // mLock keeps callbacks from binder calls from overlapping one another.
                    synchronized (mLock) {
                        VRCameraOverlayService self = (VRCameraOverlayService)mSingleton;
                        // The frame lock keeps the region and style from changing mid-draw.
                        synchronized (ImageReaderSync) {
                            self.onParameterChanged(parameter);
                        }
                    }
                }
            });
        }

        @Override
        public void show() throws RemoteException {
            Log.d(TAG, "show()");
            runOnUiThreadAsync(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed())
                        return;
                    synchronized (mLock) {
                        VRCameraOverlayService self = (VRCameraOverlayService)mSingleton;
                        self.onSeeThroughShow();
                    }
                }
            });

        }

        @Override
        public void hide() throws RemoteException {
            Log.d(TAG, "hide()");
            runOnUiThreadAsync(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed())
                        return;
                    synchronized (mLock) {
                        VRCameraOverlayService self = (VRCameraOverlayService)mSingleton;
                        self.onSeeThroughHide();
                    }
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The camera size must be chosen before the image reader is created, because the reader
        // takes its width and height from mImageSize. ImageReader rejects a size of 0.
        setCameraConfig();
        mRs = RenderScript.create(this);
        mScriptIntrinsicYuvToRGB = ScriptIntrinsicYuvToRGB.create(mRs, Element.U8_4(mRs));
        createImageReader();
    }

    @Override
    public void onDestroy() {
        // Closing the reader under the frame lock lets a frame in progress finish; frames still
        // queued then find the reader closed, so the thread can quit and RenderScript go.
        synchronized (ImageReaderSync) {
            mImageReader.close();
        }
        mBackgroundThread.quitSafely();
        mRs.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        return mVROverlayCameraApi.asBinder();
    }

    /**
     * Callback for overlay parameter change
     * @param parameter Bundle containing leftRatio float, topRatio float, rightRatio float, and bottomRatio float to
     *                  specify the ratios of region for drawing within the overlay, and displayStyle string to
     *                  specify the display style for drawing within the overlay.
     */
    protected void onParameterChanged(Bundle parameter) {
        Log.i(TAG,"onParameterChanged() parameter = " + parameter);
        float leftRatio = parameter.getFloat("leftRatio", 0);
        float topRatio = parameter.getFloat("topRatio", 0);
        float rightRatio = parameter.getFloat("rightRatio", 1);
        float bottomRatio = parameter.getFloat("bottomRatio", 1);
        String style = parameter.getString("displayStyle", "rectangle");
        // If any check fails, the method returns early and the previous mRect and display style
        // stay as they were.
        if (leftRatio > 1 || leftRatio < 0 || topRatio > 1 || topRatio < 0 ||
                rightRatio > 1 || rightRatio < 0 || bottomRatio > 1|| bottomRatio < 0) {
            Log.e(TAG, "onParameterChanged() Invalid parameter!, leftRatio = " + leftRatio + ", topRatio = " + topRatio
                    + ", rightRatio = " + rightRatio + ", bottomRatio = " + bottomRatio);
            return;
        }
        if (leftRatio >= rightRatio) {
            Log.e(TAG, "onParameterChanged() Invalid parameter! leftRatio greater than rightRatio, leftRatio = " + leftRatio
                    + ", rightRatio = " + rightRatio);
            return;
        }
        if (topRatio >= bottomRatio) {
            Log.e(TAG, "onParameterChanged() Invalid parameter! topRatio greater than bottomRatio, topRatio = " + topRatio
                    + ", bottomRatio = " + bottomRatio);
            return;
        }

        // This needs mImageSize to be set by setCameraConfig. With 1280x720 and a
        // leftRatio/rightRatio of 0.25/0.75 the result is 320..960, or 160..480 when
        // mCameraNumbers is 2.
        int left = (int)(mImageSize.getWidth() * leftRatio);
        int top = (int)(mImageSize.getHeight() * topRatio);
        int right = (int)(mImageSize.getWidth() * rightRatio);
        int bottom = (int)(mImageSize.getHeight() * bottomRatio);
        // Only the horizontal edges are divided by the camera count. Each camera gets a share of
        // the width at full height.
        mRect = new Rect(left/mCameraNumbers, top, right/mCameraNumbers, bottom);

        // An unknown style name leaves mDisplayStyle unchanged.
        for (Map.Entry<String, Integer> entry : mDisplayStyles.entrySet()) {
            if (entry.getKey().equals(style)) {
                mDisplayStyle = entry.getValue();
                break;
            }
        }
        Log.i(TAG,"onParameterChanged() mRect = " + mRect + ", mDisplayStyle = " + mDisplayStyle);
    }

    /**
     * Callback for showing see-through,
     * note that this is called from UI thread
     */
    protected void onSeeThroughShow() {
        Log.d(TAG,"onSeeThroughShow()");
    }

    /**
     * Callback for hiding see-through,
     * note that this is called from UI thread
     */
    protected void onSeeThroughHide() {
        Log.d(TAG,"onSeeThroughHide()");
    }

    /** Return specified {@link Surface} to draw camera image */
    protected Surface getImageReaderSurface() {
        if (mImageReader != null)
            return mImageReader.getSurface();
        else
            return null;
    }

    /**
     * Set display style for camera frame, use
     * {@link #DISPLAYSTYLE_RECTANGLE} for rectangle style, and
     * {@link #DISPLAYSTYLE_CIRCLE} for circle style
     *
     * @param style display style to use
     */
    protected void setDisplayStyle(int style) {
        boolean res = false;
        for (Map.Entry<String, Integer> entry : mDisplayStyles.entrySet()) {
            // Only values present in mDisplayStyles are accepted.
            if (entry.getValue() == style) {
                res = true;
                break;
            }
        }
        if (!res) {
            Log.e(TAG,"setDisplayStyle() Wrong style = " + style);
            return;
        }
        else {
            mDisplayStyle = style;
            Log.i(TAG,"setDisplayStyle() mDisplayStyle = " + mDisplayStyle);
        }
    }

    /**
     * Set shown camera number, default is "1" which means
     * a single camera will show entire overlay field
     *
     * @param numbers number of cameras, must be positive
     */
    protected void setCameraNumbers(int numbers) {
        if (numbers <= 0) {
            Log.e(TAG,"setCameraNumbers() Set wrong numbers = " + numbers);
            return;
        }
        // This replaces any region set by onParameterChanged with a full-height strip. Integer
        // division applies, so 1280 split 3 ways gives width 426. The frame lock keeps the region
        // from changing mid-draw.
        synchronized (ImageReaderSync) {
            mCameraNumbers = numbers;
            mRect = new Rect(0, 0, mImageSize.getWidth()/mCameraNumbers, mImageSize.getHeight());
        }
        Log.i(TAG,"setCameraNumbers() mRect = " + mRect);
    }

    /**
     * Return width of current camera frame
     *
     * @return width of camera frame, 0 if unknown
     */
    protected int getCameraWidth() {
        if (mImageSize != null)
            return mImageSize.getWidth();
        else
            return 0;
    }

    /**
     * Return height of current camera frame
     *
     * @return height of camera frame, 0 if unknown
     */
    protected int getCameraHeight() {
        if (mImageSize != null)
            return mImageSize.getHeight();
        else
            return 0;
    }

    private boolean drawCircleOnSurface(Bitmap bitmap) {
        if (mOverlaySurface == null)
            return false;
        try {
            int w = mRect.right - mRect.left;
            int h = mRect.bottom - mRect.top;
            // right - w equals left, so cx is the horizontal centre of mRect. For example, left
            // 160 and right 480 give cx = 320.
            float cx = mRect.right - w + (float)w/2;
            float cy = mRect.bottom - h + (float)h/2;
            // The radius is half the shorter side, so the circle fits inside mRect.
            float r = w > h ? (float)h/2 : (float)w/2;

            // The two overlay surfaces are used in turn. The index flips between 0 and 1 after
            // each post.
            Canvas canvas = mOverlaySurface[mSurfaceIndex].lockCanvas(null);
            // Clearing to transparent stops the previous frame from showing outside the drawn
            // region or circle.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // The circle is painted first as a mask. SRC_IN then keeps bitmap pixels only where
            // the circle is.
            canvas.drawCircle(cx, cy, r, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The source and destination rects are the same, so the region is drawn unscaled at
            // the same position it has in the camera frame.
            canvas.drawBitmap(bitmap, mRect, mRect, paint);
            mOverlaySurface[mSurfaceIndex].unlockCanvasAndPost(canvas);
            mSurfaceIndex = (mSurfaceIndex == 0) ? 1 : 0;
            return  true;
        } catch (Exception e) {
            Log.d(TAG, "drawCircleOnSurface() e =  " + e);
            return false;
        }
    }

    private boolean drawOnSurface(Bitmap bitmap) {
        if (mOverlaySurface == null)
            return false;
        try {
            Canvas canvas = mOverlaySurface[mSurfaceIndex].lockCanvas(null);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            Paint paint = new Paint();
            canvas.drawBitmap(bitmap, mRect, mRect, paint);
            mOverlaySurface[mSurfaceIndex].unlockCanvasAndPost(canvas);
            mSurfaceIndex = (mSurfaceIndex == 0) ? 1 : 0;
            return  true;
        } catch (Exception e) {
            Log.d(TAG, "drawOnSurface() e =  " + e);
            return false;
        }
    }

    private Bitmap image2Bitmap(Image image) {
        if(image == null)
            return null;

        MeasureTime.start("toByteArray");
        // The buffer holds w*h luma bytes followed by w*h/2 chroma bytes; a 1280x720 frame gives
        // 921600 + 460800 = 1382400 bytes.
        byte[] yuvbytes = new byte [getCameraWidth()*getCameraHeight()*3/2];
        ByteBuffer bufferY = image.getPlanes()[0].getBuffer();
        ByteBuffer bufferV = image.getPlanes()[2].getBuffer();
        ByteBuffer bufferU = image.getPlanes()[1].getBuffer();
        // This fast path copies the luma plane whole with no per-row work. The YUV-to-RGB script
        // reads NV21, so the chroma follows interleaved: a byte of plane 2 (V), then of plane 1 (U).
        if (image.getPlanes()[1].getPixelStride()==1 &&
                image.getPlanes()[1].getRowStride() == getCameraWidth()/2 &&
                image.getPlanes()[2].getPixelStride() == 1 &&
                image.getPlanes()[2].getRowStride() == getCameraWidth()/2){
            int pos = 0;
            int len = getCameraWidth() * getCameraHeight();
            bufferY.get(yuvbytes, pos, len);
            pos += len;
            for (int i = 0; i < len / 4; i++) {
                yuvbytes[pos + 2 * i] = bufferV.get(i);
                yuvbytes[pos + 2 * i + 1] = bufferU.get(i);
            }
        }else{
            int w = getCameraWidth();
            int h = getCameraHeight();
            // The luma row stride can be larger than w. Each row is copied from its own stride
            // offset so any padding at the row end is dropped.
            int yRowStride =  image.getPlanes()[0].getRowStride();
            int yLen = w*h;
            for(int i=0;i<h;i++)
            {
                bufferY.position(i*yRowStride);
                bufferY.get(yuvbytes, w*i, w);
            }
            // Each chroma sample is read at its own plane's row and pixel stride, and each chroma
            // row of w bytes after the luma block interleaves plane 2 (V) and plane 1 (U) as NV21.
            int vRowStride = image.getPlanes()[2].getRowStride(), vPixelStride = image.getPlanes()[2].getPixelStride();
            int uRowStride = image.getPlanes()[1].getRowStride(), uPixelStride = image.getPlanes()[1].getPixelStride();
            for(int i=0;i<h/2;i++)
            {
                for (int j = 0; j < w / 2; j++) {
                    yuvbytes[w*i+yLen+2*j] = bufferV.get(i*vRowStride + j*vPixelStride);
                    yuvbytes[w*i+yLen+2*j+1] = bufferU.get(i*uRowStride + j*uPixelStride);
                }
            }
        }
        MeasureTime.pause("toByteArray");

        // The RenderScript buffers are built on the first frame only and are sized from that
        // frame. Later frames are expected to have the same size.
        if (mYuvType == null) {
            mYuvType = new Type.Builder(mRs, Element.U8(mRs)).setX(yuvbytes.length);
            mNV21Allocation = Allocation.createTyped(mRs, mYuvType.create(), Allocation.USAGE_SCRIPT);
            mRgbaType = new Type.Builder(mRs, Element.RGBA_8888(mRs)).setX(getCameraWidth()).setY(getCameraHeight());
            mRGBAllocation = Allocation.createTyped(mRs, mRgbaType.create(), Allocation.USAGE_SCRIPT);
        }

        MeasureTime.start("copyFrom");
        mNV21Allocation.copyFrom(yuvbytes);
        MeasureTime.pause("copyFrom");

        mScriptIntrinsicYuvToRGB.setInput(mNV21Allocation);
        mScriptIntrinsicYuvToRGB.forEach(mRGBAllocation);
        // The bitmap is allocated once and reused. Every frame overwrites the same object that the
        // caller stores in mBitmap.
        if (mBitmap == null)
            mBitmap = Bitmap.createBitmap(getCameraWidth(), getCameraHeight(), Bitmap.Config.ARGB_8888);

        MeasureTime.start("copyTo");
        mRGBAllocation.copyTo(mBitmap);
        MeasureTime.pause("copyTo");
        return mBitmap;
    }

    private void createImageReader() {
        // Closing the old reader first keeps it from delivering frames alongside the new one.
        if (mImageReader != null)
            mImageReader.close();

        startBackgroundThread();
        // The reader uses two buffers, which is the minimum that acquireLatestImage accepts.
        mImageReader = ImageReader.newInstance(getCameraWidth(), getCameraHeight(), ImageFormat.YUV_420_888,2);
        // Frames are handled on the background thread, not the UI thread.
        mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackgroundForImageReader");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    @SuppressLint("MissingPermission")
    private int setCameraConfig() {
        Log.i(TAG,"setCameraConfig");
        int ret = CAMERASTATE_SUCCESS;
        CameraManager manager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
        if (manager == null)
            return CAMERASTATE_SERVICE_NOT_FOUND;

        try {
            // Only the first camera that is not front-facing and has a stream map is used, because
            // the loop returns on that match.
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                // Skip front facing cameras.
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }

                StreamConfigurationMap map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null)
                    continue;

                // Pick the output size whose height is closest to DEFAULT_HEIGHT
                int smallestDiffHeight = FRAME_DIFF_MAXIMUM;
                Size[] sz = map.getOutputSizes(ImageFormat.YUV_420_888);
                for (int i=0; i<sz.length; i++) {
                    Log.v(TAG, String.format("Support size [%d], width = %d, height =%d", i, sz[i].getWidth(), sz[i].getHeight()));
                    int diffHeight = abs(sz[i].getHeight(), DEFAULT_HEIGHT);
                    // The strict comparison keeps the earlier size on a tie. Heights 1080, 720 and
                    // 480 pick 720 (difference 0).
                    if (diffHeight < smallestDiffHeight) {
                        mImageSize = new Size(sz[i].getWidth(), sz[i].getHeight());
                        smallestDiffHeight = diffHeight;
                    }
                }
                // If the camera lists no YUV sizes, mImageSize is still null here. The resulting
                // NullPointerException is reported as CAMERASTATE_UNKNOWN.
                Log.v(TAG, String.format("Support size width = %d, height =%d matched",
                        mImageSize.getWidth(), mImageSize.getHeight()));
                mRect = new Rect(0, 0, mImageSize.getWidth(), mImageSize.getHeight());
                mCameraId = cameraId;
                return ret;
            }
        } catch (CameraAccessException e) {
            return CAMERASTATE_CAMERA_ACCESS_EXCEPTION;
        } catch (NullPointerException e) {
            ret = CAMERASTATE_UNKNOWN;
        }
        return ret;
    }

    /**
     * Returns the distance between x and y, for example abs(1080, 720) = 360.
     */
    private int abs(int x, int y) {
        if (x > y)
            return x-y;
        else
            return y-x;
    }
}
