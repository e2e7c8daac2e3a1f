/*
 * Pairs each hand gesture name with a fixed integer code, numbered consecutively from 0 to 7.
 */
package com.htc.vr

enum class GestureType constructor(val value: Int) {
    INVALID(0),
    UNKNOWN(1),
    FIST(2),
    FIVE(3),
    OK(4),
    THUMB_UP(5),
    INDEX_UP(6),
    PINCH(7)
}
