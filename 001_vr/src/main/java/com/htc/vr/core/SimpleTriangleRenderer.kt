/*
 * Draws one fixed triangle with OpenGL ES 2.0. initialize compiles the program and looks up its
 * locations, render clears to blue and draws the triangle in cyan, and terminate deletes the
 * program. Calls need a current GL context and must follow the order initialize, then any renders,
 * then terminate. The initialized flag enforces this through check, which throws
 * IllegalStateException on misuse.
 */
package com.htc.vr.core

import android.opengl.GLES20.*
import java.nio.FloatBuffer

/**
 * Three tightly packed x,y pairs in clip space, kept in a direct buffer so GL can read this client
 * memory.
 */
@JvmField
internal val VERTICES: FloatBuffer = GLHelper.createDirectBuffer(floatArrayOf(
    0.0f,  0.5f,
    -0.5f, -0.5f,
    0.5f, -0.5f
))

/**
 * Passes each 2D position through with z=0 and w=1, so the vertices are used directly as clip
 * coordinates.
 */
internal const val TRIANGLE_VERTEX_SHADER : String = "attribute vec2 aPosition;              \nvoid main(){                           \n  gl_Position = vec4(aPosition, 0, 1); \n}"

internal const val TRIANGLE_FRAGMENT_SHADER : String = "precision mediump float; \nuniform vec4 uColor;     \nvoid main(){             \n  gl_FragColor = uColor; \n}"

class SimpleTriangleRenderer {

    private var mProgram: Int = 0

    private var aPosition = 0
    private var uColor = 0

    fun initialize() {

        check(!initialized)

        initialized = true

        mProgram = GLHelper.loadProgram(
            TRIANGLE_VERTEX_SHADER,
            TRIANGLE_FRAGMENT_SHADER
        )

        aPosition = glGetAttribLocation(
            mProgram, "aPosition"
        ).also { GLHelper.checkError() }

        uColor = glGetUniformLocation(
            mProgram, "uColor"
        ).also { GLHelper.checkError() }
    }

    fun terminate() {

        check(initialized)

        initialized = false

        glDeleteProgram(mProgram).also { GLHelper.checkError() }
        mProgram = 0
    }

    fun render() {

        check(initialized)

        glClearColor(0f,0f,1f,1f)
            .also { GLHelper.checkError() }
        glClear(GL_COLOR_BUFFER_BIT)
            .also { GLHelper.checkError() }

        glUseProgram(mProgram)
            .also { GLHelper.checkError() }

        // The pointer names client memory, so it is set on every render; 2 floats per vertex with
        // stride 0 means vertices start at floats 0, 2 and 4.
        glVertexAttribPointer(aPosition,
            2, GL_FLOAT, false, 0, VERTICES
        ).also { GLHelper.checkError() }

        glEnableVertexAttribArray(aPosition)
            .also { GLHelper.checkError() }

        glUniform4f(uColor,
            0f, 1f, 1f, 1f)
            .also { GLHelper.checkError() }

        glDrawArrays(GL_TRIANGLES, 0, 3)
            .also { GLHelper.checkError() }

        // Disabling the array and unbinding the program keep this draw from leaking state into
        // later GL calls.
        glDisableVertexAttribArray(aPosition)
            .also { GLHelper.checkError() }

        glUseProgram(0)
            .also { GLHelper.checkError() }
    }

    /**
     * Readable from outside, but changed only by initialize and terminate.
     */
    var initialized = false
        private set
}
