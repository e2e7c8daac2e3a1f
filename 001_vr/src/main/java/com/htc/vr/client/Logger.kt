/*
 * Sends every log message to Android's Log under one shared tag, with one method per log level;
 * only the error level can take a throwable.
 */
package com.htc.vr.client

import android.util.Log

object Logger {
    private const val TAG = "VRCORE"

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun e(message: String, ex: Throwable?) {
        Log.e(TAG, message, ex)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun v(message: String) {
        Log.v(TAG, message)
    }
}
