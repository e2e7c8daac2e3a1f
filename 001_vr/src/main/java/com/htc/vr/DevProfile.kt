package com.htc.vr

/**
 * Define supported features of current runtime platform
 */
data class DevProfile(
    var hasPassthroughImage: Boolean = false,

    var hasPassthroughOverlay: Boolean = false,

    var hasHandTracking: Boolean = false,

    var hasHandGesture: Boolean = false
)
