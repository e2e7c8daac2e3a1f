/*
 * Builds JVM type descriptors for classes and methods by reflection, and turns an IBinder into a
 * typed AIDL interface. The class overload recurses on array component types. The method overload
 * wraps parameter descriptors in parentheses and then appends the return descriptor. asInterface
 * compares the binder's descriptor with the interface's canonical name before it calls the nested
 * Stub's static asInterface.
 */
package com.htc.vr.core

import android.os.IBinder
import android.os.IInterface
import java.lang.reflect.Method

object ReflectionHelper {

    /**
     * For example, int[][] gives "[[I", String gives "Ljava/lang/String;", and nested classes keep
     * the '$' from Class.name, as in "Ljava/util/Map$Entry;".
     */
    fun getSignature(clazz: Class<*>): String {
        return when {
            clazz.isArray -> {
                buildString {
                    append("[")
                    append(
                        getSignature(
                            clazz.componentType!!
                        )
                    )
                }
            }
            clazz == java.lang.Byte.TYPE -> "B"
            clazz == java.lang.Character.TYPE -> "C"
            clazz == java.lang.Short.TYPE -> "S"
            clazz == java.lang.Integer.TYPE -> "I"
            clazz == java.lang.Long.TYPE -> "J"
            clazz == java.lang.Float.TYPE -> "F"
            clazz == java.lang.Double.TYPE -> "D"
            clazz == java.lang.Boolean.TYPE -> "Z"
            // Only primitive void maps to V; the boxed Void class is an object type.
            clazz == java.lang.Void::class.java -> "Ljava/lang/Void;"
            clazz == Void.TYPE -> "V"
            else -> {
                "L${clazz.name.replace(".", "/")};"
            }
        }
    }

    /**
     * For example, void f(int, String[]) gives "(I[Ljava/lang/String;)V".
     */
    fun getSignature(method: Method): String = buildString {
        append('(')
        method.parameterTypes.forEach {
            append(getSignature(it))
        }
        append(')')

        append(getSignature(method.returnType))
    }

    inline fun <reified T : IInterface> asInterface(
        binder: IBinder?
    ): T? {

        // A null binder short-circuits to null without any reflection.
        if (binder == null)
            return null

        // A mismatch throws IllegalArgumentException whose message names both the expected and the
        // actual descriptor.
        require(binder.interfaceDescriptor ==
                T::class.java.canonicalName) {
            buildString {
                append("expect interface ")
                append(T::class.java.canonicalName)
                append(" but got ")
                append(binder.interfaceDescriptor)
            }
        }

        // This takes the first nested class named Stub and its first public method named
        // asInterface, and invokes it statically with a null receiver.
        return T::class.java.classes
            .first { it.simpleName == "Stub" }
            .methods.first { it.name == "asInterface" }
            .invoke(
                null, binder
            ) as T
    }
}
