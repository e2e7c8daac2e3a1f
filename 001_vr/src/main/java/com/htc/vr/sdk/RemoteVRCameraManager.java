package com.htc.vr.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.util.Log;

import com.htc.vr.core.DeprecatedCameraInfo;
import com.htc.vr.core.IVRCamera;
import com.htc.vr.core.IVRCameraListener;
import com.htc.vr.core.IVRCameraManager;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class RemoteVRCameraManager extends VRClientCameraManager {
  private static final String TAG = "RemoteVRCameraManager";
  private Context mContext;
  private IVRCameraManager mIVRCameraManager;
  private IVRCamera mIVRCamera;
  /**
   * The same Binder instance is passed as the token to every IVRCamera call, so register and
   * unregister calls carry one token.
   */
  private android.os.IBinder mBinder = new android.os.Binder();


  /**
   * An {@link android.media.ImageReader} that handles YUV_420_888 image.
   */
  private ImageReader mImageReader;
  /**
   * Guards the image reader's lifetime: frame copies and releaseSurface both hold it, so the
   * reader is never closed while a frame is being copied.
   */
  Object ImageReaderSync = new Object();

  /**
   * The {@link com.htc.vr.core.DeprecatedCameraInfo} identifies the camera image meta data.
   */
  private DeprecatedCameraInfo mDeprecatedCameraInfo = null;

  private int NumOfReport = 0;

  private long imageTimestamp;
  /**
   * An additional thread for running tasks that shouldn't block the UI.
   */
  private HandlerThread mBackgroundThread = null;
  /**
   * A {@link android.os.Handler} for running tasks in the background.
   */
  private Handler mBackgroundHandler = null;

  /**
   * Starts a background thread and its {@link android.os.Handler}.
   */
  private void startBackgroundThread() {
    mBackgroundThread = new HandlerThread("CameraBackgroundForImageReader");
    mBackgroundThread.start();
    mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
  }

  /**
   * Stops the background thread and its {@link android.os.Handler}.
   */
  private void stopBackgroundThread() {
    // If join is interrupted, both fields keep their old values.
    if (null != mBackgroundThread) {
      mBackgroundThread.quitSafely();
      try {
        mBackgroundThread.join();
        mBackgroundThread = null;
        mBackgroundHandler = null;
      } catch (final InterruptedException e) {
        Log.w(TAG, "InterruptedException in stopBackgroundThread!", e);
      }
    }
  }

  public RemoteVRCameraManager(Context context, IVRCameraManager mgr) {
    super(context, mgr);
    mHasCameraBinder = true;
    mContext = context;
    mIVRCameraManager = mgr;
    nativeInit();
  }

  private void registerCameraListener() {
    Log.d(TAG, "IVRCameraManager::registerCameraListener");
    try {
      mIVRCameraManager.registerCameraListener(mListener);
    } catch (RemoteException e) {
      Log.e(TAG, "registerCameraListener", e);
    }
  }

  private void unregisterCameraListener() {
    Log.d(TAG, "IVRCameraManager::unregisterCameraListener");
    try {
      mIVRCameraManager.unregisterCameraListener(mListener);
    } catch (RemoteException e) {
      Log.e(TAG, "unregisterCameraListener", e);
    }
  }

  public boolean isCameraAvaliable = false;
  private Object mLock = new Object();

  public IVRCamera getIVRCamera() {
    Log.d(TAG, "RemoteVRCameraManager::getIVRCamera");
    // Waiters are woken by the listener callbacks, which update mIVRCamera under the same lock.
    synchronized (mLock) {
      Log.d(TAG, "RemoteVRCameraManager::getIVRCamera : mIVRCamera - wait() +");
      try {
        // The loop rechecks after each wake-up, so spurious wake-ups and onCameraUnavailable's
        // notifyAll keep the caller waiting. It blocks until a camera has been reported.
        while (mIVRCamera == null) {
          mLock.wait();
        }
      } catch (InterruptedException e) {
        // On interrupt, this returns whatever mIVRCamera holds, which may be null.
        Log.d(TAG, "InterruptedExceptione during getIVRCamera()", e);
      }
      Log.d(TAG, "RemoteVRCameraManager::getIVRCamera : mIVRCamera - wait() -");
      return mIVRCamera;
    }
  }

  /**
   * This callback object will be called on multiple threads simultaneously.
   */
  public IVRCameraListener mListener = new IVRCameraListener.Stub() {
    // Runs on binder threads; notifyAll wakes every thread blocked in getIVRCamera.
    @Override
    public void onCameraAvailable(IVRCamera camera) {
      Log.d(TAG, "IVRCameraListener::onCameraAvailable ivrcamera : " + camera.asBinder());
      synchronized (mLock) {
        mIVRCamera = camera;
        mLock.notifyAll();
      }
    }

    @Override
    public void onCameraUnavailable(IVRCamera camera) {
      Log.d(TAG, "IVRCameraListener::onCameraUnavailable : mIVRCamera set to null");
      synchronized (mLock) {
        mIVRCamera = null;
        mLock.notifyAll();
      }
    }
  };

  /* VRCamera */

  /**
   * Get X resolution of passthrough camera.
   *
   * @return A int of X resolution
   */
  @Override
  public int getCameraImageWidth() {
    // Returns 0 when camera permission is missing or the remote query fails.
    if (getVRCameraInfo() != null) {
      return mDeprecatedCameraInfo.getImgWidth();
    }
    return 0;
  }

  /**
   * Get Y resolution of passthrough camera.
   *
   * @return A int of Y resolution
   */
  @Override
  public int getCameraImageHeight() {
    if (getVRCameraInfo() != null) {
      return mDeprecatedCameraInfo.getImgHeight();
    }
    return 0;
  }

  /**
   * Get the format of camera images.
   *
   * @return A int of the format of camera image.
   */
  @Override
  public int getCameraImageFormat() {
    if (getVRCameraInfo() != null) {
      return mDeprecatedCameraInfo.getImgFormat();
    }
    return 0;
  }

  /**
   * Get the type of passthrough image.
   *
   * @return A int of the type of passthrough image.
   */
  @Override
  public int getCameraImageType() {
    if (getVRCameraInfo() != null) {
      return mDeprecatedCameraInfo.getImgType();
    }
    return 0;
  }


  /**
   * Get VR camera information.
   *
   * @return A {@link com.htc.vr.core.DeprecatedCameraInfo} structure that contains the
   * VR camera information.
   */
  private DeprecatedCameraInfo getVRCameraInfo() {
    // The permission is checked on every call, even when the info is already cached.
    if (mContext.checkSelfPermission(Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
      Log.e(TAG, "Please grant Android Camera Permission first");
      return null;
    }
    // The first successful result is cached and never refreshed.
    if (mDeprecatedCameraInfo != null) {
      return mDeprecatedCameraInfo;
    }
    try {
      Log.d(TAG, "[BC] getVRCameraInfo, call IVRCamera::getVRCameraInfo");
      // This may block until the listener reports a camera.
      Bundle bundle = getIVRCamera().getVRCameraInfo(mBinder);
      mDeprecatedCameraInfo = DeprecatedCameraInfo.Companion.from(bundle);
      Log.i(TAG, "getVRCameraInfo " + mDeprecatedCameraInfo.toString());
      return mDeprecatedCameraInfo;
    } catch (RemoteException e) {
      Log.e(TAG, "getVRCameraInfo RemoteException", e);
      return null;
    }
  }

  /**
   * Start VR camera.
   *
   * @return A int indicates the state of the operation. 0 for success.
   */
  @Override
  public synchronized int startCamera() {
    Log.i(TAG, "RemoteVRCameraManager synchronized startCamera change setupSurface");
    // Returns 7 when already started, 0 on success and 99 on any failure.
    if (mCameraStarted) {
      // already started
      return VRCamera.CAMERASTATE_ALREADY_IN_USE;
    }

    try {
      // setupSurface loads the camera info if no size query has done it yet.
      if (setupSurface()==true) {
        Log.d(TAG, "[BC] startCamera, call IVRCamera::registerImageUpdateSurface");
        getIVRCamera().registerImageUpdateSurface(mBinder, mImageReader.getSurface());
        mCameraStarted = true;
        return VRCamera.CAMERASTATE_SUCCESS;
      } else {
        Log.w(TAG, "startCamera encounter error when setupSurface, return VRCamera.CAMERASTATE_UNKNOWN");
        return VRCamera.CAMERASTATE_UNKNOWN;
      }
    } catch (RemoteException e) {
      Log.e(TAG, "startCamera RemoteException", e);
      releaseSurface();
    }
    return VRCamera.CAMERASTATE_UNKNOWN;
  }

  @Override
  public boolean startCameraFromNative() {
    if (mContext.checkSelfPermission(Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
      Log.e(TAG, "Please grant Android Camera Permission first");
      return false;
    }
    Log.i(TAG, "RemoteVRCameraManager startCameraFromNative");
    // mUserStarted records a start made through this path; repeated calls return true without
    // restarting.
    if (mUserStarted) return true;
    try {
      int state = startCamera();
      if (state == VRCamera.CAMERASTATE_SUCCESS) {
        Log.i(TAG, "RemoteVRCameraManager startCameraFromNative return true");
        mUserStarted = true;
      } else {
        Log.i(TAG, "RemoteVRCameraManager startCameraFromNative return false");
        return false;
      }

    } catch (Exception e) {
      Log.e(TAG, "got exception", e);
      return false;
    }
    return true;
  }

  /**
   * Stop VR camera.
   */
  @Override
  public synchronized void stopCamera() {
    Log.i(TAG, "RemoteVRCameraManager synchronized stopCamera");
    if (!mCameraStarted) {
      return;
    }
    mCameraStarted = false;
    try {
      Log.d(TAG, "[BC] stopCamera, call IVRCamera::unregisterImageUpdateSurface");
      // Unregistering happens before the surface is released. The finally block releases it even
      // if the remote call throws. A camera reported unavailable took the registration with it,
      // so there is nothing to wait for.
      IVRCamera camera;
      synchronized (mLock) {
        camera = mIVRCamera;
      }
      if (camera != null) {
        camera.unregisterImageUpdateSurface(mBinder);
      }
      Log.i(TAG, "IVRCameraManager stopCamera");
    } catch (RemoteException e) {
      Log.e(TAG, "stopCamera RemoteException", e);
    } finally {
      releaseSurface();
    }
  }

  @Override
  public void stopCameraFromNative() {
    Log.i(TAG, "RemoteVRCameraManager stopCameraFromNative");
    // Only a start made by startCameraFromNative is undone here.
    if (!mUserStarted) {
      return;
    }

    try {
      stopCamera();
      mUserStarted = false;
    } catch (Exception e) {
      Log.e(TAG, "got exception", e);
    }
  }

  /**
   * Get back stereo camera intrinsic.
   *
   * @return A float array of the intrinsic, or null on failure
   */
  @Override
  public float[] getCameraIntrinsic() {
    Log.i(TAG, "RemoteVRCameraManager getCameraIntrinsic with getStereoCameraIntrinsic binder");
    try {
      Log.d(TAG, "IVRCameraManager getCameraIntrinsic");
      Log.d(TAG, "[BC] getCameraIntrinsic, call IVRCamera::getSteroCameraIntrinsic");
      return getIVRCamera().getStereoCameraIntrinsic(mBinder);
    } catch (RemoteException e) {
      Log.e(TAG, "getCameraIntrinsic RemoteException", e);
    }
    return null;
  }

  @Override
  public void initCameraResource() {
    Log.i(TAG, "initCameraResource - registerCameraListener");
    registerCameraListener();
  }

  @Override
  public void releaseCameraResource() {
    Log.i(TAG, "releaseCameraResource - unregisterCameraListener");
    unregisterCameraListener();
  }

  /**
   * ImageReader OnImageAvailableListener implement
   */
  private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
    @Override
    public void onImageAvailable(ImageReader reader) {
      synchronized (ImageReaderSync) {
        // This drops older queued frames and returns null when none is ready.
        final Image tmp = reader.acquireLatestImage();
        if (tmp == null) {
          return;
        }
        // The timestamp is read before the image can be closed.
        imageTimestamp = tmp.getTimestamp();
        try {
          if (reader.getWidth() != mDeprecatedCameraInfo.getImgWidth() || reader.getHeight() != mDeprecatedCameraInfo.getImgHeight()) {
            Log.e(TAG, String.format("Invalid image width/height, mSize(%d, %d) " +
                            "return size(%d, %d)", mDeprecatedCameraInfo.getImgWidth(), mDeprecatedCameraInfo.getImgHeight(),
                    reader.getWidth(), reader.getHeight()
            ));
            // Closed here because the return skips the close at the end.
            tmp.close();
            return;
          }
          int imgFormat = reader.getImageFormat();
          // 4:2:0 needs width*height luma bytes plus half that for chroma. For example, 640x480
          // gives 307200 + 153600 = 460800 bytes.
          int YUV_Size = mDeprecatedCameraInfo.getImgWidth() * mDeprecatedCameraInfo.getImgHeight() * 3 / 2;
          final byte[] yuvbytes = new byte[mDeprecatedCameraInfo.getImgWidth() * mDeprecatedCameraInfo.getImgHeight() * 3 / 2];

          ByteBuffer yPlane = tmp.getPlanes()[0].getBuffer();
          ByteBuffer uPlane = tmp.getPlanes()[1].getBuffer();
          ByteBuffer vPlane = tmp.getPlanes()[2].getBuffer();
          // If the U and V planes are tightly packed, the Y, U and V planes are copied
          // one after another; otherwise they are copied row by row.
          if (tmp.getPlanes()[1].getPixelStride() == 1 && tmp.getPlanes()[1].getRowStride() == mDeprecatedCameraInfo.getImgWidth() / 2 &&
                  tmp.getPlanes()[2].getPixelStride() == 1 && tmp.getPlanes()[2].getRowStride() == mDeprecatedCameraInfo.getImgWidth() / 2) {
            int offset = 0;
            int numBytes = mDeprecatedCameraInfo.getImgWidth() * mDeprecatedCameraInfo.getImgHeight();
            // The Y, U and V planes are copied in that order, with each chroma plane's remaining
            // bytes.
            yPlane.get(yuvbytes, offset, numBytes);
            offset += numBytes;
            numBytes = uPlane.remaining();
            uPlane.get(yuvbytes, offset, numBytes);
            offset += numBytes;
            numBytes = vPlane.remaining();
            vPlane.get(yuvbytes, offset, numBytes);
          } else {
            int width = mDeprecatedCameraInfo.getImgWidth();
            int height = mDeprecatedCameraInfo.getImgHeight();
            // The Y rows are copied without their row padding.
            int rowStride = tmp.getPlanes()[0].getRowStride();
            for (int r = 0; r < height; r++) {
              yPlane.position(r * rowStride);
              yPlane.get(yuvbytes, r * width, width);
            }
            VRAndroidCamera2.packChroma(tmp, yuvbytes, width, height);
          }
          mCallback.onFrameAvailable(yuvbytes, reader.getWidth(), reader.getHeight(), imageTimestamp);
        } catch (IllegalStateException | BufferUnderflowException | IndexOutOfBoundsException e) {
          Log.w(TAG, "Frame not copied", e);
        } catch (NullPointerException e) {
          Log.w(TAG, "Image reader is closed!", e);
        }
        // The image is closed even after a caught exception, returning its buffer to the reader so
        // later frames can be acquired.
        tmp.close();
      }
    }
  };

  /**
   * To setup ImageReader
   */
  private boolean setupSurface() {
    Log.i(TAG, "setupSurface");
    if (getVRCameraInfo() == null) {
      return false;
    }
    // This rejects the size only when both dimensions are zero.
    if (mDeprecatedCameraInfo.getImgWidth() == 0 && mDeprecatedCameraInfo.getImgHeight() == 0) {
      Log.e(TAG, "setupSurface with wrong size (width,height)=("
              + mDeprecatedCameraInfo.getImgWidth() + "," + mDeprecatedCameraInfo.getImgHeight() + ")");
      return false;
    }
    // The handler must exist before it is passed to setOnImageAvailableListener below.
    startBackgroundThread();
    // Two buffers let acquireLatestImage skip stale frames while one image is held.
    mImageReader = ImageReader.newInstance(mDeprecatedCameraInfo.getImgWidth(), mDeprecatedCameraInfo.getImgHeight(),
            ImageFormat.YUV_420_888, 2);
    mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
    Log.i(TAG, "registerImageUpdateSurface to WaveVR server");
    return true;
  }

  private void releaseSurface() {
    Log.i(TAG, "releaseSurface");
    // Holding the lock means an in-progress frame copy finishes before the reader is closed.
    synchronized (ImageReaderSync) {
      if (null != mImageReader) {
        mImageReader.close();
        mImageReader = null;
      }
    }
    // The join runs outside the lock: a frame callback still queued on the thread takes the lock,
    // finds the reader closed and returns.
    Log.i(TAG, "stopBackgroundThread after ImageReaderSync");
    stopBackgroundThread();
  }
}
