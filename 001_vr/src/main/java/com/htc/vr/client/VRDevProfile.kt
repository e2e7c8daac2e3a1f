/*
 * Reads a device profile from a remote component and turns the returned Bundle into a DevProfile
 * by setting fields through reflection. A null bundle, or any exception during the call or the
 * copy, yields a default DevProfile. close() runs the release callback supplied by whoever created
 * this object.
 */
package com.htc.vr.client

import android.os.Bundle

import com.htc.vr.DevProfile
import com.htc.vr.component.IVRDevProfile
import com.htc.vr.core.Logger

class VRDevProfile(private val mService: IVRDevProfile, private val mReleaseService: () -> Unit)
    : AutoCloseable {

    fun load() : DevProfile {
        return try {
            mService.load().from()
        } catch (ex: Exception) {
            Logger.w("[VRProfile] $ex")
            ex.printStackTrace()
            DevProfile()
        }
    }

    // Copies each bundle entry into the DevProfile field of the same name; unknown keys are skipped
    private fun Bundle?.from() : DevProfile {
        if (this == null) {
            return DevProfile()
        }
        val clazz = DevProfile::class.java
        // Requires DevProfile to have a no-argument constructor that reflection can call.
        val profile = clazz.newInstance()
        keySet().forEach { key ->
            val value = get(key)
            try {
                val field = clazz.getDeclaredField(key)
                field.isAccessible = true
                // A value whose type does not fit the field throws here, and load() then replaces
                // the whole profile with a default one.
                field.set(profile, value)
            } catch (ex: NoSuchFieldException) {}
        }
        return profile
    }

    override fun close() {
        mReleaseService()
    }
}
