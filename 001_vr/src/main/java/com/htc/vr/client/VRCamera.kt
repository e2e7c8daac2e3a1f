/*
 * Wraps a remote IVRCamera binder so a client can fetch camera info and attach or detach a Surface
 * for image updates, passing one per-instance Binder token on every remote call. Each remote call
 * catches RemoteException, logs it and prints the stack trace, so failures never reach the caller.
 * The futureClosed passed in by VRCameraManager is completed when that manager hears the camera
 * became unavailable.
 */
package com.htc.vr.client

import android.os.Binder
import android.os.Bundle
import android.os.RemoteException
import android.view.Surface
import com.htc.vr.VRCameraInfo
import com.htc.vr.core.IVRCamera
import com.htc.vr.core.Logger
import com.htc.vr.ext.fromBundle
import java.util.concurrent.CompletableFuture

class VRCamera(internal val binder: IVRCamera,
               val futureClosed: CompletableFuture<Unit>) {

    private val mVRCamera = binder
    /**
     * Created once per VRCamera and reused, so detachSurface unregisters under the same token that
     * attachSurface registered with.
     */
    private val mToken = Binder()

    fun getVRCameraInfo(): VRCameraInfo? {
        Logger.i("[VRCamera] ==== getVRCameraInfo2 $mToken")

        try {
            val info = mVRCamera.getVRCameraInfo2(mToken)
            // A null bundle from the remote side becomes a null result rather than an empty
            // VRCameraInfo.
            return info?.let { VRCameraInfo.fromBundle(it) }
        } catch (ex: RemoteException) {
            Logger.w("[VRCamera] ${ex}")
            ex.printStackTrace()
        }

        // Reached only after a RemoteException, so callers cannot tell a failed call from a null
        // bundle.
        return null
    }

    fun attachSurface(surface: Surface) {
        Logger.i("[VRCamera] attachSurface")

        try {
            mVRCamera.registerImageUpdateSurface(mToken, surface)
        } catch (ex: RemoteException) {
            Logger.w("[VRCamera] ${ex}")
            ex.printStackTrace()
        }
    }

    fun detachSurface() {
        Logger.i("[VRCamera] detachSurface")

        try {
            mVRCamera.unregisterImageUpdateSurface(mToken)
        } catch (ex: RemoteException) {
            Logger.w("[VRCamera] ${ex}")
            ex.printStackTrace()
        }
    }

    /**
     * Returns an empty VRCameraInfo for a null bundle; keys without a matching declared field are
     * skipped, and values are set as they are, so a type mismatch throws IllegalArgumentException
     * from Field.set.
     */
    private fun from(bundle: Bundle?): VRCameraInfo {
        if (bundle == null) {
            return VRCameraInfo()
        }

        // Fills the fields of VRCameraInfo by reflection from the bundle keys;
        // "lensInfo" holds a list or array of nested Bundles, each mapped to a LensInfo.
        val info = VRCameraInfo()
        val clazz = info.javaClass

        for (key in bundle.keySet()) {
            val isLensInfo = (key == "lensInfo")
            val value = bundle.get(key)
            try {
                val field = clazz.getDeclaredField(key)
                field.setAccessible(true)
                var newValue = value
                if (isLensInfo) {
                    var list: List<*> = when (value) {
                        is List<*> -> value
                        is Array<*> -> value.toList()
                        else -> throw RuntimeException("unsupported type: ${value}")
                    }

                    newValue = list.map { item ->
                        val lensBundle = item as Bundle
                        val lensClazz = VRCameraInfo.LensInfo::class.java
                        val lensInfo = lensClazz.newInstance()

                        for (lensKey in lensBundle.keySet()) {
                            val lensValue = lensBundle.get(lensKey)
                            try {
                                val lensField = lensClazz.getDeclaredField(lensKey)
                                lensField.setAccessible(true)
                                lensField.set(lensInfo, lensValue)
                            } catch (ex: NoSuchFieldException) {
                                continue
                            }
                        }
                        lensInfo
                    }
                }
                field.set(info, newValue)
            } catch (ex: NoSuchFieldException) {
                continue
            }
        }
        return info
    }
}
