/*
 * Groups integer result codes, both general ones and hand-tracking and hand-gesture ones.
 */
package com.htc.vr.core

object ResultConstant {

    val Notify = 1
    val Abnormal = 2

    object HandTracking {
        val Reserve = 1201
    }

    object HandGesture {
        val Changed = 1101
    }
}
