package com.htc.vr

/**
 * An orientation as a unit quaternion.
 */
data class Quaternion(
    var w: Float = 1f,
    var x: Float = 0f,
    var y: Float = 0f,
    var z: Float = 0f
) {
    companion object {
        /**
         * A new identity rotation on each access, so defaults are never shared between instances.
         */
        val identity: Quaternion
            get() = Quaternion()
    }
}
