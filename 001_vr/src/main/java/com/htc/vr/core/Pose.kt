/*
 * Pairs an optional position with an optional quaternion; both start null and can be reassigned.
 */
package com.htc.vr.core

data class Pose(
    var position: Vec3f? = null,
    var quaternion: Quatf? = null
)
