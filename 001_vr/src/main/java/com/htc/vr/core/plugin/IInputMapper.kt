/*
 * Contract for mapping input attributes. init supplies a context, listener and binder; devices are
 * then added, removed or retyped, and the listener's onChange reports a type with its attribute
 * table.
 */
package com.htc.vr.core.plugin

import android.content.Context
import android.os.IBinder
import com.htc.vr.core.DeviceInformation
import com.htc.vr.core.InputAttribute
import java.util.HashMap

interface IInputMapper {
    interface Listener {
        fun onChange(type: Int, table: HashMap<InputAttribute, InputAttribute>)
    }

    fun init(context: Context, listener: Listener, bindr: IBinder)
    fun add(device: DeviceInformation)
    fun remove(device: DeviceInformation)
    fun setInputRequest(type: Int, table: Array<InputAttribute>): Boolean
    fun onDeviceTypeChanged(devices: Array<DeviceInformation>)
}
