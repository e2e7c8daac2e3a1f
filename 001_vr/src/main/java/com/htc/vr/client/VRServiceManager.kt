/*
 * Looks up remote services by interface name and returns them as binders, turning remote death
 * into a logged warning and a null result rather than an exception. The reified helper uses the
 * type's canonical name as the lookup key, checks that the returned binder carries the same
 * descriptor, and then converts the binder by reflection on the nested Stub class. Releasing
 * forwards the binder back and likewise swallows remote failures.
 */
package com.htc.vr.client

import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException
import com.htc.vr.core.IVRServiceManager
import com.htc.vr.core.Logger

class VRServiceManager internal constructor(private val mService: IVRServiceManager) {

    fun acquireService(interfaceName: String): IBinder?  {
        try {
            return mService.acquireService(interfaceName)
        } catch (ex: RemoteException) {
            Logger.w("[VRServiceManager] remote is dead")
        }
        return null
    }

    inline fun <reified T : IInterface> acquireService(): T? {
        val binder = acquireService(T::class.java.canonicalName!!)
        if (binder != null) {
            // On a mismatch, require throws IllegalArgumentException, so a binder for another
            // interface never reaches the cast.
            require(binder.interfaceDescriptor == T::class.java.canonicalName) {
                "expect interface ${T::class.java.canonicalName} but got ${binder.interfaceDescriptor}"
            }
            // Wrap the binder through the AIDL Stub's static asInterface
            val stub = T::class.java.classes.first { it.simpleName == "Stub" }
            val asInterface = stub.methods.first { it.name == "asInterface" }
            return asInterface.invoke(null, binder) as T
        }
        return null
    }

    fun releaseService(binder: IBinder) {
        try {
            mService.releaseService(binder)
        } catch (ex: RemoteException) {
            Logger.w("[VRServiceManager], remote is dead")
        }
    }

    fun releaseService(service: IInterface) {
        releaseService(service.asBinder())
    }
}
