/*
 * Wraps a native object created during construction and freed by close, alongside nullable manager
 * references that callers assign after construction. Assigning doubleWideRenderer also passes the
 * new renderer, or null, to the native object.
 */
package com.htc.vr.sdk

import com.htc.vr.client.VRClient
import com.htc.vr.client.VRServiceManager
import com.htc.vr.core.IVRCameraManager
import com.htc.vr.core.VRAssetManager
import com.htc.vr.core.VRClientConfiguration
import com.htc.vr.core.VRCompositor
import com.htc.vr.core.VRCompositorManager

class VRAndroidContext internal constructor(
        val clientConfiguration: VRClientConfiguration,
        vrClient: VRClient?) : AutoCloseable {

    /**
     * Created once per instance, during construction, and released only by close.
     */
    private val mNativeHandle: Long = nativeCreate()

    /**
     * Null when no VRClient was given.
     */
    val serviceManager: VRServiceManager? = vrClient?.serviceManager
    var compositorManager: VRCompositorManager? = null
    var compositor: VRCompositor? = null
    var cameraManager: IVRCameraManager? = null
    var assetManager: VRAssetManager? = null
    var dexManager: DexManager? = null
    var doubleWideRenderer: DoubleWideRenderer? = null
        set(value) {
            field = value
            nativeSetRenderer(mNativeHandle, value)
        }

    fun makeCurrent() {
        nativeMakeCurrent(mNativeHandle)
    }

    override fun close() {
        nativeDestroy(mNativeHandle)
    }

    @Suppress("KotlinJniMissingFunction")
    private external fun nativeCreate(): Long

    @Suppress("KotlinJniMissingFunction")
    private external fun nativeDestroy(nativeHandle: Long)

    private external fun nativeMakeCurrent(nativeHandle: Long)

    @Suppress("KotlinJniMissingFunction")
    private external fun nativeSetRenderer(nativeHandle: Long, renderer: DoubleWideRenderer?)
}
