/*
 * Runs all EGL work for a double-wide renderer on one dedicated HandlerThread, so every state
 * field is read and written only from that thread's queue, and posted tasks run in the order they
 * were called. Display setup is queued at construction; after that a GL context and a window
 * surface can be attached in either order, and the thread makes them current only once both exist.
 * execute and swapBuffers post work without waiting and drop it while nothing is current.
 * executeWait and detachSurface block the caller until the handler thread has run the task.
 */
package com.htc.vr.sdk

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import com.htc.vr.core.EGLHelper
import java.util.concurrent.FutureTask

internal class RenderingThread {
    /**
     * True only while both mContext and mSurface are current on the handler thread; execute,
     * executeWait and swapBuffers skip their work when it is false.
     */
    private var mAttached = false

    private var mDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var mSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    private var mContext: EGLContext = EGL14.EGL_NO_CONTEXT
    /**
     * Assigned by doInitialize, which is queued before any other task, so later tasks see it set.
     */
    private lateinit var mConfig: EGLConfig

    private val mHandlerThread = HandlerThread("double-wide-renderer").also { it.start() }
    /**
     * The post happens during construction, before any public method can queue work, so display
     * and config exist before attach tasks run.
     */
    private val mHandler = Handler(mHandlerThread.looper).also {
        it.post { doInitialize() }
    }

    fun attachContext(shareContext: EGLContext = EGL14.EGL_NO_CONTEXT) {
        Log.d("VRCORE", "RenderingThread attachContext: shareContext=" + shareContext)
        mHandler.post {
            // Throws on the handler thread if attachContext is called twice without detachContext
            // in between.
            check(mContext == EGL14.EGL_NO_CONTEXT)

            // Create a GL context for rendering.
            mContext = EGLHelper.createDefaultContext(mDisplay, mConfig, shareContext)

            // Attach the context to current thread.
            doAttachThread()
        }
    }

    fun detachContext() {
        Log.d("VRCORE", "RenderingThread detachContext")
        mHandler.post {
            // The binding is released before the context is destroyed, so the context is no longer
            // current when it is deleted.
            check(mContext != EGL14.EGL_NO_CONTEXT)

            // Detach the context from current thread.
            doDetachThread()

            // Destroy the context.
            EGLHelper.destroyContext(mDisplay, mContext)
            mContext = EGL14.EGL_NO_CONTEXT
        }
    }

    fun attachSurface(surface: Surface) {
        Log.d("VRCORE", "RenderingThread attachSurface: surface=" + surface)
        mHandler.post {
            check(mSurface == EGL14.EGL_NO_SURFACE)

            // Create a GL surface for rendering.
            mSurface = EGLHelper.createDefaultWindowSurface(mDisplay, mConfig, surface)

            // Attach the surface to current thread.
            doAttachThread()
        }
    }

    fun detachSurface() {
        Log.d("VRCORE", "RenderingThread detachSurface")

        // Runs synchronously: when detachSurface returns, the EGL window surface has been unbound
        // and destroyed on the handler thread.
        val future = FutureTask {
            check(mSurface != EGL14.EGL_NO_SURFACE)

            // Detach the surface from current thread.
            doDetachThread()

            // Destroy the surface.
            EGLHelper.destroySurface(mDisplay, mSurface)
            mSurface = EGL14.EGL_NO_SURFACE
        }

        mHandler.post(future)
        // A failed check inside the task is rethrown here to the caller, wrapped in an
        // ExecutionException.
        future.get()
    }

    fun execute(command: () -> Unit) {
        mHandler.post {
            // Commands posted while detached are discarded, not kept for a later attach.
            if (!mAttached) return@post
            command()
        }
    }

    fun executeWait(command: () -> Unit) {
        val future = FutureTask {
            if (!mAttached) return@FutureTask
            command()
        }
        mHandler.post(future)
        // Returns after the command runs or is skipped. Calling this from the handler thread
        // itself would block forever, because the task waits behind the running one.
        future.get()
    }

    fun swapBuffers() {
        mHandler.post {
            if (!mAttached) return@post
            EGLHelper.swapBuffers(mDisplay, mSurface)
        }
    }

    private fun doInitialize() {
        // Get a display.
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(mDisplay != EGL14.EGL_NO_DISPLAY)

        // Initialize display.
        val ver = IntArray(2)
        // ver receives the major version at index 0 and the minor version at index 1.
        if (!EGL14.eglInitialize(mDisplay, ver, 0, ver, 1)) {
            EGLHelper.checkError()
        }

        // Choose a display configuration.
        mConfig = EGLHelper.getDefaultConfig(mDisplay)
    }

    private fun doTerminate() {
        check(mSurface == EGL14.EGL_NO_SURFACE)
        check(mContext == EGL14.EGL_NO_CONTEXT)
        check(!mAttached)

        if (!EGL14.eglTerminate(mDisplay)) {
            EGLHelper.checkError()
        }
        mDisplay = EGL14.EGL_NO_DISPLAY
    }

    private fun doAttachThread() {
        if (mAttached) return
        // Both attach paths call this. For example, attachSurface then attachContext: the first
        // call returns here and the second makes both current.
        if (mContext == EGL14.EGL_NO_CONTEXT || mSurface == EGL14.EGL_NO_SURFACE) return

        if (!EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
            EGLHelper.checkError()
        }
        mAttached = true
    }

    private fun doDetachThread() {
        // Without a current binding, eglMakeCurrent is skipped, e.g. when detaching a context that
        // never had a surface.
        if (!mAttached) return

        if (!EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            EGLHelper.checkError()
        }
        mAttached = false
    }
}
