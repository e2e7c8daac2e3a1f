/*
 * Wraps a native shared memory handle. The handle is either created from a size and optional name,
 * or adopted from a descriptor received in a Bundle. Both factories throw when native code returns
 * a zero handle. The memory is mapped at most once: whichever map call comes first fixes read-only
 * or read-write, and every later map call returns that same buffer. toBundle packs the size and
 * descriptor so another side can rebuild the object with from.
 */
package com.htc.vr.core.jni

import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.nio.ByteBuffer

class SharedMemory private constructor(private val mHandle: Long) : AutoCloseable {

    //
    // private members
    //

    private var mClosed = false
    /**
     * Shared by both map methods, so a read-only mapping is returned even from mapReadWrite once
     * it exists.
     */
    private var mMapped = false
    private lateinit var mByteBuffer: ByteBuffer


    //
    // public members
    //

    val size: Int = nGetSize(mHandle)

    fun mapReadWrite(): ByteBuffer {
        if (!mMapped) {
            mMapped = true
            mByteBuffer = nMap(mHandle, false)
        }
        return mByteBuffer
    }

    fun mapReadOnly(): ByteBuffer {
        if (!mMapped) {
            mMapped = true
            mByteBuffer = nMap(mHandle, true)
        }
        return mByteBuffer
    }


    //
    // override functions
    //

    override fun close() {
        if (mClosed) {
            return
        }

        // Set before destroying, so a repeated close returns without touching the handle.
        mClosed = true
        nDestroy(mHandle)
    }


    //
    // serialization
    //

    fun toBundle(): Bundle {
        return Bundle().apply {
            putInt("size", nGetSize(mHandle))
            // fromFd duplicates the raw descriptor, so the Bundle carries its own copy apart from
            // this object's handle.
            putParcelable("fd", ParcelFileDescriptor.fromFd(nGetFd(mHandle)))
        }
    }


    //
    // companion object
    //

    companion object {

        @JvmStatic
        private external fun nCreate(size: Int, name: String?): Long
        @JvmStatic
        private external fun nAdopt(fd: Int, size: Int): Long
        @JvmStatic
        private external fun nDestroy(handle: Long)
        @JvmStatic
        private external fun nGetSize(handle: Long): Int
        @JvmStatic
        private external fun nGetFd(handle: Long): Int
        @JvmStatic
        private external fun nMap(handle: Long, readOnly: Boolean): ByteBuffer

        /**
         * Runs when the companion is first initialized, before any external function here can be
         * called.
         */
        init {
            System.loadLibrary("vrcore_component")
        }

        fun create(size: Int, name: String? = null): SharedMemory {
            val handle = nCreate(size, name)

            if (handle == 0L) {
                throw RuntimeException("failed to create shared memory")
            }

            return SharedMemory(handle)
        }

        fun from(bundle: Bundle): SharedMemory {
            val size = bundle.getInt("size")
            val pfd = bundle.getParcelable<ParcelFileDescriptor>("fd") as ParcelFileDescriptor

            // detachFd hands the raw descriptor to native code, and the ParcelFileDescriptor stops
            // owning it.
            val handle = nAdopt(pfd.detachFd(), size)

            if (handle == 0L) {
                throw RuntimeException("failed to create shared memory")
            }

            return SharedMemory(handle)
        }
    }
}
