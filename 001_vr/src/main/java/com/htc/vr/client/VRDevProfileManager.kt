/*
 * Fetches the IVRDevProfile service off the calling thread through CompletableFuture.supplyAsync.
 * It checks that the binder's interface descriptor matches, turns it into an interface through the
 * generated Stub's asInterface found by reflection, and wraps it in a VRDevProfile whose close
 * callback hands it back to the service manager.
 */
package com.htc.vr.client

import android.os.IBinder
import com.htc.vr.component.IVRDevProfile
import java.util.concurrent.CompletableFuture

class VRDevProfileManager(private val mServiceManager: VRServiceManager) {

    fun acquireFirstAsync(): CompletableFuture<VRDevProfile?> {
        return CompletableFuture.supplyAsync {
            var profile: IVRDevProfile? = null
            val serviceName = IVRDevProfile::class.java.canonicalName
            // If the manager returns no binder, profile stays null and the future completes with
            // null instead of failing.
            val service: IBinder? = mServiceManager.acquireService(serviceName!!)
            if (service != null) {
                // Make sure the binder implements IVRDevProfile, then wrap it through Stub.asInterface via reflection
                val match = service.interfaceDescriptor == IVRDevProfile::class.java.canonicalName
                // A descriptor mismatch throws inside the supplier, so the returned future
                // completes exceptionally.
                if (!match) { throw IllegalArgumentException("expect interface ${IVRDevProfile::class.java.canonicalName} but got ${service.interfaceDescriptor}") }
                val serviceClazz = IVRDevProfile::class.java.classes.first { it.simpleName == "Stub" }
                val asInterface = serviceClazz.methods.first { it.name == "asInterface" }
                profile = asInterface.invoke(null, service) as IVRDevProfile
            }
            profile?.let { _profile ->
                VRDevProfile(
                    _profile
                ) {
                    // The release callback gets the wrapped interface, not the raw binder it came
                    // from.
                    mServiceManager.releaseService(_profile)
                }
            }
        }
    }
}
