package com.htc.vr.sdk.util;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;

/**
 * Named stopwatches for profiling: start begins or resumes one, pause adds the time since its
 * start to its total and logs it.
 */
public class MeasureTime {

    private static final String TAG = "MeasureTime";

    private static class Watch {
        long startNs = -1;
        long totalNs = 0;
        int count = 0;
    }

    private static final HashMap<String, Watch> sWatches = new HashMap<String, Watch>();

    public static synchronized void start(String name) {
        Watch watch = sWatches.get(name);
        if (watch == null) {
            watch = new Watch();
            sWatches.put(name, watch);
        }
        watch.startNs = SystemClock.elapsedRealtimeNanos();
    }

    /**
     * A watch that is not running is left as it is.
     */
    public static synchronized void pause(String name) {
        Watch watch = sWatches.get(name);
        if (watch == null || watch.startNs < 0) {
            return;
        }
        long elapsedNs = SystemClock.elapsedRealtimeNanos() - watch.startNs;
        watch.startNs = -1;
        watch.totalNs += elapsedNs;
        watch.count++;
        Log.v(TAG, name + ": " + elapsedNs / 1000000f + " ms, average "
                + watch.totalNs / watch.count / 1000000f + " ms of " + watch.count);
    }
}
