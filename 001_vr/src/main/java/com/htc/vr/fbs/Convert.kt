/*
 * Copies FlatBuffers hand data into the app's HandGestureState and HandTracking objects. Gesture
 * codes map to GestureType, and a code that matches no value becomes INVALID. Each hand's floats
 * are read in RawHandTracking's order, into the existing Hand when there is one.
 */
package com.htc.vr.fbs

import com.htc.vr.Finger
import com.htc.vr.GestureType
import com.htc.vr.Hand
import com.htc.vr.HandGestureState
import com.htc.vr.HandTracking
import com.htc.vr.Quaternion
import com.htc.vr.Vector3

private fun gestureOf(value: Int): GestureType =
    GestureType.values().firstOrNull { it.value == value } ?: GestureType.INVALID

fun RawHandGestureState.convertTo(data: HandGestureState) {
    data.right = gestureOf(right())
    data.left = gestureOf(left())
    data.timestamp = timestamp()
}

/**
 * Reads one hand of RawHandTracking's layout; null when the table holds no such hand.
 */
private fun readHand(length: Int, at: (Int) -> Float, into: Hand?): Hand? {
    // A vector shorter than HAND_SIZE, including an absent one of length 0, yields null, which
    // clears that hand in convertTo.
    if (length < RawHandTracking.HAND_SIZE) return null
    var i = 0
    // Each call reads the next three floats and advances the shared cursor i, so the order of the
    // assignments below must follow the table layout.
    fun vector() = Vector3(at(i++), at(i++), at(i++))
    fun finger() = Finger(vector(), vector(), vector(), vector())
    val hand = into ?: Hand()
    hand.position = vector()
    hand.orientation = Quaternion(at(i++), at(i++), at(i++), at(i++))
    hand.linearVelocity = vector()
    hand.angularVelocity = vector()
    hand.thumb = finger()
    hand.index = finger()
    hand.middle = finger()
    hand.ring = finger()
    hand.pinky = finger()
    return hand
}

fun RawHandTracking.convertTo(data: HandTracking) {
    data.right = readHand(rightLength(), ::right, data.right)
    data.left = readHand(leftLength(), ::left, data.left)
    data.timestamp = timestamp()
}
