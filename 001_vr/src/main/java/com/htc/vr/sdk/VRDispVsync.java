/*
 * Drives display-vsync timing into native code. startinvalOnVsync creates a high-priority
 * HandlerThread and posts a Choreographer frame callback from it. Because
 * Choreographer.getInstance is per-thread, every doFrame then runs on that thread. Each doFrame
 * measures the frame interval, bumps a wrapping counter, re-posts itself and passes the
 * offset-adjusted frame time to setVsyncTimer. init passes the refresh rate to initNative and
 * captures the offset. stopinvalOnVsync removes the callback and quits the thread, and clean shuts
 * down the native side.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.WindowManager;

/**
 *  Feeds display vsync timing from Choreographer frame callbacks to the native vsync timer.
 */
public class VRDispVsync implements Choreographer.FrameCallback {
    private static final String TAG = "VRDispVsync";
    private Context mCtx = null;
    private long mInvocationCount = 0;
    private float mRefreshRate = 0;
    private long mLastFrameTimeNanos = 0;
    /**
     * About 16.7 ms, one 60 Hz period, reported until two frames have been measured.
     */
    private float mVsyncCycleTimeNanos = 1.67e7f;
    private long appVsyncOffset = 0;
    private HandlerThread vsyncThread;
    private Handler vsyncHandler;
    public static long MAX_FRAME_COUNT = 10000000; //about 46 hours at 60 hz

    public native void initNative(float refreshRate);
    public native void shutdownNative();
    public native boolean setVsyncTimer(double expectedVsync, long frameNo);
    private native void setVsyncThreadId(int threadId);

    public VRDispVsync(Context ctx) {
        mCtx = ctx;
        Log.d(TAG, "VRDispVsync()");
    }

    public void doFrame(long frameTimeNanos) {
        // The first frame has no previous timestamp, so the default is kept. Example: frames at
        // 1,000,000,000 and 1,011,111,111 ns give 11,111,111 ns, about 11.1 ms, or 90 Hz.
        if (mLastFrameTimeNanos != 0) {
            mVsyncCycleTimeNanos = frameTimeNanos - mLastFrameTimeNanos;
        }
        mLastFrameTimeNanos = frameTimeNanos;
        // After MAX_FRAME_COUNT the counter restarts at 1, so frame numbers stay positive.
        mInvocationCount = mInvocationCount + 1 > MAX_FRAME_COUNT? 1: mInvocationCount + 1 ;
        // Choreographer callbacks fire once, so each frame re-posts on this same vsync thread to
        // keep the chain going.
        Choreographer.getInstance().postFrameCallback(this);

        // Subtracting the app vsync offset turns the app's frame time back toward the display's
        // own vsync time.
        setVsyncTimer(frameTimeNanos - appVsyncOffset, mInvocationCount);
    }

    /**
     * Returns 0, meaning no adjustment, when the window service or default display is unavailable.
     */
    private long getAppVsyncOffset() {
            WindowManager wmg = (WindowManager) mCtx.getSystemService(Context .WINDOW_SERVICE) ;
            if (null == wmg) {
                Log.w(TAG, "getAppVsyncOffset() WindowManager is null. ");
                return 0;
            }
            Display disp = wmg.getDefaultDisplay();
            if(null == disp) {
                Log.w(TAG, "getAppVsyncOffset() disp is null. ");
                return 0;
            }
            return disp.getAppVsyncOffsetNanos();
    }

    public void init() {
        // The offset is read once here, so it must be set before frames start arriving.
        appVsyncOffset = getAppVsyncOffset();
        GetDispRefreshRate();
        // initNative receives 0 if the refresh rate could not be read.
        initNative(mRefreshRate);
    }

    public void clean() {
        shutdownNative();
    }

    public void stopinvalOnVsync() {
        Log.d(TAG, "stopinvalOnVsync() ");
        // Returns at once when the loop was never started or the thread already ended.
        if (vsyncThread == null || vsyncThread.isAlive() == false) {
            return;
        }
        // The removal is posted so it runs on the vsync thread, whose Choreographer holds the
        // callback. quitSafely lets that queued removal run before the looper stops.
        vsyncHandler.post(new Thread() {
            public void run() {
                Choreographer.getInstance().removeFrameCallback(VRDispVsync.this);
            }
        });

        vsyncThread.quitSafely();
        vsyncThread = null;
    }

    public int startinvalOnVsync() {
        Log.d(TAG, "startinvalOnVsync()");
        // Each call builds a new thread and handler, overwriting the references to any earlier
        // ones.
        vsyncThread = new HandlerThread("WaveVsync",
                android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        vsyncThread.start();

        vsyncHandler = new Handler(vsyncThread.getLooper());

        vsyncHandler.post(new Thread() {
            public void run() {
                Choreographer.getInstance().postFrameCallback(VRDispVsync.this);
            }
        });

        // Native code gets the thread id, and the same id is returned to the caller.
        setVsyncThreadId(vsyncThread.getThreadId());
        Log.i(TAG, "vsyncThread tid:" + vsyncThread.getThreadId());
        return  vsyncThread.getThreadId();
    }

    private float GetDispRefreshRate() {
        // A nonzero rate is cached. Zero means no rate has been read yet, so the display is
        // queried again.
        if (mRefreshRate != 0) {
            return mRefreshRate;
        }

        if (null == mCtx) {
            Log.w(TAG, "GetDispRefreshRate() mCtx is null. ");
            return mRefreshRate;
        }

        WindowManager wmg = (WindowManager) mCtx.getSystemService(Context .WINDOW_SERVICE) ;
        if (null == wmg) {
            Log.w(TAG, "GetDispRefreshRate() WindowManager is null. ");
            return mRefreshRate;
        }
        Display disp = wmg.getDefaultDisplay();
        if(null == disp) {
            Log.w(TAG, "GetDispRefreshRate() disp is null. ");
            return mRefreshRate;
        }

        mRefreshRate = disp.getRefreshRate();
        Log.d(TAG, "GetDispRefreshRate() rate: " + mRefreshRate);

        return mRefreshRate;
    }

    public double getVsyncCycleTime() {
        // Converts nanoseconds to milliseconds, e.g. 16,666,667 ns gives 16.67 ms.
        return mVsyncCycleTimeNanos / 1000000.0;
    }
}
