/*
 * Runs a gaze dwell countdown on a daemon Timer. startTimer schedules a task every 20 ms (2000 /
 * 100) that reports the current percentage to the progress listener and then raises it by one.
 * When the reported value is 100, the trigger listener fires and the timer stops itself. stopTimer
 * cancels the timer, resets the count and reports 0, so a progress display is cleared. All
 * listener calls made by the task run on the timer's thread.
 */
package com.htc.vr.sdk.overlay;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

class VRGaze {

    private static final String TAG = "VRGaze";

    private final int mGazeTriggerMs = 2000;
    private final int mGazeTriggerPercentageMax = 100;

    /**
     * The tick period is 20 ms. Ticks report 0 through 100, which is 101 ticks starting at time 0,
     * so the trigger lands about 100 periods, or 2000 ms, after startTimer.
     */
    private int mSleepPeriod = mGazeTriggerMs/mGazeTriggerPercentageMax;
    private int mGazeTriggerPercentage = 0;
    private Timer mGazeTriggerTimer = null;

    public interface InProgressListener{
        public void inProgress(int percentage);
    }

    public InProgressListener mInProgressListener;

    public interface OnTriggerListener{
        public void onTrigger();
    }

    public OnTriggerListener mOnTriggerListener;

    public void setOnTriggerListener(OnTriggerListener listener) {
        mOnTriggerListener = listener;
    }

    public void setInProgressListener(InProgressListener listener) {
        mInProgressListener = listener;
    }

    public class GazeTriggerTimerTask extends TimerTask {

        public void run() {
            if (mInProgressListener != null) {
                mInProgressListener.inProgress(mGazeTriggerPercentage);
            }

            // The check comes after the report, so the listener sees 100 exactly once, in the same
            // tick that triggers.
            if (mGazeTriggerPercentage == mGazeTriggerPercentageMax) {
                if (mOnTriggerListener != null) {
                    mOnTriggerListener.onTrigger();
                }
                if (mGazeTriggerTimer != null) {
                    stopTimer();
                    return;
                }
            }
            mGazeTriggerPercentage++;
        }
    }

    /**
     * The count starts from 0 on every start. The first report is immediate because the initial
     * delay is 0.
     */
    public synchronized void startTimer() {
        mGazeTriggerPercentage = 0;
        Log.d(TAG, "startTimer()");
        mGazeTriggerTimer = new Timer(true);
        mGazeTriggerTimer.schedule(new GazeTriggerTimerTask(), 0, mSleepPeriod);
    }

    public synchronized void stopTimer() {
        Log.d(TAG, "stopTimer()");
        if (mGazeTriggerTimer != null) {
            mGazeTriggerTimer.cancel();
            mGazeTriggerTimer = null;
        }
        mGazeTriggerPercentage = 0;
        if (mInProgressListener != null) {
            mInProgressListener.inProgress(0);
        }
    }

    public boolean isTimerStart() {
        return (mGazeTriggerTimer != null) ? true : false;
    }
}
