/*
 * Holds two client flags and converts them to and from a Bundle; a null bundle gives the defaults.
 */
package com.htc.vr.core

import android.os.Bundle

data class VRClientConfiguration(var useRemoteCompositor: Boolean = false,
                                 var useRemoteCamera: Boolean = true) {
    fun toBundle(): Bundle {
        return BundleHelper.toBundle(this)
    }

    companion object {
        fun from(bundle: Bundle?): VRClientConfiguration {
            if (bundle == null)
                return VRClientConfiguration()

            // Copies each bundle entry into the field of the same name; unknown keys are ignored.
            val clazz = VRClientConfiguration::class.java
            // newInstance succeeds because every constructor parameter has a default, which gives
            // a no-argument constructor, so keys missing from the bundle keep their defaults.
            return clazz.newInstance().apply {
                bundle.keySet().forEach { key ->
                    val value = bundle.get(key)
                    try {
                        val field = clazz.getDeclaredField(key)
                        field.isAccessible = true
                        // A value whose type does not fit the field makes set throw
                        // IllegalArgumentException, which is not caught here.
                        field.set(this, value)
                    } catch (e: NoSuchFieldException) {
                    }
                }
            }
        }
    }
}
