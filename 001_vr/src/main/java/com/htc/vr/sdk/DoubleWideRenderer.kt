/*
 * Takes eye textures from the caller's GL thread and draws them into the left and right halves of
 * a compositor layer that is two eyes wide. The drawing runs on a separate rendering thread that
 * shares the caller's EGL context. Layer receives the layer surface from the compositor and passes
 * it to that thread. Each draw call sets its eye's ready flag, and doCheckSwapBuffers swaps once
 * both flags are set. The draw methods must be called on a thread whose EGL context is current,
 * because the first draw captures that context.
 */
package com.htc.vr.sdk

import android.opengl.EGL14
import android.opengl.GLES20
import android.util.Log
import android.view.Surface
import com.htc.vr.core.GLHelper
import com.htc.vr.core.IVRCompositorLayer
import com.htc.vr.core.TextureRenderer
import com.htc.vr.core.VRCompositor
import com.htc.vr.core.VRCompositorLayerConfig
import java.nio.FloatBuffer

/**
 * Draws the left and right eye textures side by side into a double wide compositor layer
 * and swaps buffers once both eyes are ready.
 */
class DoubleWideRenderer(compositor: VRCompositor) {
    private val mRenderingThread = RenderingThread()
    private val mLayer = Layer()
    private val mRenderer: TextureRenderer
    private val mTargetBufferLeft: FloatBuffer
    private val mTargetBufferRight: FloatBuffer
    /**
     * Ready flags are read and written only inside rendering-thread blocks, and they are cleared
     * together just before a swap.
     */
    private var mLeftFrameReady = false
    private var mRightFrameReady = false
    /**
     * Set on the caller's thread and never reset, so a context that becomes current later is never
     * attached.
     */
    private var mContextAttached = false

    private inner class Layer : IVRCompositorLayer.Stub() {
        private var mSurface: Surface? = null

        override fun surfaceCreated(surface: Surface) {
            mSurface = surface
            mRenderingThread.attachSurface(surface)
        }

        override fun surfaceDestroyed() {
            mRenderingThread.detachSurface()
            mSurface = null
        }
    }

    init {
        val info = compositor.info
        // The layer holds both eyes side by side; for example, an eyeWidth of 1440 and an
        // eyeHeight of 1600 give a layer of 2880 by 1600.
        val width = info.eyeWidth * 2
        val height = info.eyeHeight
        val config = VRCompositorLayerConfig()
        config.leftEyeTargets.add(VRCompositorLayerConfig.getRenderTargetLeftEye())
        config.rightEyeTargets.add(VRCompositorLayerConfig.getRenderTargetRightEye())
        compositor.registerLayer(mLayer, width, height, 0, config)
        mRenderer = TextureRenderer()
        // Direct buffers with each half's target rectangle; the left eye is drawn into one and the
        // right eye into the other.
        mTargetBufferLeft = GLHelper.createDirectBuffer(VRCompositorLayerConfig.targetRectLeftHalf)
        mTargetBufferRight = GLHelper.createDirectBuffer(VRCompositorLayerConfig.targetRectRightHalf)
    }

    fun drawLeftEye(textureID: Int) {
        // Flushes the caller's context so that drawing into textureID is submitted before the
        // rendering thread samples the texture through the shared context.
        GLES20.glFlush()
        attachContext()
        mRenderingThread.executeWait {
            // The renderer is set up on the first draw, inside the rendering-thread block, not in
            // init.
            if (!mRenderer.initialized) {
                mRenderer.initialize()
            }
            // A second left frame before any right frame is drawn over the same half; only a
            // warning is logged.
            if (mLeftFrameReady) {
                Log.w("VRCORE", "drawLeftEye: drop previous left frame")
            }
            mRenderer.render(textureID, mTargetBufferLeft)
            mLeftFrameReady = true
            doCheckSwapBuffers()
        }
    }

    fun drawRightEye(textureID: Int) {
        GLES20.glFlush()
        attachContext()
        mRenderingThread.executeWait {
            if (!mRenderer.initialized) {
                mRenderer.initialize()
            }
            if (mRightFrameReady) {
                Log.w("VRCORE", "drawRightEye: drop previous right frame")
            }
            mRenderer.render(textureID, mTargetBufferRight)
            mRightFrameReady = true
            doCheckSwapBuffers()
        }
    }

    private fun doCheckSwapBuffers() {
        // Order traced: left sets L; left again warns and redraws; right sets R, so both flags are
        // set, they are cleared, and one swap follows.
        if (mLeftFrameReady && mRightFrameReady) {
            mLeftFrameReady = false
            mRightFrameReady = false
            mRenderingThread.swapBuffers()
        }
    }

    private fun attachContext() {
        if (mContextAttached) {
            return
        }
        // Reads the context current on the calling thread, which is why this runs before the
        // rendering-thread block is queued.
        val eglContext = EGL14.eglGetCurrentContext()
        Log.i("VRCORE", "attach EGLContext from caller to renderer: $eglContext")
        mRenderingThread.attachContext(eglContext)
        mContextAttached = true
    }
}
