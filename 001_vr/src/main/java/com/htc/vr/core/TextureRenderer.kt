/*
 * Draws a texture as a full-screen quad with a minimal GLES 2.0 shader pair. It uses a
 * samplerExternalOES shader when constructed for GL_TEXTURE_EXTERNAL_OES and a sampler2D shader
 * otherwise. Callers must call initialize with a GL context current before render, and terminate
 * to delete the program; the initialized flag enforces that order through check. Each render binds
 * the program, attributes and texture, draws six vertices, then unbinds them again.
 */
package com.htc.vr.core

import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.FloatBuffer

internal const val VERTEX_SHADER = "attribute vec2 aPosition;              \nattribute vec2 aTexCoordinate;         \nvarying vec2 vTexCoordinate;           \nvoid main() {                          \n  vTexCoordinate = aTexCoordinate;     \n  gl_Position = vec4(aPosition, 0, 1); \n}"

internal const val FRAGMENT_SHADER = "precision mediump float;                              \nuniform sampler2D uTexture;                           \nvarying vec2 vTexCoordinate;                          \nvoid main() {                                         \n  gl_FragColor = texture2D(uTexture, vTexCoordinate); \n}"

internal const val FRAGMENT_SHADER_OES = "#extension GL_OES_EGL_image_external : require        \nprecision mediump float;                              \nuniform samplerExternalOES uTexture;                  \nvarying vec2 vTexCoordinate;                          \nvoid main() {                                         \n  gl_FragColor = texture2D(uTexture, vTexCoordinate); \n}"

internal class TextureRenderer(private val mTarget: Int = GLES20.GL_TEXTURE_2D) {

    var initialized = false
        private set

    /**
     * These are the default vertex arguments of render, so replacing them changes every later
     * render call that passes no buffers of its own.
     */
    var positionBuffer: FloatBuffer = DEFAULT_POSITIONS
    var texCoordinatesBuffer: FloatBuffer = DEFAULT_TEXCOORDINATES

    private var mProgram = 0
    private var aPosition = 0
    private var aTexCoordinate = 0
    private var uTexture = 0

    companion object {
        /**
         * Two clip-space triangles, (-1,1),(-1,-1),(1,1) and (-1,-1),(1,-1),(1,1), cover the whole
         * viewport at two floats per vertex. The read-only views cannot be written through by the
         * instances that share them.
         */
        val DEFAULT_POSITIONS: FloatBuffer = GLHelper.createDirectBuffer(floatArrayOf(
                -1f, 1f,
                -1f, -1f,
                1f, 1f,
                -1f, -1f,
                1f, -1f,
                1f, 1f)).asReadOnlyBuffer()

        /**
         * Each pair matches the position at the same index, so corner (-1,1) samples (0,1).
         */
        val DEFAULT_TEXCOORDINATES: FloatBuffer = GLHelper.createDirectBuffer(floatArrayOf(
                0f, 1f,
                0f, 0f,
                1f, 1f,
                0f, 0f,
                1f, 0f,
                1f, 1f)).asReadOnlyBuffer()
    }

    fun initialize() {
        // A second initialize without terminate throws IllegalStateException.
        check(!initialized)

        initialized = true

        // An external OES texture can only be sampled through samplerExternalOES, not through
        // sampler2D.
        mProgram = if (mTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
            GLHelper.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER_OES)
        else
            GLHelper.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER)

        aPosition = GLES20.glGetAttribLocation(mProgram, "aPosition")
        GLHelper.checkError()

        aTexCoordinate = GLES20.glGetAttribLocation(mProgram, "aTexCoordinate")
        GLHelper.checkError()

        uTexture = GLES20.glGetUniformLocation(mProgram, "uTexture")
        GLHelper.checkError()
    }

    fun terminate() {
        check(initialized)

        initialized = false

        GLES20.glDeleteProgram(mProgram)
        GLHelper.checkError()

        mProgram = 0
    }

    fun render(textureID: Int,
               position: FloatBuffer = positionBuffer,
               texCoords: FloatBuffer = texCoordinatesBuffer) {
        check(initialized)

        GLES20.glUseProgram(mProgram)
        GLHelper.checkError()

        GLES20.glEnableVertexAttribArray(aPosition)
        GLHelper.checkError()

        GLES20.glEnableVertexAttribArray(aTexCoordinate)
        GLHelper.checkError()

        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, position)
        GLHelper.checkError()

        GLES20.glVertexAttribPointer(aTexCoordinate, 2, GLES20.GL_FLOAT, false, 0, texCoords)
        GLHelper.checkError()

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLHelper.checkError()

        GLES20.glBindTexture(mTarget, textureID)
        GLHelper.checkError()

        // Points the sampler at unit 0, which glActiveTexture selected above.
        GLES20.glUniform1i(uTexture, 0)
        GLHelper.checkError()

        // Six vertices make the two triangles, so caller-supplied buffers need at least 12 floats
        // each.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6)
        GLHelper.checkError()

        GLES20.glBindTexture(mTarget, 0)
        GLHelper.checkError()

        GLES20.glDisableVertexAttribArray(aTexCoordinate)
        GLHelper.checkError()

        GLES20.glDisableVertexAttribArray(aPosition)
        GLHelper.checkError()

        GLES20.glUseProgram(0)
        GLHelper.checkError()
    }
}
