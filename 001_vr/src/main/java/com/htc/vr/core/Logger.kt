/*
 * Sends error, warning, info, debug and verbose messages to Android's Log under the single tag
 * VRCORE; @JvmStatic lets Java callers use them as static methods.
 */
package com.htc.vr.core

import android.util.Log

object Logger {

    @JvmStatic
    fun e(msg: String) {
        Log.e("VRCORE", msg)
    }

    @JvmStatic
    fun e(msg: String, ex: Throwable) {
        Log.e("VRCORE", msg, ex)
    }

    @JvmStatic
    fun w(msg: String) {
        Log.w("VRCORE", msg)
    }

    @JvmStatic
    fun i(msg: String) {
        Log.i("VRCORE", msg)
    }

    @JvmStatic
    fun d(msg: String) {
        Log.d("VRCORE", msg)
    }

    @JvmStatic
    fun v(msg: String) {
        Log.v("VRCORE", msg)
    }
}
