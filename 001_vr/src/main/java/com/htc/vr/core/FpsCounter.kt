/*
 * Logs the frame rate about once per second, with update called once per frame.
 */
package com.htc.vr.core

import android.util.Log

class FpsCounter {
    private var mStartTime = 0L
    private var mFrameCount = 0

    fun update() {
        if (mStartTime == 0L) {
            mStartTime = System.currentTimeMillis();
            // skip the first frame
            return
        }

        ++mFrameCount

        val fpsCycle = 1000;
        val curTime = System.currentTimeMillis();
        val diffTime = curTime - mStartTime;
        if (diffTime > fpsCycle) {
            // For example, 61 frames over 1016 ms gives about 60.04 fps.
            val fps = 1000.0 * mFrameCount / diffTime
            Log.i("VRCORE", "fps: " + fps)
            mFrameCount = 0
            mStartTime = curTime
        }
    }
}
