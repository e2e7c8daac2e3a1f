package com.htc.vr.core

/**
 * Defers listeners until a non-null value is set; each waiting listener fires once and is then
 * dropped, and later registrations fire immediately.
 */
class LatchField<T> {

    private var value: T? = null

    private val listeners: MutableList<(T) -> Unit> = mutableListOf()

    fun set(value: T?) {
        this.value = value

        value ?: return

        listeners.forEach {
            it(value)
        }
        listeners.clear()
    }

    fun register(listener: (T) -> Unit) {
        val value = value
        if (value != null) {
            listener(value)
        } else {
            listeners.add(listener)
        }
    }
}
