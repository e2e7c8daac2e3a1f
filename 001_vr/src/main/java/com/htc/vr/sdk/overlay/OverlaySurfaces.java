/*
 * Manages overlay surfaces keyed by id, each backed by two external textures whose frames are
 * handed to the native VR platform. The constructor captures the caller's current EGL context and
 * config and starts a handler thread that shares that context. add, remove, setSurfaceSize and
 * quit hand their GL work to that thread through runOnThreadSync. Frame callbacks are delivered on
 * the same handler, which latches each image and passes it to nativeSetOverlayEGLImage with the
 * surface's latest size, pose and timestamp. Public methods lock the instance, pose data is also
 * guarded by each surface's mSync, and no handler-using method may follow quit.
 */
package com.htc.vr.sdk.overlay;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.htc.vr.sdk.VRPlatform;
import com.htc.vr.sdk.util.CustomizeHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class OverlaySurfaces {
    /**
     * Pairs two texture names, each with its own SurfaceTexture and Surface, sharing one id, size
     * and pose that are sent with every frame from either texture.
     */
    class OverlaySurface {
        int[]            mTextName = new int[2];
        SurfaceTexture[] mSurfaceTexture = new SurfaceTexture[2];
        Surface[]        mSurface = new Surface[2];
        /**
         * mTimestamp and mPose are written together in setPose and read together in
         * onFrameAvailable, both under mSync, so a frame never pairs a pose with another call's
         * timestamp; mPose stays null until the first setPose.
         */
        long             mTimestamp;
        float[]          mPose;
        int              mId;
        int              mWidth;
        int              mHeight;
        final Object     mSync  = new Object();

        OverlaySurface(final int id, final int[] textName) {
            mId = id;
            mWidth = 0;
            mHeight = 0;
            for(int i = 0; i< 2; i++) {
                mTextName[i] = textName[i];
                final int texture = mTextName[i];
                // SurfaceTexture(int) attaches to the texture in the GL context current on the
                // calling thread, which is why add builds this object inside its EGL-thread
                // runnable.
                mSurfaceTexture[i] = new SurfaceTexture(texture);
                mSurfaceTexture[i].setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        // Errors from latching or the native call are only logged, so one bad
                        // frame does not end the handler's callbacks.
                        try {
                            synchronized(mSync) {
                                surfaceTexture.updateTexImage();
                                // Both textures report the same id and are told apart only by the
                                // texture name.
                                VRPlatform.nativeSetOverlayEGLImage(mContextId, id, texture, mWidth, mHeight, mPose, mTimestamp);
                            }
                        } catch(Exception e) {
                            Log.w(TAG, "onFrameAvailable e = " + e);
                        }
                    }
                }, mEglHandler);
                mSurface[i] = new Surface(mSurfaceTexture[i]);
            }
        }

        /**
         * Copies the caller's array so later changes to it do not reach frames already queued.
         */
        void setPose(float[] motionTracking, long timestamp) {
            synchronized(mSync) {
                if(mPose == null) {
                    mPose = new float[motionTracking.length];
                }
                mPose = Arrays.copyOf(motionTracking, motionTracking.length);
                mTimestamp = timestamp;
            }
        }

        /**
         * Must run on the EGL thread; quit and remove call it only from runnables passed to
         * runOnThreadSync.
         */
        void release() {
            for(int i = 0; i< 2; i++) {
                int[] temp = {mTextName[i]};
                GLES30.glDeleteTextures(1, temp, 0);
                if (null != mSurfaceTexture[i]) {
                    mSurfaceTexture[i].detachFromGLContext();
                    mSurfaceTexture[i].release();
                }
                mSurfaceTexture[i] = null;
                if (null != mSurface[i]) {
                    mSurface[i].release();
                }
                mSurface[i] = null;
            }
        }
    };
    private static final String TAG = "OverlaySurfaces";
    /**
     * Changed only inside runnables run through runOnThreadSync, and read by methods holding the
     * instance lock.
     */
    private List<OverlaySurface> mOverlaySurfaces = new ArrayList<OverlaySurface>();
    private CustomizeHandler mEglHandler;
    /**
     * Passed unchanged to the native call with every frame.
     */
    private int              mContextId;

    /**
     * Must be called on a thread with a current EGL context, otherwise it throws
     * IllegalArgumentException.
     */
    public OverlaySurfaces(int contextId) {
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLContext context = EGL14.eglGetCurrentContext();
        EGLSurface surf = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw new IllegalArgumentException("EGL context is null");
        }
        int[] config = new int[1];
        // The config id of the current draw surface lets the new thread be set up to match the
        // caller's context.
        EGL14.eglQuerySurface(display, surf, EGL14.EGL_CONFIG_ID, config, 0);

        mContextId = contextId;
        HandlerThread eglThread = new HandlerThread("Overlay EGL Thread");
        eglThread.start();
        mEglHandler = new CustomizeHandler(eglThread.getLooper());
        mEglHandler.setConfigFromSurface(config[0]);
        mEglHandler.shareEGLContext(context);
    }

    /**
     * Releases every surface's textures on the EGL thread before stopping it; the handler is then
     * null, so a later add, remove or setSurfaceSize throws NullPointerException.
     */
    public synchronized void quit() {
        mEglHandler.runOnThreadSync(new Runnable() {
            @Override
            public void run() {
                for(OverlaySurface os : mOverlaySurfaces) {
                    os.release();
                }
            }
        });
        mOverlaySurfaces.clear();
        mEglHandler.quit();
        mEglHandler = null;
    }

    /**
     * add does not reject an existing id; with duplicates, every lookup finds the one added first.
     */
    public synchronized boolean containsId(int id) {
        for(OverlaySurface os : mOverlaySurfaces) {
            if(os.mId == id) {
                return true;
            }
        }
        return false;
    }

    public synchronized void add(final int id) {
        mEglHandler.runOnThreadSync(new Runnable() {
            @Override
            public void run() {
                // Two external OES textures with identical state, linear filtering and edge
                // clamping, are created for each overlay.
                int[] texNames = new int[2];
                int[] textName_src = new int[1];
                GLES30.glGenTextures(1, textName_src, 0);
                GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textName_src[0]);
                //Common texture state
                GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GL11.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GL11.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

                int[] textName_dst = new int[1];
                GLES30.glGenTextures(1, textName_dst, 0);
                GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textName_dst[0]);
                //Common texture state
                GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GL11.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GL11.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                // Index 0 holds the first texture and index 1 the second, matching the order of
                // the Surfaces returned by getSurface.
                texNames[0] = textName_src[0];
                texNames[1] = textName_dst[0];
                OverlaySurface overlaySurface = new OverlaySurface(id, texNames);
                mOverlaySurfaces.add(overlaySurface);
                Log.d(TAG, "add() done mOverlaySurfaces.size() = " + mOverlaySurfaces.size());
            }
        });
    }

    /**
     * The id must already exist: for an unknown id getOverlaySurface returns null and release()
     * throws inside the runnable.
     */
    public synchronized void remove(final int id) {
        mEglHandler.runOnThreadSync(new Runnable() {
            @Override
            public void run() {
                OverlaySurface os = getOverlaySurface(id);
                os.release();
                mOverlaySurfaces.remove(os);
                Log.d(TAG, "remove() done mOverlaySurfaces.size() = " + mOverlaySurfaces.size());
            }
        });
    }

    /**
     * Returns true only when both Surfaces are valid; the id must exist, since getSurface returns
     * null otherwise.
     */
    public synchronized boolean isSurfaceValid(int id) {
        Surface[] surfaces = getSurface(id);
        for(Surface s : surfaces) {
            if (s.isValid() == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the surface's own two-element array, not a copy, or null for an unknown id.
     */
    public synchronized Surface[] getSurface(int id) {
        for(OverlaySurface os : mOverlaySurfaces) {
            if(os.mId == id) {
                return os.mSurface;
            }
        }
        return null;
    }

    /**
     * An unknown id is logged and ignored. For id 3 with 1024 x 512, both SurfaceTextures get a
     * 1024 x 512 default buffer size, and every later frame reports 1024 and 512 to the native
     * side.
     */
    public synchronized void setSurfaceSize(int id, final int width, final int height) {
        final OverlaySurface overlaySurface = getOverlaySurface(id);
        if(overlaySurface == null) {
            Log.e(TAG, "setSurfaceSize() cannot not overlaySurface which id = " + id);
            return;
        }
        Log.d(TAG, "setSurfaceSize() id = " + id + " width = " + width + " height = " + height);
        mEglHandler.runOnThreadSync(new Runnable() {
            @Override
            public void run() {
                overlaySurface.mWidth = width;
                overlaySurface.mHeight = height;
                for(int i = 0; i< 2; i++) {
                    overlaySurface.mSurfaceTexture[i].setDefaultBufferSize(width, height);
                }
            }
        });
    }

    /**
     * Unlike size changes, this runs on the calling thread and relies on the surface's mSync; an
     * unknown id is silently ignored.
     */
    public synchronized void setSurfacePose(int id, float[] motionTracking, long timestamp) {
        OverlaySurface os = getOverlaySurface(id);
        if(os != null) {
            os.setPose(motionTracking, timestamp);
        }
    }

    /**
     * Not locked itself; callers hold the instance lock or run inside remove's EGL-thread
     * runnable.
     */
    private OverlaySurface getOverlaySurface(int id) {
        Iterator<OverlaySurface> it = mOverlaySurfaces.iterator();
        while(it.hasNext()) {
            OverlaySurface os = it.next();
            if(os.mId == id) {
                return os;
            }
        }
        return null;
    }
}
