/*
 * Calls every registered observer with (old, new) after each assignment to value, even when the
 * new value equals the old one.
 */
package com.htc.vr.core

import kotlin.properties.Delegates

class Observable<T>(private val initialValue: T) {

    internal val observers: MutableSet<(T?, T) -> Unit> = mutableSetOf()

    var value: T by Delegates.observable(initialValue) { _, old, new ->
        observers.forEach {
            it(old, new)
        }
    }

    fun addObserver(observer: (T?, T) -> Unit): Observable<T> {
        observers.add(observer)
        // A newly added observer gets one replay call from initialValue to the current value, but
        // only when the value has moved away from initialValue.
        if (value != initialValue) {
            observer(initialValue, value)
        }
        return this
    }

    fun removeObserver(observer: (T?, T) -> Unit): Observable<T> {
        observers.remove(observer)
        return this
    }

    infix
    operator fun plusAssign(observer: (T?, T) -> Unit) {
        addObserver(observer)
    }

    infix
    operator fun minusAssign(observer: (T?, T) -> Unit) {
        removeObserver(observer)
    }
}
