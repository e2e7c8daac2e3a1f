/*
 * Converts plain objects to and from Bundles by reflecting over their declared fields, using each
 * field's name as the Bundle key. toBundle reads every non-static field, lets an optional mapper
 * rewrite or drop the value, and stores the result through putBundle, which chooses the typed put
 * from the runtime type. fromBundle goes the other way: it creates the target through its
 * no-argument constructor and sets each field whose name matches a key. The plural variants apply
 * these one element at a time.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import java.io.Serializable
import java.lang.reflect.Modifier

/**
 * Casts each element to the reified T so the result is a real Array<T> rather than Array<Any?>.
 */
@PublishedApi
internal inline fun <reified T> toTypedArray(array: Array<*>): Array<T> = array.map { it as T }.toTypedArray()
@PublishedApi
internal inline fun <reified T> toTypedArray(list: List<*>): Array<T> = list.map { it as T }.toTypedArray()

object BundleHelper {
    // Branch order matters: boxed numbers are also Serializable, so the typed cases must come
    // first. A String, for example, falls through to putSerializable. List and Array values must
    // hold only Parcelable elements, or the cast throws ClassCastException.
    private fun putBundle(bundle: Bundle, name: String, value: Any) = when (value) {
        is Int -> bundle.putInt(name, value)
        is Long -> bundle.putLong(name, value)
        is Float -> bundle.putFloat(name, value)
        is Double -> bundle.putDouble(name, value)
        is Boolean -> bundle.putBoolean(name, value)
        is IntArray -> bundle.putIntArray(name, value)
        is LongArray -> bundle.putLongArray(name, value)
        is FloatArray -> bundle.putFloatArray(name, value)
        is DoubleArray -> bundle.putDoubleArray(name, value)
        is Serializable -> bundle.putSerializable(name, value)
        is Parcelable -> bundle.putParcelable(name, value)
        is IBinder -> bundle.putBinder(name, value)
        is List<*> -> bundle.putParcelableArray(name, value.map { it as Parcelable }.toTypedArray())
        is Array<*> -> bundle.putParcelableArray(name, value.map { it as Parcelable }.toTypedArray())
        else -> throw RuntimeException("unsupported type: name=$name, value=$value, type=${value::class}")
    }

    fun toBundle(any: Any): Bundle = toBundle(any) { _, value -> value }

    fun toBundle(any: Any, mapper: (name: String, value: Any?) -> Any?) = Bundle().also { bundle ->
        any.javaClass.declaredFields
            .filter { !Modifier.isStatic(it.modifiers) }
            .forEach {
                it.isAccessible = true
                val name = it.name
                val value = it.get(any)
                // A null from the mapper, or a null field under the identity mapper, skips the
                // key, so that field keeps its default when read back.
                mapper(name, value)?.let { value -> putBundle(bundle, name, value) }
            }
    }

    inline fun <reified T : Any> fromBundle(
        bundle: Bundle,
        noinline mapper: (name: String, value: Any?) -> Any? =  { _, value -> value }
    ): T {
        val clazz = T::class.java
        // Needs a public no-argument constructor. Keys without a matching field are ignored. A
        // mapped value that does not fit the field's type makes set throw.
        val any: T = clazz.newInstance()
        bundle.keySet().forEach {
            val value = bundle.get(it)
            try {
                val field = clazz.getDeclaredField(it)
                field.isAccessible = true
                field.set(any, mapper(it, value))
            } catch (ex: NoSuchFieldException) {
                // ignore
            }
        }
        return any
    }

    fun toBundles(list: List<*>): List<Bundle> = list.map { toBundle(it as Any) }

    inline fun <reified T : Any> fromBundles(bundles: Any?): List<T> = when (bundles) {
        is List<*> -> bundles.map { fromBundle<T>(it as Bundle) }
        is Array<*> -> bundles.map { fromBundle<T>(it as Bundle) }
        else -> throw RuntimeException("unsupported type: $bundles")
    }
}
