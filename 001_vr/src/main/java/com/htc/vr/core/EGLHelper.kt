/*
 * Wraps EGL14 to set up an OpenGL ES 2 context on the default display, bind it with a window
 * surface to the calling thread, present frames and tear everything down. Calls go in order:
 * initialize, useDefaultWindowSurface, attachCurrentThread, swapBuffers once per frame, then
 * detachCurrentThread, releaseSurface and terminate. The display, config, context and surface are
 * kept as state between these calls, while the companion functions do the raw EGL work and route
 * each failure to checkError.
 */
package com.htc.vr.core

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLUtils
import android.view.Surface

internal class EGLHelper {

    private var mDisplay = EGL14.EGL_NO_DISPLAY
    private var mSurface = EGL14.EGL_NO_SURFACE
    private var mContext = EGL14.EGL_NO_CONTEXT
    private lateinit var mConfig: EGLConfig

    /**
     * Passing another context as shareContext lets the new context share GL objects with it; the
     * default shares nothing.
     */
    fun initialize(shareContext: EGLContext = EGL14.EGL_NO_CONTEXT) {
        //
        // create EGLDisplay
        //
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (mDisplay == EGL14.EGL_NO_DISPLAY) {
            throw RuntimeException("EGL_NO_DISPLAY")
        }
        // initialize
        val ver = IntArray(2)
        // EGL writes the major version into ver[0] and the minor version into ver[1]; neither is
        // read afterwards.
        val ok = EGL14.eglInitialize(mDisplay, ver, 0, ver, 1)
        if (!ok) {
            checkError()
        }

        //
        // select configuration
        //
        mConfig = getDefaultConfig(mDisplay)

        //
        // create EGLContext
        //
        mContext = createDefaultContext(mDisplay, mConfig, shareContext)
    }

    /**
     * The context is destroyed before the display is terminated, because destroying it needs the
     * display handle.
     */
    fun terminate() {
        destroyContext(mDisplay, mContext)
        mContext = EGL14.EGL_NO_CONTEXT

        val ok = EGL14.eglTerminate(mDisplay)
        if (!ok) {
            checkError()
        }
        mDisplay = EGL14.EGL_NO_DISPLAY
    }

    fun useDefaultWindowSurface(window: Surface) {
        // Only one window surface is held at a time; releaseSurface must run before another can be
        // created.
        if (mSurface != EGL14.EGL_NO_SURFACE) {
            throw IllegalStateException("mSurface is not EGL_NO_SURFACE")
        }

        // mConfig is lateinit, so calling this before initialize throws
        // UninitializedPropertyAccessException.
        mSurface = createDefaultWindowSurface(mDisplay, mConfig, window)
    }

    fun releaseSurface() {
        if (mSurface == EGL14.EGL_NO_SURFACE) {
            throw IllegalStateException("mSurface is EGL_NO_SURFACE")
        }

        destroySurface(mDisplay, mSurface)
        mSurface = EGL14.EGL_NO_SURFACE
    }

    fun attachCurrentThread() {
        // The same surface serves as both the draw and the read target.
        val ok = EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)
        if (!ok) {
            checkError()
        }
    }

    fun detachCurrentThread() {
        val ok = EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        if (!ok) {
            checkError()
        }
    }

    fun swapBuffers() {
        swapBuffers(mDisplay, mSurface)
    }

    companion object {

        /**
         * Throws only when eglGetError reports an error, so a failed call with no recorded error
         * lets execution continue.
         */
        public fun checkError() {
            val error = EGL14.eglGetError()
            if (error != EGL14.EGL_SUCCESS) {
                throw RuntimeException(String.format("EGL error: %s", GLUtils.getEGLErrorString(error)))
            }
        }

        fun getDefaultConfig(display: EGLDisplay): EGLConfig {
            val attribs = intArrayOf(
                // Request an RGB color buffer
                EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                // Request an OpenGL ES 2-compatible context
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                // Request a window surface
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_NONE)
            val configs = arrayOfNulls<EGLConfig>(1)
            val numConfigs = IntArray(1)
            // Asks for at most one matching config; eglChooseConfig succeeds even when nothing
            // matches, leaving configs[0] null so the !! below throws NullPointerException.
            val ok = EGL14.eglChooseConfig(display, attribs, 0, configs, 0, configs.size, numConfigs, 0)
            if (!ok) {
                checkError()
            }
            return configs[0]!!
        }

        fun createDefaultContext(display: EGLDisplay, config: EGLConfig, shareContext: EGLContext): EGLContext {
            // The version of the EGL context needs to be set at context creation time.
            val attribs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
            val context = EGL14.eglCreateContext(display, config, shareContext, attribs, 0)
            if (context == EGL14.EGL_NO_CONTEXT) {
                checkError()
            }
            return context
        }

        fun destroyContext(display: EGLDisplay, context: EGLContext) {
            val ok = EGL14.eglDestroyContext(display, context)
            if (!ok) {
                checkError()
            }
        }

        fun createDefaultWindowSurface(display: EGLDisplay, config: EGLConfig, window: Surface): EGLSurface {
            val attribs = intArrayOf(EGL14.EGL_NONE)
            val surface = EGL14.eglCreateWindowSurface(display, config, window, attribs, 0)
            if (surface == EGL14.EGL_NO_SURFACE) {
                checkError()
            }
            return surface
        }

        fun destroySurface(display: EGLDisplay, surface: EGLSurface) {
            val ok = EGL14.eglDestroySurface(display, surface)
            if (!ok) {
                checkError()
            }
        }

        fun swapBuffers(display: EGLDisplay, surface: EGLSurface) {
            val ok = EGL14.eglSwapBuffers(display, surface)
            if (!ok) {
                checkError()
            }
        }
    }
}
