/*
 * Wraps the OpenGL ES 2.0 calls needed to build shader programs, manage textures and upload vertex
 * data. GLCHK runs one GL call and then checkError, which turns any pending glGetError code into a
 * RuntimeException, so a failure shows up at the call that caused it. loadProgram builds on
 * loadShader, which builds on createShader and getShader. On failure, each step deletes the GL
 * objects it has already made before rethrowing. Every call needs a GL context that is current on
 * the calling thread.
 */
package com.htc.vr.core

import android.graphics.RectF
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Returns the block's result only when glGetError reports nothing afterwards; an error left behind
 * by an earlier unchecked GL call is also thrown here.
 */
inline fun<T> GLCHK(f: () -> T): T  {
    val ret = f()
    GLHelper.checkError()
    return ret
}

object GLHelper {

    fun createProgram(): Int {
        val handle = GLES20.glCreateProgram()
        if (handle == 0) {
            throw RuntimeException("glCreateProgram failed")
        }
        return handle
    }

    /**
     * Reads a single integer program parameter, such as GL_LINK_STATUS, through a one-element
     * array.
     */
    fun getProgram(handle: Int, pname: Int): Int {
        val values = IntArray(1)

        GLCHK {
            GLES20.glGetProgramiv(handle, pname, values, 0)
        }

        return values[0]
    }


    fun createShader(type: Int): Int {
        val handle = GLES20.glCreateShader(type)
        if (handle == 0) {
            throw RuntimeException("glCreateShader failed")
        }
        return handle
    }

    fun getShader(handle: Int, pname: Int): Int {
        val values = IntArray(1)

        GLCHK {
            GLES20.glGetShaderiv(handle, pname, values, 0)
        }

        return values[0]
    }


    /**
     * Asks for exactly one texture name, which glGenTextures writes into slot 0.
     */
    fun genTexture(): Int {
        val textureID = IntArray(1)
        GLCHK {
            GLES20.glGenTextures(textureID.size, textureID, 0)
        }
        return textureID[0]
    }

    fun deleteTexture(textureID: Int) {
        intArrayOf(textureID).let {
            GLCHK {
                GLES20.glDeleteTextures(it.size, it, 0)
            }
        }
    }


    fun loadShader(type: Int, source: String): Int {
        val handle = createShader(type)
        GLCHK {
            GLES20.glShaderSource(handle, source)
        }
        GLCHK {
            GLES20.glCompileShader(handle)
        }
        // A status of 0 means compilation failed; the shader is deleted before the throw, so a
        // failed call leaves no shader object behind.
        val status = getShader(handle, GLES20.GL_COMPILE_STATUS)
        if (status == 0) {
            GLES20.glDeleteShader(handle)
            throw RuntimeException("failed to compile shader")
        }
        return handle
    }

    fun loadProgram(vertexShaderSource: String, fragmentShaderSource: String): Int {

        val handle = createProgram()

        // If a shader fails to compile, the objects created so far are deleted before the
        // exception is rethrown: the program alone, or the program and the vertex shader.
        val vertexShader = try { loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource) }
            catch (ex: RuntimeException) { GLES20.glDeleteProgram(handle); throw ex }
        val fragmentShader = try { loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource) }
            catch (ex: RuntimeException) { GLES20.glDeleteShader(vertexShader); GLES20.glDeleteProgram(handle); throw ex }

        GLCHK {
            GLES20.glAttachShader(handle, vertexShader)
        }
        GLCHK {
            GLES20.glAttachShader(handle, fragmentShader)
        }
        GLCHK {
            GLES20.glLinkProgram(handle)
        }
        val linkstatus = getProgram(handle, GLES20.GL_LINK_STATUS)
        if (linkstatus == 0) {
            GLES20.glDeleteShader(fragmentShader)
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteProgram(handle)
            throw RuntimeException("failed to link program")
        }
        // Once linked, the program no longer needs the shader objects, so they are detached and
        // deleted; the caller owns only the returned program handle.
        GLCHK {
            GLES20.glDetachShader(handle, fragmentShader)
        }
        GLCHK {
            GLES20.glDetachShader(handle, vertexShader)
        }

        GLCHK {
            GLES20.glDeleteShader(fragmentShader)
        }
        GLCHK {
            GLES20.glDeleteShader(vertexShader)
        }
        return handle
    }

    fun checkError() {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            throw RuntimeException(
                String.format("GL error: %d", error)
            )
        }
    }

    /**
     * Allocates 4 bytes per float in native byte order (for example, 12 floats take 48 bytes);
     * position(0) rewinds after put so readers start at the first float.
     */
    fun createDirectBuffer(array: FloatArray): FloatBuffer {
        return with(
            ByteBuffer.allocateDirect(array.size * Float.SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
        ) {
            put(array)
            position(0)
            this
        }
    }

    // notice the rect.top property name actually is y-down
    fun createDirectBuffer(rect: RectF): FloatBuffer {
        // Two triangles that share the left-bottom/right-top diagonal, giving 6 vertices of x,y,
        // or 12 floats: (left,top),(left,bottom),(right,top) and
        // (left,bottom),(right,bottom),(right,top).
        val data = floatArrayOf(
            // y-down
            rect.left, rect.top,
            rect.left, rect.bottom,
            rect.right, rect.top,
            rect.left, rect.bottom,
            rect.right, rect.bottom,
            rect.right, rect.top
        )

        return createDirectBuffer(data)
    }
}
