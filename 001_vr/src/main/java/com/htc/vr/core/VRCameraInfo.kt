/*
 * Holds a camera image's type, format, dimensions and size, and converts between this object and
 * an Android Bundle. toBundle passes the work to BundleHelper. from builds a default instance and
 * copies in each Bundle entry whose key and value type match a declared instance field, leaving
 * the other fields at zero.
 */
package com.htc.vr.core

import android.os.Bundle
import java.lang.reflect.Field
import java.lang.reflect.Modifier

data class VRCameraInfo(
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
         * A null bundle gives the all-zero defaults, and unknown keys or mismatched values are
         * skipped instead of failing.
         */
        fun from(bundle: Bundle?): VRCameraInfo {
            if (bundle == null) {
                return VRCameraInfo()
            }
            val clazz = VRCameraInfo::class.java
            // Each bundle key that names a declared instance field of a matching type has its value assigned via reflection
            return clazz.newInstance().apply {
                bundle.keySet().forEach { key ->
                    val field: Field = clazz.declaredFields.firstOrNull {
                        it.name == key && !Modifier.isStatic(it.modifiers) && !it.isSynthetic
                    } ?: return@forEach
                    val value = bundle.get(key)
                    if (!accepts(field, value)) return@forEach
                    field.isAccessible = true
                    field.set(this, value)
                }
            }
        }

        private fun accepts(field: Field, value: Any?): Boolean {
            val type = field.type
            if (value == null) return !type.isPrimitive
            // Primitive fields are checked against their boxed class, so an Integer 640 is
            // accepted for imgWidth while a Long 640L is rejected.
            val target = if (type.isPrimitive) type.kotlin.javaObjectType else type
            return target.isInstance(value)
        }
    }
}
