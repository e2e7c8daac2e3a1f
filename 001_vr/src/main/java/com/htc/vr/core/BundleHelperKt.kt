@file:JvmName("BundleHelperKt")

package com.htc.vr.core

/**
 * T is reified, so each element is cast-checked and a mismatch throws ClassCastException.
 */
@PublishedApi
internal inline fun <reified T> toTypedArray(array: Array<*>): Array<T> = array.map { it as T }.toTypedArray()
@PublishedApi
internal inline fun <reified T> toTypedArray(list: List<*>): Array<T> = list.map { it as T }.toTypedArray()
