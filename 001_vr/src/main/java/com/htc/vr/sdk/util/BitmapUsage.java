package com.htc.vr.sdk.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.htc.vr.sdk.overlay.VROverlayError;

/**
 * Counts the bytes of the bitmaps in use against a budget, a share of the heap's max memory.
 */
public class BitmapUsage {

    private static final String TAG = "BitmapUsage";

    private final long mMaxUsage;
    private long mUsage = 0;
    /**
     * Milliseconds that checkAndWaitBitmapUsage waits for bitmaps to be released.
     */
    private int mWaitTime = 15;

    /**
     * @param rate the share of the heap's max memory that bitmaps may use, e.g. 0.25
     */
    public BitmapUsage(float rate) {
        mMaxUsage = (long) (Runtime.getRuntime().maxMemory() * rate);
    }

    /**
     * Creates a bitmap and counts it; it may throw OutOfMemoryError.
     */
    public Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        plusSize(bitmap);
        return bitmap;
    }

    /**
     * Recycles a bitmap made by createBitmap and stops counting it.
     */
    public void recycleBitmap(Bitmap bitmap) {
        recycleAndMinusBitmap(bitmap.getByteCount(), bitmap);
    }

    /**
     * Counts a bitmap.
     *
     * @return the bytes counted for it
     */
    public synchronized int plusSize(Bitmap bitmap) {
        int byteCount = bitmap.getByteCount();
        mUsage += byteCount;
        return byteCount;
    }

    /**
     * Recycles a bitmap and takes the bytes plusSize counted for it off the usage.
     */
    public void recycleAndMinusBitmap(int byteCount, Bitmap bitmap) {
        synchronized (this) {
            mUsage -= byteCount;
        }
        bitmap.recycle();
    }

    public synchronized boolean isOverUsage() {
        return mUsage > mMaxUsage;
    }

    /**
     * Waits, up to the wait time, for the usage to fall within the budget.
     *
     * @return None, or OnLowMemory if the usage is still over the budget
     */
    public VROverlayError checkAndWaitBitmapUsage() {
        for (int i = 0; i < mWaitTime; i++) {
            if (!isOverUsage()) {
                return VROverlayError.None;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Log.d(TAG, "checkAndWaitBitmapUsage() e = " + e);
            }
        }
        return isOverUsage() ? VROverlayError.OnLowMemory : VROverlayError.None;
    }

    public void setWaitTimeWhenLowMemory(int waitTime) {
        mWaitTime = waitTime;
    }
}
