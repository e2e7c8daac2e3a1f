/*
 * Manages one client session with a remote hand service through injected callbacks and exposes its
 * shared-memory frames. start registers a private Binder token and a ResultReceiver, then maps the
 * returned lock-free buffer and keeps a snapshot that getBuffer refreshes on each read. stop,
 * close and binder death all lead to the synchronized cleanup. cleanup shares a lock with
 * getBuffer, so a buffer is not released during a read. closed records the death, so close skips a
 * second unlinkToDeath.
 */
package com.htc.vr.client

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.os.RemoteException
import android.os.ResultReceiver
import com.htc.vr.core.Logger
import com.htc.vr.core.jni.LockFreeBuffer
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture

class VRHandModule(
    private val TAG: String,
    private val binder: IBinder,
    private val fnStart: (Binder, ResultReceiver) -> Boolean,
    private val fnStop: (Binder) -> Unit,
    private val fnGetLockFreeBuffer: (Binder) -> Bundle,
    private val fnReceive: (Int, Bundle) -> Unit
) : AutoCloseable, IBinder.DeathRecipient {

    /**
     * Runs when the remote process dies. closed completes before cleanup releases the buffer;
     * cleanup waits for a getBuffer in progress.
     */
    override fun binderDied() {
        Logger.i("detect death of service: $TAG $binder")
        closed.complete(Unit)
        cleanup()
        binder.unlinkToDeath(this, 0)
    }

    private val client: Binder = Binder()

    private var mLockFreeBuffer: LockFreeBuffer? = null
    private var mFd: ParcelFileDescriptor? = null
    private var mSnapshot: LockFreeBuffer.Snapshot? = null

    private var mStarted: Boolean = false

    internal val closed = CompletableFuture<Unit>()

    /**
     * With a null Handler, each result runs on the binder thread that delivers it and goes
     * straight to fnReceive.
     */
    private val mReceiver = object : ResultReceiver(null) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            fnReceive(resultCode, resultData)
        }
    }

    init {
        binder.linkToDeath(this, 0)
    }

    fun start(): Boolean {
        Logger.d("$TAG start()")
        check(!mStarted)
        return try {
            // If fnStart returns false, nothing is mapped and start returns false. Only
            // RemoteException is caught, so any other failure propagates to the caller.
            if (fnStart(client, mReceiver)) {
                val bundle = fnGetLockFreeBuffer(client)
                mFd = bundle.getParcelable<Parcelable>("fd") as ParcelFileDescriptor
                mLockFreeBuffer = LockFreeBuffer.from(bundle)
                mSnapshot = mLockFreeBuffer?.createSnapshot()
                mStarted = true
            }
            mStarted
        } catch (ex: RemoteException) {
            Logger.e("$TAG $ex"); ex.printStackTrace()
            cleanup()
            Logger.w("$TAG start fail.")
            false
        }
    }

    fun stop() {
        Logger.d("$TAG stop()")
        check(mStarted)
        // Remote and other failures are logged and swallowed so that cleanup and the reset of
        // mStarted always run.
        try {
            fnStop(client)
        } catch (ex: RemoteException) {
            Logger.e("$TAG $ex"); ex.printStackTrace()
        } catch (ex: Exception) {
            Logger.e("$TAG $ex"); ex.printStackTrace()
        }
        cleanup()
        mStarted = false
    }

    @Synchronized
    fun getBuffer(): ByteBuffer? {
        check(mStarted)
        // When death or close has cleared mSnapshot while mStarted is still true, reads return
        // null instead of throwing.
        val snapshot = mSnapshot ?: return null
        if (!snapshot.fetch()) return null
        return snapshot.byteBuffer
    }

    @Synchronized
    private fun cleanup() {
        mSnapshot = null
        mLockFreeBuffer?.close()
        mLockFreeBuffer = null
        mFd?.close()
        mFd = null
    }

    /**
     * close releases only local resources and the death link. It does not call fnStop.
     */
    override fun close() {
        cleanup()
        if (!closed.isDone) binder.unlinkToDeath(this, 0)
    }
}
