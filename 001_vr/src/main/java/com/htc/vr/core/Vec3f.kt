/*
 * An immutable three-float vector whose components default to zero.
 */
package com.htc.vr.core

data class Vec3f (
    val x : Float = 0f,
    val y : Float = 0f,
    val z : Float = 0f
)
