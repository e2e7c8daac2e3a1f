package com.htc.vr

/**
 * Hand's tracked configuration
 */
data class Hand(
    /**
     * The position of the user's hand
     */
    var position: Vector3 = Vector3.identity,

    /**
     * The orientation of the user's hand
     */
    var orientation: Quaternion = Quaternion.identity,

    var linearVelocity: Vector3? = null,
    var angularVelocity: Vector3? = null,
    var thumb: Finger = Finger(),
    var index: Finger = Finger(),
    var middle: Finger = Finger(),
    var ring: Finger = Finger(),
    var pinky: Finger = Finger()
)
