/*
 * Connects a VRClient's hand-tracking, hand-gesture and device-profile components to native code.
 * On construction it links a death recipient, acquires each hand component asynchronously, wraps
 * it in a JNI module and registers the module with native code, keeping the returned pointer in a
 * field. When a component's closed future completes, its handler frees that pointer, closes the
 * module and acquires the component again, unless close() has already run. Each module serializes
 * start, stop and event delivery on its own HandlerThread and records in a CompletableFuture
 * whether the remote component is running.
 */
package com.htc.vr.sdk

import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.RemoteException

import com.htc.vr.DevProfile
import com.htc.vr.client.Logger
import com.htc.vr.client.VRClient
import com.htc.vr.client.VRHandGesture
import com.htc.vr.client.VRHandManager
import com.htc.vr.client.VRHandTracking
import com.htc.vr.core.IComponentClient

import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture

class ComponentBridge(val vrClient: VRClient) : AutoCloseable {

    internal val TAG = javaClass.simpleName

    /**
     * Forwards gesture events to the current module, which queues them on its worker thread.
     * Events arriving before acquisition or during a reset are dropped because handGesture is
     * null.
     */
    val gestureListener = object : VRHandGesture.Listener {
        override fun onNotify(event: Int, timestamp: Long) {
            handGesture?.pushEvent(event,timestamp)
        }
    }

    /**
     * Same routing for tracking events. They are dropped while handTracking is null.
     */
    val trackingListener = object : VRHandTracking.Listener {
        override fun onNotify(event: Int, timestamp: Long) {
            handTracking?.pushEvent(event,timestamp)
        }
    }

    /**
     * These fields hold the pointers returned by native registration. A value of 0 means nothing
     * is registered or the registration was already freed.
     */
    var profilePtr = 0L
    var handTracking: HandTrackingJniModule? = null
    var handTrackingPtr = 0L
    var handGesture: HandGestureJniModule? = null
    var handGesturePtr = 0L

    /**
     * Set by close(); closed handlers that run afterwards leave the native side and the manager alone.
     */
    @Volatile private var isClosed = false

    /**
     * The death recipient only logs; the hand components are rebuilt from their closed futures,
     * not from here. close() unlinks it.
     */
    private val deathRecipient = IBinder.DeathRecipient { Logger.d("$TAG VRClient is death.") }

    init {
        vrClient.binder.linkToDeath(deathRecipient, 0)
        with(vrClient) {
            handManager?.let {
                initHandTracking(it)
                initHandGesture(it)
            }
            // The profile is loaded and registered on the future's callback. If no device comes
            // back, profilePtr stays 0.
            profileManager?.acquireFirstAsync()?.thenAccept { dev ->
                dev?.apply {
                    profilePtr = nativeSetProfile(load())
                }
            }
        }
    }

    /**
     * A null client leaves tracking unregistered. The module is registered natively before it is
     * published in handTracking. The closed handler tears everything down and calls this method
     * again, so the component is re-acquired as long as the bridge is open and the manager exists.
     */
    internal fun initHandTracking(manager: VRHandManager) {
        with(manager) {
            acquireHandTrackingAsync(trackingListener).thenAccept { client ->
                Logger.d("[$TAG] acquireHandTrackingAsync thenAccept$client")
                client?.let {
                    Logger.d("[$TAG] acquireHandTrackingAsync thenAccept$it")
                    HandTrackingJniModule(client).apply {
                        Logger.d("[${this@ComponentBridge.TAG}] HandTrackingJniModule apply")
                        handTrackingPtr = nativeSetHandTracking(this)
                        Logger.d("[${this@ComponentBridge.TAG}] handTrackingPtr=$handTrackingPtr")
                        handTracking = this
                        // The native registration is freed before the module's worker thread is
                        // stopped and the field cleared.
                        client.closed.thenAccept {
                            if (isClosed) return@thenAccept
                            nativeFreeHandTracking(handTrackingPtr)
                            handTrackingPtr = 0
                            handTracking?.close()
                            handTracking = null
                            vrClient.handManager?.let {
                                initHandTracking(it)
                            }
                        }
                    }
                }
            }
        }
    }

    internal external fun nativeSetHandTracking(module: IComponentClient): Long
    internal external fun nativeFreeHandTracking(ptr: Long)

    /**
     * Mirrors initHandTracking for the gesture component, with its own pointer, field and
     * re-acquisition on close.
     */
    internal fun initHandGesture(manager: VRHandManager) {
        manager.acquireHandGestureAsync(gestureListener).thenAccept { client ->
            Logger.d("[$TAG] acquireHandGestureAsync thenAccept$client")
            client?.let {
                Logger.d("[$TAG] acquireHandGestureAsync thenAccept$it")
                HandGestureJniModule(client).apply {
                    Logger.d("[${this@ComponentBridge.TAG}] HandGestureJniModule apply")
                    handGesturePtr = nativeSetHandGesture(this)
                    Logger.d("[${this@ComponentBridge.TAG}] handGesturePtr=$handGesturePtr")
                    handGesture = this
                    client.getClosed().thenAccept {
                        if (isClosed) return@thenAccept
                        nativeFreeHandGesture(handGesturePtr)
                        handGesturePtr = 0
                        handGesture?.close()
                        handGesture = null
                        vrClient.handManager?.let {
                            initHandGesture(it)
                        }
                    }
                }
            }
        }
    }

    internal external fun nativeSetHandGesture(module: IComponentClient): Long
    internal external fun nativeFreeHandGesture(ptr: Long)

    private external fun nativeSetProfile(profile: DevProfile): Long
    private external fun nativeFreeProfile(ptr: Long)
    /**
     * Pointers are 0 for components that were never acquired or were already freed by their closed
     * handler; these calls still receive them. The modules are then stopped, their worker threads
     * quit, and their remote clients closed.
     */
    override fun close() {
        // This is set before anything is freed, so closed handlers triggered by the remote.close()
        // calls below return early instead of re-acquiring.
        isClosed = true
        vrClient.binder.unlinkToDeath(deathRecipient, 0)
        nativeFreeHandGesture(handGesturePtr)
        nativeFreeHandTracking(handTrackingPtr)
        nativeFreeProfile(profilePtr)
        // The module's close runs its final stop on the worker and joins the thread before the
        // remote client is closed.
        handGesture?.apply { close(); remote.close() }
        handTracking?.apply { close(); remote.close() }
    }

    fun onStart() {
        handGesture?.onActivityStart()
        handTracking?.onActivityStart()
    }

    fun onStop() {
        handGesture?.onActivityStop()
        handTracking?.onActivityStop()
    }

    /**
     * Adapts a remote component to the IComponentClient interface that native code calls. The
     * supplied start, stop and buffer functions run on a dedicated worker thread.
     */
    open class JniModuleImpl(
        private val fnStart: () -> Boolean,
        private val fnStop: () -> Unit,
        private val fnGetBuffer: () -> ByteBuffer?,
        internal val fnNotifyAbnormal: () -> Unit
    ) : IComponentClient, AutoCloseable {
        internal val TAG = javaClass.simpleName

        /**
         * The thread is created and started lazily, on first use of mHandler.
         */
        private val mThread: HandlerThread by lazy {
            HandlerThread("${javaClass.simpleName}Wrorker").apply { start() }
        }
        internal val mHandler: Handler by lazy { Handler(mThread.looper) }

        /**
         * This holds the result of the last native start() call. Activity lifecycle calls do
         * nothing unless it is true.
         */
        private var callByNative = false

        override fun start(): Boolean {
            Logger.d("[$TAG] start +")
            // Blocks the caller until the worker has run fnStart. If a start already finished, it
            // returns that result without calling fnStart again. For example, a second start()
            // after a successful one returns true immediately.
            callByNative = scheduleStart().get()
            Logger.d("[$TAG] start - return=$callByNative")
            return callByNative
        }

        override fun stop() {
            if (callByNative) scheduleStop()
        }

        override fun getBuffer(): ByteBuffer? {
            return try {
                // getNow(false) is false while a start is pending or after a stop, so no buffer is
                // read then. Exceptions from fnGetBuffer become null.
                if (active.getNow(false)) fnGetBuffer() else null
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            }
        }

        override fun close() {
            // The stop task is posted before quitSafely, so it still runs before the thread exits.
            // join() waits for it.
            scheduleStop()
            mThread.quitSafely()
            mThread.join()
        }

        private fun scheduleStart(): CompletableFuture<Boolean> {
            Logger.d("[$TAG] scheduleStart +")
            mHandler.post {
                // When two starts are queued, the second one sees the completed future and skips
                // fnStart.
                if (active.isDone) {
                    // already started.
                    return@post
                }
                Logger.d("[$TAG] scheduleStart complete + ")
                try {
                    active.complete(fnStart())
                } catch (ex: RemoteException) {
                    active.complete(false)
                    ex.printStackTrace()
                }
                Logger.d("[$TAG] scheduleStart complete - ")
            }
            Logger.d("[$TAG] scheduleStart -")
            return active
        }

        /**
         * This is completed with fnStart's result and replaced by a fresh, incomplete future on
         * every stop. Being done therefore means a start attempt has finished since the last stop.
         */
        private var active = CompletableFuture<Boolean>()

        /**
         * Synchronized on the module, so concurrent callers from native stop, lifecycle and close
         * swap active one at a time.
         */
        @Synchronized
        private fun scheduleStop() {
            Logger.d("[$TAG] scheduleStop +")
            if (!active.isDone) {
                // not started.
                return
            }
            // active.get() does not block here, because isDone was checked above.
            if (!active.get()) {
                // start failed, nothing to stop.
                active = CompletableFuture()
                return
            }
            // Replacing active before posting fnStop makes getBuffer and pushEvent stop at once.
            // It also lets a later scheduleStart call fnStart again.
            active = CompletableFuture()
            mHandler.post {
                try {
                    fnStop()
                } catch (ex: RemoteException) {
                    Logger.e("[$TAG]", ex)
                    ex.printStackTrace()
                }
            }
            Logger.d("[$TAG] scheduleStop -")
        }

        fun onActivityStart() {
            if (callByNative) {
                // A failed restart calls fnNotifyAbnormal, which both subclasses leave empty.
                scheduleStart().thenApply { ok ->
                    Logger.d("[$TAG] scheduleStart theApply +")
                    if (!ok) {
                        Logger.e("[$TAG] restart fail when actvity onStart.")
                        // report the failed restart on the worker thread
                        mHandler.post { fnNotifyAbnormal() }
                    }
                    Logger.d("[$TAG] scheduleStart thenApply -")
                }
            }
        }

        fun onActivityStop() {
            if (callByNative) scheduleStop()
        }

        fun pushEvent(event: Int, timestamp: Long) {
            // active is checked when the task runs, not when it is queued. An event queued before
            // a stop is therefore dropped, because the stop has already swapped the future.
            mHandler.post {
                if (active.getNow(false)) {
                    nativePushEvent(event, timestamp)
                }
            }
        }
    }

    /**
     * Each lambda captures remote. ComponentBridge.close() also closes this remote directly after
     * closing the module.
     */
    class HandTrackingJniModule(val remote: VRHandTracking) : JniModuleImpl(
        fnStart = { remote.start() },
        fnStop = { remote.stop() },
        fnGetBuffer = { -> remote.getBuffer() },
        fnNotifyAbnormal = {})

    class HandGestureJniModule(val remote: VRHandGesture) : JniModuleImpl(
        fnStart = { remote.start() },
        fnStop = { remote.stop() },
        fnGetBuffer = { -> remote.getBuffer() },
        fnNotifyAbnormal = {})

    companion object {
        // Both module types share this one static native entry. The event is passed with no
        // reference to the module that received it.
        @JvmStatic
        external fun nativePushEvent(event: Int, timestamp: Long)
    }
}
