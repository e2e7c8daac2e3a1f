/*
 * Callbacks connected while the value is false are queued and run once on set(true), and connect
 * runs them at once while it stays true.
 */
package com.htc.vr.core

internal class TriggerProperty {

    private var value = false
    private val triggers = mutableListOf<() -> Unit>()

    fun set(v: Boolean) {
        value = v

        if (value) {
            triggers.forEach {
                it.invoke()
            }

            triggers.clear()
        }
    }

    fun connect(trigger: () -> Unit) {
        if (value)
            trigger.invoke()
        else
            triggers.add(trigger)
    }
}
