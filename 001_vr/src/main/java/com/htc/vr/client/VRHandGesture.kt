/*
 * Client for the hand gesture service. A VRHandModule is given lambdas that call start, stop and
 * getLockFreeBuffer on IVRHandGestureManager, and it owns the closed future and the shared buffer.
 * Service results come back through onReceiveResult, which passes notifications to the listener.
 * getState reads the module's buffer into one reused RawHandGestureState, then copies it into the
 * caller's HandGestureState. close shuts the module before releasing the service.
 */
package com.htc.vr.client

import android.os.Binder
import android.os.Bundle
import android.os.ResultReceiver
import com.htc.vr.HandGestureState
import com.htc.vr.core.IVRHandGestureManager
import com.htc.vr.core.Logger
import com.htc.vr.core.ResultConstant
import com.htc.vr.core.VRClientProfile
import com.htc.vr.fbs.RawHandGestureState
import com.htc.vr.fbs.convertTo
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture

class VRHandGesture(
    private val service: IVRHandGestureManager,
    private val listener: Listener,
    private val mReleaseService: () -> Unit
) : AutoCloseable {

    private val TAG = "[${javaClass.name}]"

    /**
     * Listener for notifications sent from the VR service.
     */
    interface Listener {
        /**
         * Called when the service sends a notification.
         *
         * @param event     Event ID
         * @param timestamp Timestamp of the event
         */
        fun onNotify(event: Int, timestamp: Long)
    }

    private val config = VRClientProfile(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)

    private val remote = VRHandModule(
        TAG, service.asBinder(),
        fnStart = { binder: Binder, resultReceiver: ResultReceiver -> service.start(binder, config.toBundle(), resultReceiver) },
        fnStop = { binder: Binder -> service.stop(binder) },
        fnGetLockFreeBuffer = { binder: Binder -> service.getLockFreeBuffer(binder) },
        fnReceive = ::onReceiveResult
    )

    fun getClosed(): CompletableFuture<Unit> {
        return remote.closed
    }

    private fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        // Only Notify results reach the listener; any other result code is ignored.
        if (resultCode == ResultConstant.Notify) {
            listener.onNotify(resultData.getInt("event"), resultData.getLong("timestamp"))
        }
    }

    /**
     * The same instance is refilled on every getState call, so calls running at the same time
     * share it.
     */
    private val mRawState = RawHandGestureState() // avoid allocation

    /**
     * Returns false when the module has no buffer or when parsing the root table throws; the
     * exception is logged, not rethrown.
     */
    private fun getState(raw: RawHandGestureState): Boolean {
        var ret = false
        remote.getBuffer()?.let { buffer ->
            try {
                RawHandGestureState.getRootAsRawHandGestureState(buffer, raw)
                ret = true
            } catch(e: Exception) {
                Logger.w("$TAG $e")
                e.printStackTrace()
            }
        }
        return ret
    }

    fun getState(data: HandGestureState): Boolean {
        var ret = false
        // True only if both the buffer parse and the conversion into data succeed.
        if (getState(mRawState)) {
            try {
                mRawState.convertTo(data)
                ret = true
            } catch(e: Exception) {
                Logger.w("$TAG $e")
                e.printStackTrace()
            }
        }
        return ret
    }

    fun start(): Boolean {
        return remote.start()
    }

    fun stop() {
        remote.stop()
    }

    fun getBuffer(): ByteBuffer? {
        return remote.getBuffer()
    }

    override fun close() {
        // The module is closed first, and only then does mReleaseService run.
        remote.close()
        mReleaseService()
    }
}
