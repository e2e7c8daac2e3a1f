/*
 * Acquires hand-gesture and hand-tracking services from VRServiceManager off the calling thread
 * and wraps each one in a client object. Each method asks the service manager for a binder keyed
 * by the interface's canonical name and checks the binder's descriptor against that name. It then
 * turns the binder into the AIDL interface through the generated Stub and gives the wrapper a
 * callback that releases the interface to the same manager. A missing service gives a future that
 * completes with null.
 */
package com.htc.vr.client

import com.htc.vr.core.IVRHandGestureManager
import com.htc.vr.core.IVRHandTrackerManager
import java.util.concurrent.CompletableFuture

class VRHandManager(internal val mServiceManager: VRServiceManager) {
    fun acquireHandGestureAsync(listener: VRHandGesture.Listener): CompletableFuture<VRHandGesture?> {
        // supplyAsync without an executor runs on the common ForkJoinPool. A failed require or
        // reflection call therefore completes the future exceptionally instead of throwing to the
        // caller.
        return CompletableFuture.supplyAsync {
            val binder = mServiceManager.acquireService(IVRHandGestureManager::class.java.canonicalName!!)
            val iface: IVRHandGestureManager? = if (binder != null) {
                require(binder.interfaceDescriptor == IVRHandGestureManager::class.java.canonicalName) {
                    "expect interface ${IVRHandGestureManager::class.java.canonicalName} but got ${binder.interfaceDescriptor}"
                }
                // Resolve the AIDL Stub.asInterface(IBinder) reflectively
                val stub = IVRHandGestureManager::class.java.classes.first { it.simpleName == "Stub" }
                val asInterface = stub.methods.first { it.name == "asInterface" }
                asInterface.invoke(null, binder) as IVRHandGestureManager
            } else null
            // The trailing lambda lets the wrapper release the interface through the same service
            // manager that handed it out.
            if (iface != null) VRHandGesture(iface, listener) {
                mServiceManager.releaseService(iface)
            } else null
        }
    }

    fun acquireHandTrackingAsync(listener: VRHandTracking.Listener): CompletableFuture<VRHandTracking?> {
        return CompletableFuture.supplyAsync {
            val binder = mServiceManager.acquireService(IVRHandTrackerManager::class.java.canonicalName!!)
            val iface: IVRHandTrackerManager? = if (binder != null) {
                require(binder.interfaceDescriptor == IVRHandTrackerManager::class.java.canonicalName) {
                    "expect interface ${IVRHandTrackerManager::class.java.canonicalName} but got ${binder.interfaceDescriptor}"
                }
                // Resolve the AIDL Stub.asInterface(IBinder) reflectively
                val stub = IVRHandTrackerManager::class.java.classes.first { it.simpleName == "Stub" }
                val asInterface = stub.methods.first { it.name == "asInterface" }
                asInterface.invoke(null, binder) as IVRHandTrackerManager
            } else null
            if (iface != null) VRHandTracking(iface, listener) {
                mServiceManager.releaseService(iface)
            } else null
        }
    }
}
