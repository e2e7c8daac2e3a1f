/*
 * Holds an input's id, capability and axisType; from fills them by matching Bundle keys to field
 * names through reflection, and toBundle goes through BundleHelper.
 */
package com.htc.vr.core

import android.os.Bundle

data class InputAttribute(
    val id: Int = 0,
    val capability: Int = 0,
    val axisType: Int = 0
) {
    companion object {
        fun from(bundle: Bundle?): InputAttribute {
            if (bundle == null) {
                return InputAttribute()
            }
            val clazz = InputAttribute::class.java
            // Starts from an all-default instance and overwrites each field whose name equals a
            // key; a null bundle yields all zeros.
            return clazz.newInstance().apply {
                bundle.keySet().forEach { key ->
                    val value = bundle.get(key)
                    try {
                        val field = clazz.getDeclaredField(key)
                        field.isAccessible = true
                        field.set(this, value)
                    } catch (e: NoSuchFieldException) {
                        // keys without a matching field are skipped
                    }
                }
            }
        }
    }

    fun toBundle(): Bundle = BundleHelper.toBundle(this)

    /**
     * Equality and hashCode use id alone, so two attributes with the same id but different
     * capability are equal.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is InputAttribute -> id == other.id
            else -> false
        }
    }

    override fun hashCode(): Int = id
}
