/*
 * Each read of devices runs the native query again, with no caching.
 */
package com.htc.vr.core

class VRCoreApi {
    private external fun nativeGetDevices(): Array<DeviceInformation>

    val devices: Array<DeviceInformation>
        get() = nativeGetDevices()
}
