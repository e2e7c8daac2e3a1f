/*
 * Lets callers register and unregister compositors and subscribe listeners through the remote
 * manager interface; a DeadObjectException from any call is logged and swallowed, so the call
 * returns normally with no effect. A Listener hands its stub to the remote side and moves each
 * callback onto the main thread, where mCompositor records the current compositor. Availability is
 * posted without waiting. Unavailability blocks the calling thread until the main-thread callback
 * finishes, and the two events must alternate.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.FutureTask

class VRCompositorManager(
        private val mBinder: IVRCompositorManager) {

    fun registerCompositor(compositor: IVRCompositor, info: VRCompositorInfo) {
        try {
            mBinder.registerCompositor(compositor, info.toBundle())
        } catch (ex: DeadObjectException) {
            Log.e("VRCORE", "VRCompositorManager: remote is dead", ex)
        }
    }

    fun unregisterCompositor(compositor: IVRCompositor) {
        try {
            mBinder.unregisterCompositor(compositor)
        } catch (ex: DeadObjectException) {
            Log.e("VRCORE", "VRCompositorManager: remote is dead", ex)
        }
    }

    /**
     * Passes the listener's stub rather than the listener; binder is a val, so unsubscribeListener
     * sends the same stub object.
     */
    fun subscribeListener(listener: VRCompositorManager.Listener) {
        try {
            mBinder.subscribeListener(listener.binder)
        } catch (ex: DeadObjectException) {
            Log.e("VRCORE", "VRCompositorManager: remote is dead", ex)
        }
    }

    fun unsubscribeListener(listener: VRCompositorManager.Listener) {
        try {
            mBinder.unsubscribeListener(listener.binder)
        } catch (ex: DeadObjectException) {
            Log.e("VRCORE", "VRCompositorManager: remote is dead", ex)
        }
    }

    abstract class Listener {
        abstract fun onCompositorAvailable(compositor: VRCompositor)
        abstract fun onCompositorUnavailable(compositor: VRCompositor)

        /**
         * Because both stub callbacks post to this handler, onCompositorAvailable and
         * onCompositorUnavailable always run on the main thread, and mCompositor is only read or
         * written there.
         */
        internal val mHandler = Handler(Looper.getMainLooper())
        internal var mCompositor: VRCompositor? = null

        internal val binder: IVRCompositorListener.Stub = object : IVRCompositorListener.Stub() {
            override fun compositorAvailable(binder: IVRCompositor, info: Bundle?) {
                Log.d("VRCORE", "compositorAvaileable: binder=$binder, info=$info")
                // The wrapper is built on the calling thread before posting, so only the callback
                // itself runs on the main thread.
                val compositor = VRCompositor(binder, VRCompositorInfo.from(info))
                mHandler.post({
                    // If available arrives twice with no unavailable between them, this throws
                    // IllegalStateException on the main thread.
                    check(mCompositor == null)
                    mCompositor = compositor
                    onCompositorAvailable(compositor)
                })
            }

            override fun compositorUnavailable(binder: IVRCompositor) {
                Log.d("VRCORE", "compositorUnavailable: binder=$binder")
                // Run the callback on the main thread and wait for it to finish
                val future = FutureTask<Unit>({
                    check(mCompositor != null)
                    // The binder argument is ignored; the callback receives the compositor stored
                    // when it became available.
                    onCompositorUnavailable(mCompositor!!)
                    mCompositor = null
                })
                mHandler.post(future)
                // Waits until the main thread has run the task, and rethrows a failed check
                // wrapped in ExecutionException. Tasks run in posting order, so an earlier
                // available task runs first. Calling this on the main thread itself would wait
                // forever.
                future.get()
            }
        }

    }
}
