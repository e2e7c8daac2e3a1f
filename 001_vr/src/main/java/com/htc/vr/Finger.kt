package com.htc.vr

/**
 * Hand's tracked finger's configuration
 */
data class Finger(
    var joint1: Vector3 = Vector3.identity,
    var joint2: Vector3 = Vector3.identity,
    var joint3: Vector3 = Vector3.identity,
    var tip: Vector3 = Vector3.identity
)
