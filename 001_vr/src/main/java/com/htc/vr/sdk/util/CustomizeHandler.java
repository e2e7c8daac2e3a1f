package com.htc.vr.sdk.util;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

/**
 * A Handler that runs tasks on its looper's thread, with or without waiting for them. The thread
 * can also hold an EGL context shared with another one, so its tasks may use that context's
 * textures.
 */
public class CustomizeHandler extends Handler {

    private static final String TAG = "CustomizeHandler";

    private int mConfigId = 0;
    /**
     * Null until shareEGLContext runs.
     */
    private EGLDisplay mEglDisplay = null;
    private EGLContext mEglContext = null;
    private EGLSurface mEglSurface = null;

    /**
     * Runs on the main thread.
     */
    public CustomizeHandler() {
        super(Looper.getMainLooper());
    }

    public CustomizeHandler(Looper looper) {
        super(looper);
    }

    public void runOnThreadAsync(Runnable runnable) {
        post(runnable);
    }

    public void runOnThreadAsync(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    /**
     * Runs the task on this handler's thread and waits for it. On that thread itself the task
     * runs at once, so nested calls do not wait for themselves.
     */
    public void runOnThreadSync(final Runnable runnable) {
        if (Looper.myLooper() == getLooper()) {
            runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        boolean posted = post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    done.countDown();
                }
            }
        });
        if (!posted) {
            Log.w(TAG, "runOnThreadSync() the looper has quit");
            return;
        }
        try {
            done.await();
        } catch (InterruptedException e) {
            Log.d(TAG, "runOnThreadSync() e = " + e);
        }
    }

    /**
     * The EGL config id (EGL_CONFIG_ID) that shareEGLContext uses.
     */
    public void setConfigFromSurface(int configId) {
        mConfigId = configId;
    }

    /**
     * Makes a context shared with the given one, and a 1x1 pbuffer, current on this thread.
     */
    public void shareEGLContext(final EGLContext sharedContext) {
        runOnThreadSync(new Runnable() {
            @Override
            public void run() {
                mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                EGL14.eglInitialize(mEglDisplay, version, 0, version, 1);
                int[] configAttribs = {EGL14.EGL_CONFIG_ID, mConfigId, EGL14.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfigs = new int[1];
                EGL14.eglChooseConfig(mEglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0);
                int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE};
                mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], sharedContext, contextAttribs, 0);
                int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
                mEglSurface = EGL14.eglCreatePbufferSurface(mEglDisplay, configs[0], surfaceAttribs, 0);
                if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
                    Log.e(TAG, "shareEGLContext() eglMakeCurrent error = " + EGL14.eglGetError());
                }
            }
        });
    }

    /**
     * Releases the EGL context, if any, and quits the looper once the tasks posted before have
     * run.
     */
    public void quit() {
        post(new Runnable() {
            @Override
            public void run() {
                if (mEglContext != null) {
                    EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_CONTEXT);
                    EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
                    EGL14.eglDestroyContext(mEglDisplay, mEglContext);
                    mEglContext = null;
                }
            }
        });
        getLooper().quitSafely();
    }
}
