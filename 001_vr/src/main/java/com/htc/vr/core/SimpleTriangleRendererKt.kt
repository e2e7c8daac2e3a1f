@file:JvmName("SimpleTriangleRendererKt")

package com.htc.vr.core

import java.nio.FloatBuffer

/**
 * Three x,y pairs in clip space, one triangle; render draws exactly these 3 vertices.
 */
@JvmField
internal val VERTICES: FloatBuffer = GLHelper.createDirectBuffer(floatArrayOf(
    0.0f,  0.5f,
    -0.5f, -0.5f,
    0.5f, -0.5f
))

internal const val TRIANGLE_VERTEX_SHADER : String = "attribute vec2 aPosition;              \nvoid main(){                           \n  gl_Position = vec4(aPosition, 0, 1); \n}"

internal const val TRIANGLE_FRAGMENT_SHADER : String = "precision mediump float; \nuniform vec4 uColor;     \nvoid main(){             \n  gl_FragColor = uColor; \n}"
