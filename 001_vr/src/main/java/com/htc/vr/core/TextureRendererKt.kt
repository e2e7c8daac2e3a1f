@file:JvmName("TextureRendererKt")

package com.htc.vr.core

/**
 * Positions pass straight through as clip-space coordinates with z = 0 and w = 1; no transform is
 * applied.
 */
internal const val VERTEX_SHADER = "attribute vec2 aPosition;              \nattribute vec2 aTexCoordinate;         \nvarying vec2 vTexCoordinate;           \nvoid main() {                          \n  vTexCoordinate = aTexCoordinate;     \n  gl_Position = vec4(aPosition, 0, 1); \n}"

internal const val FRAGMENT_SHADER = "precision mediump float;                              \nuniform sampler2D uTexture;                           \nvarying vec2 vTexCoordinate;                          \nvoid main() {                                         \n  gl_FragColor = texture2D(uTexture, vTexCoordinate); \n}"

/**
 * External OES textures need this extension directive and samplerExternalOES instead of sampler2D.
 */
internal const val FRAGMENT_SHADER_OES = "#extension GL_OES_EGL_image_external : require        \nprecision mediump float;                              \nuniform samplerExternalOES uTexture;                  \nvarying vec2 vTexCoordinate;                          \nvoid main() {                                         \n  gl_FragColor = texture2D(uTexture, vTexCoordinate); \n}"
