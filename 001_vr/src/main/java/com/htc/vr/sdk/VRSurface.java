/*
 * Connects an Android SurfaceView's lifecycle callbacks to the static state and native hooks in
 * RenderBase. The constructor registers the view as its own holder callback, takes focus and picks
 * a display, which is shared statically with the size fields. surfaceChanged maps the Android
 * pixel format to a native code, reports the size and refresh rate, then decides whether the
 * surface counts as ready. On first readiness it starts the VR worker thread plus a listener
 * thread and may resume rendering. surfaceDestroyed pauses and clears readiness before the native
 * destroy hooks run.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

class VRSurface extends SurfaceView implements SurfaceHolder.Callback {
    private VRAndroidContext mVRContext;
    /**
     * Static, so every instance shares the display, and the last constructor to run wins.
     */
    protected static Display mDisplay;
    /**
     * Width and height start at 1.0 and hold those values until surfaceChanged stores the real
     * pixel size.
     */
    protected static float mHeight;
    protected static float mWidth;

    public VRSurface(Context context, VRAndroidContext vrContext) {
        super(context);
        getHolder().addCallback(this);
        this.mVRContext = vrContext;
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        // The link display from RenderBase is preferred, and the default window display is used
        // only when that returns null.
        mDisplay = RenderBase.mSingleton.getLinkDisplay();
        if (mDisplay == null) {
            mDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }
        mHeight = 1.0f;
        mWidth = 1.0f;
    }

    public void handleResume() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public Surface getNativeSurface() {
        return getHolder().getSurface();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.v("WVR_renderbase", "surfaceCreated()");
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v("WVR_renderbase", "surfaceDestroyed()");
        // Clearing the ready flag means a later surfaceChanged must set it again before the resume
        // checks there can see a usable surface.
        RenderBase.handlePause();
        RenderBase.mIsSurfaceReady = false;
        RenderBase.onNativeSurfaceDestroyed();
        RenderBase.nativeSurfaceDestroyed();
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.v("WVR_renderbase", "surfaceChanged()");
        // This default stays for formats without their own value (A_8, L_8, LA_88 and unknown
        // codes), so they are reported the same as RGB_565.
        int nativePixelFormat = 353701890;
        switch (format) {
            case PixelFormat.RGBA_8888:
                Log.v("WVR_renderbase", "pixel format RGBA_8888");
                nativePixelFormat = 373694468;
                break;
            case PixelFormat.RGBX_8888:
                Log.v("WVR_renderbase", "pixel format RGBX_8888");
                nativePixelFormat = 371595268;
                break;
            case PixelFormat.RGB_888:
                Log.v("WVR_renderbase", "pixel format RGB_888");
                nativePixelFormat = 370546692;
                break;
            case PixelFormat.RGB_565:
                Log.v("WVR_renderbase", "pixel format RGB_565");
                nativePixelFormat = 353701890;
                break;
            case PixelFormat.RGBA_5551:
                Log.v("WVR_renderbase", "pixel format RGBA_5551");
                nativePixelFormat = 356782082;
                break;
            case PixelFormat.RGBA_4444:
                Log.v("WVR_renderbase", "pixel format RGBA_4444");
                nativePixelFormat = 356651010;
                break;
            case PixelFormat.A_8:
                Log.v("WVR_renderbase", "pixel format A_8");
                break;
            case PixelFormat.L_8:
                Log.v("WVR_renderbase", "pixel format L_8");
                break;
            case PixelFormat.LA_88:
                Log.v("WVR_renderbase", "pixel format LA_88");
                break;
            case PixelFormat.RGB_332:
                Log.v("WVR_renderbase", "pixel format RGB_332");
                nativePixelFormat = 336660481;
                break;
            default:
                Log.v("WVR_renderbase", "pixel format unknown " + format);
                break;
        }

        // The static size is updated before onNativeResize, and the orientation check below reads
        // these stored values.
        mWidth = (float) width;
        mHeight = (float) height;
        RenderBase.onNativeResize(width, height, nativePixelFormat, mDisplay.getRefreshRate());
        Log.v("WVR_renderbase", "Window size: " + width + "x" + height);
        boolean shouldIgnore = false;
        int activityOrientation = RenderBase.mActivity.getRequestedOrientation();
        Log.i("WVR_renderbase", "requestedOrientation: " + activityOrientation);
        Log.i("WVR_renderbase", "rotation: " + mDisplay.getRotation());
        // A size whose shape contradicts a requested portrait or landscape orientation is treated
        // as not yet ready, as the log below says. Other requested orientations never skip.
        if (activityOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            if (activityOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                if (mWidth > mHeight) {
                    shouldIgnore = true;
                }
            } else if (activityOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && mWidth < mHeight) {
                shouldIgnore = true;
            }
        }

        if (shouldIgnore) {
            // Worked example: a landscape request with a 1080x1200 surface gives 1200/1080 ≈ 1.11,
            // below 1.2, so it is not skipped. A 1080x1920 surface gives about 1.78 and is
            // skipped.
            double shortEdge = (double) Math.min(mWidth, mHeight);
            double longEdge = (double) Math.max(mWidth, mHeight);
            double aspectRatio = longEdge / shortEdge;
            if (aspectRatio < 1.2d) {
                Log.v("WVR_renderbase", "Don't skip on such aspect-ratio. Could be a square resolution.");
                shouldIgnore = false;
            }
        }

        if (shouldIgnore) {
            Log.v("WVR_renderbase", "Skip .. Surface is not ready.");
        } else if (!RenderBase.mIsInPause || RenderBase.mVRThread != null) {
            RenderBase.mIsSurfaceReady = true;
            RenderBase.onNativeSurfaceChanged();
            RenderBase.nativeSurfaceChanged();
            // The thread is created only without a custom context surface type and only once,
            // because mVRThread stays non-null afterwards.
            if (RenderBase.mSingleton.getCustomContextSurfaceType() == RenderBase.NO_CUSTOM_CONTEXTSURFACE_TYPE && RenderBase.mVRThread == null) {            Log.v("WVR_renderbase", "mCustomContextSurfaceType is 0, create thread in WVR java layer!");
            final Thread vrThread = new Thread(new VRMain(this.mVRContext), "VRThread");
            vrThread.start();
            // mVRThread holds this listener, not the worker. The listener waits for the worker to
            // end, then triggers the native exit path unless exit was started from Java.
            RenderBase.mVRThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        vrThread.join();
                    } catch (Exception e) {
                    } finally {
                        // An exception from join is swallowed, but this finally block still runs.
                        if (!RenderBase.mExitCalledFromJava) {
                            RenderBase.handleNativeExit();
                        }
                    }
                }
            }, "VRThreadListener");
            RenderBase.mVRThread.start();
        }

            // Resume once the surface is ready and the window has focus.
            if (RenderBase.mHasFocus && !RenderBase.mIsPaused) {
                RenderBase.handleResume();
            }else if(RenderBase.mIsPaused && RenderBase.mIsSurfaceReady && RenderBase.mHasFocus){
                RenderBase.handleResume();
            }

        } else {
            Log.i("WVR_renderbase", "mIsInPause is true, invalid state, ignore surfaceChanged flow.");
        }
    }
}
