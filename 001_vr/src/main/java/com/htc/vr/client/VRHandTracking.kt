/*
 * Drives a remote hand-tracker service through a VRHandModule, whose constructor receives
 * callbacks that start, stop and fetch the shared buffer from the service, plus one that routes
 * results back here. Reading has two stages: the buffer is parsed into one reused RawHandTracking,
 * which is then converted into the caller's HandTracking, and any failure is reported as false.
 * Closing shuts down the module and then runs the release callback.
 */
package com.htc.vr.client

import com.htc.vr.HandTracking
import com.htc.vr.core.IVRHandTrackerManager
import com.htc.vr.core.Logger
import com.htc.vr.core.ResultConstant
import com.htc.vr.core.VRClientProfile
import com.htc.vr.fbs.RawHandTracking
import com.htc.vr.fbs.convertTo
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import android.os.Bundle

class VRHandTracking internal constructor(private val service: IVRHandTrackerManager
                                          , private val listener: VRHandTracking.Listener
                                          , private val mReleaseService: () -> Unit) : AutoCloseable {
    interface Listener {
        fun onNotify(event: Int, timestamp: Long)
    }

    private val TAG = "[${javaClass.name}]"
    private val config = VRClientProfile(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
    /**
     * Each start sends this client's profile as a bundle, along with the binder and receiver that
     * the module supplies.
     */
    private val remote = VRHandModule(TAG, service.asBinder(), { binder, receiver ->
        service.start(binder, config.toBundle(), receiver)
    }, { binder ->
        service.stop(binder)
    }, { binder ->
        service.getLockFreeBuffer(binder)
    }, { resultCode, resultData ->
        onReceiveResult(resultCode, resultData)
    })

    val closed: CompletableFuture<Unit>
        get() = remote.closed

    /**
     * A single instance is reused by every read, and each parse overwrites it.
     */
    private val mRawTracking = RawHandTracking()

    /**
     * Only Notify results reach the listener; results with any other code are dropped.
     */
    private fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        if (resultCode == ResultConstant.Notify) {
            listener.onNotify(resultData.getInt("event"), resultData.getLong("timestamp"))
        }
    }

    /**
     * Returns false when the module has no buffer or when parsing throws; the exception is logged
     * and not rethrown.
     */
    private fun getTracking(raw: RawHandTracking): Boolean {
        val buffer = remote.getBuffer()
        if (buffer != null) {
            try {
                RawHandTracking.getRootAsRawHandTracking(buffer, raw)
                return true
            } catch (ex: Exception) {
                Logger.w("$TAG $ex")
                ex.printStackTrace()

            }
        }
        return false
    }

    fun getTracking(data: HandTracking): Boolean {
        if (!getTracking(mRawTracking)) {
            return false
        }
        try {
            mRawTracking.convertTo(data)
            return true
        } catch (ex: Exception) {
            Logger.w("$TAG $ex")
            ex.printStackTrace()
        }
        return false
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

    /**
     * The module is closed before the release callback runs.
     */
    override fun close() {
        remote.close()
        mReleaseService()
    }
}
