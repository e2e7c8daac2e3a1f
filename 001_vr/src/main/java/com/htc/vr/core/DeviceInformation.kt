/*
 * Describes one input device by an id, a type, three per-input masks for button, touch and analog,
 * and a map from input id to axis type. getCapability merges the three masks for one input id into
 * a small code, calCount tallies the ids 0 to 31 whose code is non-zero, and toString prints the
 * masks as a table. from fills fields reflectively by bundle key name.
 */
package com.htc.vr.core

import android.os.Bundle

class DeviceInformation {
    var id: Int = -1
    var type: Int = 0
    var button: Int = 0x0
    var touch: Int = 0x0
    var analog: Int = 0x0

    var axisType: HashMap<Int, Int> = HashMap()
    /**
     * This initializer runs while the masks are still zero, so the constructors that set masks
     * recompute it afterwards.
     */
    var count: Int = calCount()

    fun setAxisType(inputId: Int, type: Int) {
        axisType[inputId] = type
    }

    /**
     * @param inputId maximum value is 31 (32-bit)
     * @return 0 means not existing, otherwise means existing.
     */
    fun getCapability(inputId: Int): Int {
        // Bit 0 carries the button value, bit 1 touch and bit 2 analog; if getValueInt yields 1
        // for button and analog and 0 for touch, the result is 0b101, which is 5.
        var value = (Utils.getValueInt(button, inputId)).shl(0)
        value = value or (Utils.getValueInt(touch, inputId)).shl(1)
        value = value or (Utils.getValueInt(analog, inputId)).shl(2)
        return value
    }

    fun calCount(): Int {
        var cnt = 0;

        val srcCap = IntArray(32)
        for (i in 0..31) {
            srcCap[i] = getCapability(i)
            if (srcCap[i] != 0) {
                cnt++
            }
        }

        return cnt
    }

    override fun toString(): String {
        var str = "(type, button, touch, analog, count) = (" + type + ", " + button + ", " + touch + ", " + analog + ", " + count +")\n"
        val sb = StringBuilder()

        for ((key, value) in axisType) {
            sb.append("  InputId_" + key + " = " + value + '\n')
        }
        // The header line goes in front of the axis entries that were already appended.
        sb.insert(0, str)

        val title = StringBuilder()
        // Builds a digit ruler for indices 0 to 31 with a space before each group of four, giving
        // " 0123 4567 8901 2345 6789 0123 4567 8901".
        for (i in 0..31) {
            if (i % 4 == 0) {
                title.append(" ")
            }
            title.append("" + i % 10)
        }
        sb.append("\n")
        sb.append("Index \t" + title + '\n')
        sb.append("Button\t" + Utils.getBitmaskString(button)  + '\n')
        sb.append("Touch \t" + Utils.getBitmaskString(touch)   + '\n')
        sb.append("Analog\t" + Utils.getBitmaskString(analog)   + '\n')
        return sb.toString()
    }

    fun toBundle(): Bundle {
        return BundleHelper.toBundle(this)
    }

    constructor() {

    }

    constructor(id: Int, type: Int, button: Int, touch: Int, analog: Int) {
        this.id = id
        this.type = type
        this.button = button
        this.touch = touch
        this.analog = analog
        this.count = calCount()
    }

    constructor(device : DeviceInformation) {
        this.type = device.type
        this.id = device.id
        this.button = device.button
        this.touch = device.touch
        this.analog = device.analog
        this.count = calCount()
        // Entries are copied into this object's own map, so later changes to the source map do not
        // show up here.
        for ((key, value) in device.axisType) {
            this.axisType[key] = value
        }
    }

    companion object {

        fun from(bundle: Bundle?): DeviceInformation {
            if (bundle == null) {
                return DeviceInformation()
            }

            var clazz = DeviceInformation::class.java
            var instance = clazz.newInstance()
            for (key in bundle.keySet()) {
                val value = bundle[key]
                try {
                    val field = clazz.getDeclaredField(key)
                    field.setAccessible(true)
                    field.set(instance, value)
                } catch (e: NoSuchFieldException) {
                }
            }

            return instance
        }
    }
}
