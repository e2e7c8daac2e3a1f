/*
 * Acquires the HMD service on a pool thread and wraps it in a VRHmd whose release callback hands
 * the service back; the future completes with null when no service is returned.
 */
package com.htc.vr.client

import com.htc.vr.component.IVRHmd
import java.util.concurrent.CompletableFuture

class VRHmdManager internal constructor(private val mServiceManager : VRServiceManager) {

    fun acquireFirstAsync() : CompletableFuture<VRHmd> {
        return CompletableFuture.supplyAsync {
            val hmd = mServiceManager.acquireService<IVRHmd>()
            hmd?.let {
                VRHmd(it, { mServiceManager.releaseService(it) })
            }
        }
    }
}
