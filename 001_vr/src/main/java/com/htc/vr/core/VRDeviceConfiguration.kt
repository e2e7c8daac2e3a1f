/*
 * Wraps an optional camera-manager binder and converts it to and from an Android Bundle. toBundle
 * passes the work to BundleHelper. from starts from a no-argument instance and copies in each
 * entry whose key names a declared instance field and whose value fits that field's type.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.IBinder
import java.lang.reflect.Field
import java.lang.reflect.Modifier

data class VRDeviceConfiguration(var cameraManager: IBinder? = null) {

    fun toBundle(): Bundle {
        return BundleHelper.toBundle(this)
    }

    companion object {
        /**
         * With no bundle, or no usable cameraManager entry, the result holds a null binder.
         */
        fun from(bundle: Bundle?): VRDeviceConfiguration {
            if (bundle == null) {
                return VRDeviceConfiguration()
            }
            val clazz = VRDeviceConfiguration::class.java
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
            // A null entry passes for the binder because its field is a reference type, so an
            // explicit null leaves it null.
            if (value == null) return !type.isPrimitive
            val target = if (type.isPrimitive) type.kotlin.javaObjectType else type
            return target.isInstance(value)
        }
    }
}
