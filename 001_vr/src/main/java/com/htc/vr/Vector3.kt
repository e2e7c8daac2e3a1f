package com.htc.vr

/**
 * A position or velocity in metres (per second).
 */
data class Vector3(
    var x: Float = 0f,
    var y: Float = 0f,
    var z: Float = 0f
) {
    companion object {
        /**
         * A new zero vector on each access, so defaults are never shared between instances.
         */
        val identity: Vector3
            get() = Vector3()
    }
}
