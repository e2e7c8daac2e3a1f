/*
 * Wraps a native lock-free buffer split into sections over a ByteBuffer, which may be mapped
 * shared memory. A buffer is made with create, which lays out a new backend, or with wrap and
 * from, which attach to an existing layout. Snapshot copies one section in and out. Reads run
 * startRead, copy and checkRead, retrying when a write overlaps; writes run startWrite, copy and
 * endWrite. Death of the source binder abandons the buffer, and close must be the last call.
 */
package com.htc.vr.core.jni

import android.nfc.FormatException
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import com.htc.vr.core.Logger
import java.nio.ByteBuffer

class LockFreeBuffer: AutoCloseable {
    /**
     * Native calls read and update sequence through the field ID registered in the companion init;
     * each Snapshot owns one State.
     */
    class State {
        internal var sequence: Int = 0
    }

    fun section(section: Int): ByteBuffer {
        val buf = nSection(mHandle, section)
        // A null from native means the index names no section, so it becomes
        // IndexOutOfBoundsException.
        if (buf != null)
            return buf
        throw IndexOutOfBoundsException()
    }

    fun startRead(state: State): Boolean {
        return nStartRead(mHandle, state)
    }

    /**
     * False means the section may have changed since startRead, so any data copied in between must
     * be discarded.
     */
    fun checkRead(state: State): Boolean {
        return nCheckRead(mHandle, state)
    }

    fun startWrite(state: State) {
        nStartWrite(mHandle, state)
    }

    fun endWrite(state: State) {
        nEndWrite(mHandle, state)
    }

    fun dump() {
        nDump(mHandle)
    }

    fun abandon() {
        nAbandon(mHandle)
    }

    /**
     * Works only for buffers backed by shared memory; otherwise check throws
     * IllegalStateException. The added sourceBinder lets from() on the receiving side watch this
     * side for death.
     */
    fun toBundle(): Bundle {
        check(mSharedMemory != null)
        return mSharedMemory.toBundle().apply {
            putBinder("sourceBinder", mSourceBinder)
        }
    }

    override fun close() {
        // Unlinking comes first so that binderDied cannot call abandon on a handle that has been
        // destroyed; the native handle is freed last.
        mSourceBinder.unlinkToDeath(mDeathRecipient, 0)
        mSharedMemory?.close()
        nDestroy(mHandle)
    }

    class Snapshot(private val mOwner: LockFreeBuffer,
                   private val mSection: ByteBuffer) {
        /**
         * Direct and sized to the section's capacity, so a full section always fits.
         */
        val byteBuffer: ByteBuffer = ByteBuffer.allocateDirect(mSection.capacity())!!
        private val mState = State()

        // Copies the section, retrying until no write happened during the copy
        fun fetch(): Boolean {
            do {
                // Returns false only when startRead refuses; a false checkRead repeats the whole
                // copy.
                if (!mOwner.startRead(mState))
                    return false
                byteBuffer.let {
                    // clear resets position and limit, not contents, so put copies the whole
                    // section. With capacity 64, position ends at 64 and flip makes 0..64
                    // readable.
                    mSection.clear()
                    it.clear()
                    it.put(mSection)
                    it.flip()
                }
            } while (!mOwner.checkRead(mState))
            return true
        }

        fun commit() {
            mOwner.startWrite(mState)
            byteBuffer.let {
                // Clearing first makes the whole buffer from position 0 overwrite the section,
                // whatever position the caller left. The later clear readies it for the next
                // edits.
                it.clear()
                mSection.clear()
                mSection.put(it)
                it.clear()
            }
            mOwner.endWrite(mState)
        }
    }

    /**
     * Each call allocates a new direct buffer of the section's size.
     */
    fun createSnapshot(section: Int = 0) : Snapshot {
        return Snapshot(this, section(section))
    }

    private val mHandle : Long
    private val mBackend: ByteBuffer
    private val mSharedMemory: SharedMemory?
    private val mSourceBinder: IBinder
    private val mDeathRecipient = object : IBinder.DeathRecipient {
        override fun binderDied() {
            Logger.i("[LockFreeBuffer] detect death of source: $mSourceBinder")
            // Marks the buffer abandoned in native code; the handle stays valid until close.
            abandon()
        }
    }

    companion object {
        /**
         * Runs when LockFreeBuffer is first initialized, before any native call that touches
         * State.
         */
        init {
            System.loadLibrary("vrcore_component")
            nInitState(State::class.java, JniHelper.getFieldID(State::sequence))
        }

        /**
         * Gives the backend size needed for these section sizes, for use before create.
         */
        fun calculateSize(vararg sections: Int) : Long {
            return nCalculateSize(sections)
        }

        fun create(backend: ByteBuffer, vararg sections: Int) : LockFreeBuffer
        {
            return LockFreeBuffer(nCreate(backend, sections), backend)
        }

        fun create(sharedMemory: SharedMemory, vararg sections: Int) : LockFreeBuffer
        {
            // Mapped read-write because the creator lays out the backend and writes sections.
            val backend = sharedMemory.mapReadWrite()
            return LockFreeBuffer(nCreate(backend, sections), backend, sharedMemory)
        }

        @Throws(FormatException::class)
        fun wrap(backend: ByteBuffer) : LockFreeBuffer
        {
            val handle = nWrap(backend)
            // A zero handle means native code found no valid layout in the backend.
            if (handle == 0L) throw FormatException("backend does not contain correct format")
            return LockFreeBuffer(handle, backend)
        }

        @Throws(FormatException::class)
        fun from(bundle: Bundle) : LockFreeBuffer
        {
            val sharedMemory = SharedMemory.from(bundle)
            // A missing binder becomes a fresh local Binder, whose death is never reported.
            val sourceBinder = bundle.getBinder("sourceBinder")
            val backend = sharedMemory.mapReadOnly()
            val handle = nWrap(backend)
            if (handle == 0L) {
                // Closes the shared memory so that a failed attach leaves no open mapping behind.
                sharedMemory.close()
                throw FormatException("backend does not contain correct format")
            }
            return LockFreeBuffer(handle, backend, sharedMemory, sourceBinder ?: Binder())
        }

        @JvmStatic private external fun nInitState(state: Class<State>, fidSequence: Long)

        @JvmStatic private external fun nCalculateSize(sections: IntArray) : Long

        @JvmStatic private external fun nCreate(backend: ByteBuffer, sections: IntArray) : Long

        @JvmStatic private external fun nWrap(backend: ByteBuffer) : Long

        @JvmStatic private external fun nDestroy(handle: Long)

        @JvmStatic private external fun nSection(handle: Long, section: Int) : ByteBuffer?

        @JvmStatic private external fun nStartRead(handle: Long, state: State) : Boolean

        @JvmStatic private external fun nCheckRead(handle: Long, state: State) : Boolean

        @JvmStatic private external fun nStartWrite(handle: Long, state: State)

        @JvmStatic private external fun nEndWrite(handle: Long, state: State)

        @JvmStatic private external fun nDump(handle: Long)

        @JvmStatic private external fun nAbandon(handle: Long)
    }

    private constructor(handle: Long, backend: ByteBuffer,
                        sharedMemory: SharedMemory? = null,
                        sourceBinder: IBinder = Binder())
    {
        mHandle = handle
        mBackend = backend
        mSharedMemory = sharedMemory
        mSourceBinder = sourceBinder
        // Every instance links at construction, which matches the unlink in close.
        mSourceBinder.linkToDeath(mDeathRecipient, 0)
    }
}
