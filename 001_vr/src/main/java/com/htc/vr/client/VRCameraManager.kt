/*
 * Tracks the camera offered by a remote IVRCameraManager through a registered listener and hands
 * it out through acquireFirst as a VRCamera future. When the camera becomes unavailable, the close
 * future completes and both futures are replaced, so later calls wait for the next camera.
 */
package com.htc.vr.client

import com.htc.vr.core.IVRCamera
import com.htc.vr.core.IVRCameraListener
import com.htc.vr.core.IVRCameraManager
import com.htc.vr.core.Logger
import java.util.concurrent.CompletableFuture

class VRCameraManager(val mBinder: IVRCameraManager) : AutoCloseable {

    private var mActiveCamera = CompletableFuture<IVRCamera>()
    private var mActiveCameraClosed = CompletableFuture<Unit>()

    private val mCameraListener = object : IVRCameraListener.Stub() {
        override fun onCameraAvailable(binder: IVRCamera) {
            Logger.i("[VRCameraManager] onCameraAvailable")
            // Ignored if the future is already completed, until onCameraUnavailable installs a
            // fresh one.
            mActiveCamera.complete(binder)
        }

        override fun onCameraUnavailable(binder: IVRCamera) {
            Logger.i("[VRCameraManager] onCameraUnavailable")
            // Under acquireFirst's lock, so it never pairs the old camera with the fresh futures.
            synchronized(this@VRCameraManager) {
                mActiveCameraClosed.complete(Unit)
                mActiveCameraClosed = CompletableFuture()
                mActiveCamera = CompletableFuture()
            }
        }
    }

    init {
        mBinder.registerCameraListener(mCameraListener)
    }

    @Synchronized
    fun acquireFirst(): CompletableFuture<VRCamera> {
        Logger.i("[VRCameraManager] acquireFirst")
        return mActiveCamera
            .thenApply { binder -> VRCamera(binder, mActiveCameraClosed) }
    }

    override fun close() {
        mBinder.unregisterCameraListener(mCameraListener)
    }
}
