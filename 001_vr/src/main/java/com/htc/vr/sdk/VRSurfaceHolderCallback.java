/*
 * Bridges Android surface lifecycle callbacks to the static render state and native entry points
 * of RenderBase. surfaceDestroyed pauses first, then marks the surface unready before notifying
 * the Java and native sides. surfaceChanged maps the Android pixel format to a native format code
 * and reports the new size. It marks the surface ready only when the surface's shape fits the
 * requested orientation. On a ready surface with no custom context surface type and no existing
 * thread, it starts the VR main loop plus a listener thread that runs the exit flow when that loop
 * ends.
 */
package com.htc.vr.sdk;

import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;

class VRSurfaceHolderCallback
        implements SurfaceHolder.Callback
{
    /**
     * Static, so every instance shares these fields and the latest init or surfaceChanged call
     * wins. surfaceChanged dereferences mDisplay for its refresh rate and rotation, so init must
     * run before it.
     */
    protected static Display mDisplay = null;
    protected static float mWidth = 1.0f, mHeight = 1.0f;

    /**
     * Handed to VRMain when surfaceChanged starts the VR thread.
     */
    private VRAndroidContext mVRContext = null;
    /**
     * Resets the shared size to 1x1 until the first surfaceChanged reports the real size, and
     * stores the display and context that surfaceChanged relies on later.
     */
    public void init(Display display, VRAndroidContext context)
    {
        mWidth = 1.0f;
        mHeight = 1.0f;
        mDisplay = display;
        mVRContext = context;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder)
    {
        Log.v("WVR_renderbase", "surfaceCreated()");
        surfaceholder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.v("WVR_renderbase", "surfaceDestroyed()");
        // Call this *before* setting mIsSurfaceReady to 'false'
        RenderBase.handlePause();
        RenderBase.mIsSurfaceReady = false;
        RenderBase.onNativeSurfaceDestroyed();
        RenderBase.nativeSurfaceDestroyed();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int pixelFormat, int w, int h)
    {
        Log.v("WVR_renderbase", "surfaceChanged()");

        // Stays at this default code for A_8, LA_88, L_8 and any unrecognised format; only the
        // other listed formats pick a different code.
        int sdlFormat = 0x15151002; // SDL_PIXELFORMAT_RGB565 by default
        switch (pixelFormat) {
            case PixelFormat.A_8:
                Log.v("WVR_renderbase", "pixel format A_8");
                break;
            case PixelFormat.LA_88:
                Log.v("WVR_renderbase", "pixel format LA_88");
                break;
            case PixelFormat.L_8:
                Log.v("WVR_renderbase", "pixel format L_8");
                break;
            case PixelFormat.RGBA_4444:
                Log.v("WVR_renderbase", "pixel format RGBA_4444");
                sdlFormat = 0x15421002; // SDL_PIXELFORMAT_RGBA4444
                break;
            case PixelFormat.RGBA_5551:
                Log.v("WVR_renderbase", "pixel format RGBA_5551");
                sdlFormat = 0x15441002; // SDL_PIXELFORMAT_RGBA5551
                break;
            case PixelFormat.RGBA_8888:
                Log.v("WVR_renderbase", "pixel format RGBA_8888");
                sdlFormat = 0x16462004; // SDL_PIXELFORMAT_RGBA8888
                break;
            case PixelFormat.RGBX_8888:
                Log.v("WVR_renderbase", "pixel format RGBX_8888");
                sdlFormat = 0x16261804; // SDL_PIXELFORMAT_RGBX8888
                break;
            case PixelFormat.RGB_332:
                Log.v("WVR_renderbase", "pixel format RGB_332");
                sdlFormat = 0x14110801; // SDL_PIXELFORMAT_RGB332
                break;
            case PixelFormat.RGB_565:
                Log.v("WVR_renderbase", "pixel format RGB_565");
                sdlFormat = 0x15151002; // SDL_PIXELFORMAT_RGB565
                break;
            case PixelFormat.RGB_888:
                Log.v("WVR_renderbase", "pixel format RGB_888");
                sdlFormat = 0x16161804; // SDL_PIXELFORMAT_RGB888
                break;
            default:
                Log.v("WVR_renderbase", "pixel format unknown " + pixelFormat);
                break;
        }
        mWidth = w;
        mHeight = h;
        // The resize is reported before the orientation check, so native code learns the new size
        // and format even for a surface that is then skipped and never marked ready.
        RenderBase.onNativeResize(w, h, sdlFormat, mDisplay.getRefreshRate());
        Log.v("WVR_renderbase", "Window size: " + w + "x" + h);

        boolean skip = false;
        int requestedOrientation = RenderBase.mActivity.getRequestedOrientation();
        Log.i("WVR_renderbase", "requestedOrientation: " + requestedOrientation);
        Log.i("WVR_renderbase", "rotation: " + mDisplay.getRotation());

        // Skip when the surface size doesn't match the requested orientation
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            if (mWidth > mHeight) {
                skip = true;
            }
        } else if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            if (mWidth < mHeight) {
                skip = true;
            }
        }

        // Special patch for (nearly) square resolutions
        if (skip) {
            // Example: a 1080x1200 surface with landscape requested is a mismatch, but 1200/1080
            // is about 1.11, below 1.2, so it is accepted anyway. A 1080x1920 surface gives about
            // 1.78 and stays skipped.
            double min = Math.min(mWidth, mHeight);
            double max = Math.max(mWidth, mHeight);

            if ((max / min) < 1.2) {
                Log.v("WVR_renderbase", "Don't skip on such aspect-ratio. Could be a square resolution.");
                skip = false;
            }
        }

        if (skip) {
            // Surface is not ready.
            // Only transition to ready state if the current
            // orientation matches the window size
            Log.v("WVR_renderbase", "Skip .. Surface is not ready.");
            return;
        }

        // While paused with no VR thread, this returns before mIsSurfaceReady is set, so nothing
        // is notified and no thread is started from this call.
        if (RenderBase.mIsInPause && null == RenderBase.mVRThread) {
            Log.i("WVR_renderbase", "mIsInPause is true, invalid state, ignore surfaceChanged flow.");
            return;
        }

        /* Surface is ready */
        RenderBase.mIsSurfaceReady = true;

        // Order matters here: the ready flag is set, then the Java side is notified, then the
        // native side, and only then may the VR thread start.
        RenderBase.onNativeSurfaceChanged();

        // invoke nativeSurfaceChanged() after surface is created.
        RenderBase.nativeSurfaceChanged();

        // mVRThread ends up holding the listener thread, not the VRMain thread. Once it is set,
        // later surfaceChanged calls start no second loop.
        if (RenderBase.mSingleton.getCustomContextSurfaceType() == RenderBase.NO_CUSTOM_CONTEXTSURFACE_TYPE
            && null == RenderBase.mVRThread) {
            Log.v("WVR_renderbase", "mCustomContextSurfaceType is 0, create thread in WVR java layer!");

            // create a thread in java layer for most of VR Applications.
            final Thread vrThread = new Thread(new VRMain(this.mVRContext), "VRThread");
            vrThread.start();

            // The listener blocks on join until the VR loop returns. The finally block also runs
            // when the join is interrupted, so the exit flow follows either way unless the exit
            // began on the Java side.
            RenderBase.mVRThread = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    try {
                        vrThread.join();
                    } catch (Exception e) {
                        // do nothing if VRThread is interrupted
                    } finally {

                        // if application calls exit() on java layer, do not call quitting flow.
                        if (!RenderBase.mExitCalledFromJava) {
                            // Quit the application
                            RenderBase.handleNativeExit();
                        }
                    }
                }
            }, "VRThreadListener");

            RenderBase.mVRThread.start();
        }

        /* If the surface has been previously destroyed by onPause(),
         * but the surface is now back and has focus, trigger the
         * post-focus-changed actions */
        if (RenderBase.mHasFocus && !RenderBase.mIsPaused) {
            // Together with the branch below, and with mIsSurfaceReady just set to true,
            // handleResume runs whenever the window has focus, paused or not. Without focus
            // nothing resumes here.
            RenderBase.handleResume();
        } else if (RenderBase.mIsPaused && RenderBase.mIsSurfaceReady && RenderBase.mHasFocus) {
            // the surface is recovered while paused and the window holds focus: resume anyway
            RenderBase.handleResume();
        }
    }
}
