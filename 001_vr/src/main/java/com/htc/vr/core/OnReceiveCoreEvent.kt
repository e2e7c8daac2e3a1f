/*
 * Holds a native handle created at construction and released on finalization, and fans numeric
 * device events out to registered listeners. Codes 100, 101 and 102 call attach, detach and update
 * with the device, code 108 goes to onEvent, and any other code is dropped.
 */
package com.htc.vr.core

import android.util.Log

class OnReceiveCoreEvent {

    private val ptr: Long = nativeInit()

    interface Listener {
        fun onDeviceAttach(device: DeviceInformation)
        fun onDeviceDeattach(device: DeviceInformation)
        fun onDeviceUpdate(device: DeviceInformation)
        fun onEvent(event: Int)
    }

    init {
        Log.i("", "ptr: " + ptr)
    }

    private external fun nativeInit(): Long

    private external fun nativeQuit(ptr: Long)

    /**
     * Runs only when the garbage collector reclaims the object, so when the native handle is
     * released is not predictable.
     */
    protected fun finalize() {
        nativeQuit(ptr)
    }

    /**
     * A HashSet keeps a listener added twice only once, so a single unregister removes it; the
     * order listeners are called in is unspecified.
     */
    private val mEventListener = HashSet<Listener>()

    fun registerEventListener(listener: Listener) {
        mEventListener.add(listener)
    }

    fun unregisterEventListener(listener: Listener) {
        mEventListener.remove(listener)
    }

    private fun onDeviceEvent(event: Int, device: DeviceInformation) {

        // For example, event 101 calls onDeviceDeattach on each registered listener; the device
        // argument is ignored for 108.
        when (event) {
            100 -> {
                for (func in mEventListener) {
                    func.onDeviceAttach(device)
                }
            }
            101 -> {
                for (func in mEventListener) {
                    func.onDeviceDeattach(device)
                }
            }
            102 -> {
                for (func in mEventListener) {
                    func.onDeviceUpdate(device)
                }
            }
            // Forwarded to listeners as a plain core event
            108 -> {
                onReceiveCoreEvent(event)
            }
            else -> {
            }
        }
    }

    /**
     * Arguments go to the DeviceInformation constructor in the same order.
     */
    private fun createDeviceInfo(DeviceRole: Int, DeviceModel: Int, ButtonCount: Int, TouchpadCount: Int, TriggerCount: Int): DeviceInformation {
        return DeviceInformation(DeviceRole, DeviceModel, ButtonCount, TouchpadCount, TriggerCount)
    }

    private fun onReceiveCoreEvent(event_id: Int) {
        for (func in mEventListener) {
            func.onEvent(event_id)
        }
    }

    /**
     * Overloads the Int version by parameter type; it only logs the buffer length.
     */
    private fun onReceiveCoreEvent( buffer : ByteArray ) {
        Log.d("VRCORE", "byte size:" + buffer.size)
    }
}
