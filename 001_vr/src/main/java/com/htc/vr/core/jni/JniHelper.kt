/*
 * Turns Kotlin or Java reflection handles into JNI field and method IDs. A property or function is
 * mapped to its Java Field or Method, ReflectionHelper builds the signature, and native code
 * resolves the ID from the declaring class, name and signature.
 */
package com.htc.vr.core.jni

import com.htc.vr.core.ReflectionHelper
import java.lang.reflect.Field
import java.lang.reflect.Method
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaMethod

object JniHelper {
    /**
     * The property needs a Java backing field; if it has none, the !! throws NullPointerException.
     */
    fun getFieldID(property: KProperty<*>): Long {
        return getFieldID(property.javaField!!)
    }

    fun getFieldID(field: Field): Long {
        val sig = ReflectionHelper.getSignature(field.type)
        return nGetFieldID(field.declaringClass, field.name, sig)
    }

    /**
     * If the function has no Java method, the !! throws NullPointerException.
     */
    fun getMethodID(function: KFunction<*>): Long {
        return getMethodID(function.javaMethod!!)
    }

    fun getMethodID(method: Method): Long {
        // For methods the signature covers the parameters and the return type, as JNI needs to
        // resolve overloads.
        val sig = ReflectionHelper.getSignature(method)
        return nGetMethodID(method.declaringClass, method.name, sig)
    }

    @JvmStatic private external fun nGetFieldID(clazz: Class<*>, name: String, signature: String): Long
    @JvmStatic private external fun nGetMethodID(clazz: Class<*>, name: String, signature: String): Long
}
