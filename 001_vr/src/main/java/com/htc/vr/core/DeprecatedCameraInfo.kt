/*
 * Holds five integer image descriptors, each defaulting to zero, and converts them to and from an
 * Android Bundle; from rebuilds an instance by matching bundle keys to field names.
 */
package com.htc.vr.core

import android.os.Bundle

data class DeprecatedCameraInfo(
    val imgType: Int = 0,
    val imgFormat: Int = 0,
    val imgWidth: Int = 0,
    val imgHeight: Int = 0,
    val imgSize: Int = 0
) {

    fun toBundle(): Bundle {
        return BundleHelper.toBundle(this)
    }

    companion object {

        /**
         * A null bundle yields all zeros; keys with no same-named field are skipped, while other
         * reflection errors, such as a wrong value type, propagate.
         */
        fun from(bundle: Bundle?): DeprecatedCameraInfo {
            if (bundle == null) {
                return DeprecatedCameraInfo()
            }

            var clazz = DeprecatedCameraInfo::class.java
            var instance = clazz.newInstance()
            for (key in bundle.keySet()) {
                val value = bundle[key]
                try {
                    val field = clazz.getDeclaredField(key)
                    field.setAccessible(true)
                    field.set(instance, value)
                } catch (e: NoSuchFieldException) {
                }
            }

            return instance
        }
    }
}
