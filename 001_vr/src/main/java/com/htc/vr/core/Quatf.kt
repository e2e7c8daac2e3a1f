/*
 * Immutable quaternion of four floats; the all-zero default is not the identity.
 */
package com.htc.vr.core

data class Quatf (
    val w : Float = 0f,
    val x : Float = 0f,
    val y : Float = 0f,
    val z : Float = 0f
)
