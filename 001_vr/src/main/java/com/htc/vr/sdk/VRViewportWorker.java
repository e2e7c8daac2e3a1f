/*
 * Turns one or two touch points into a clamped 2D viewport offset and sends it to the platform on
 * each run. Each key maps to an array whose element 0 is the current position and element 1 the
 * last movement delta written by setMovePoint. run looks only at keys 0 and 1; a touch outside a
 * central strip resets the offset to zero. An unmoved touch sets the offset from its absolute
 * position, and a moved one adds its delta to the previous offset. Each axis is clamped to plus or
 * minus mRatioLimit.
 */
package com.htc.vr.sdk;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.Display;

public class VRViewportWorker implements Runnable
{
    private static final String TAG = "VRViewportWorker";
    private boolean mSupportSvr = false;
    /**
     * Holds the caller's arrays themselves, and setMovePoint writes into them, so each needs at
     * least two non-null PointF elements.
     */
    private SparseArray<PointF[]> mTouchPointers = null;
    /**
     * Per key, this is false from addTouchPoint until the first setMovePoint and true afterwards.
     * run reads only key 0's flag, even with two touches.
     */
    private SparseArray<Boolean> mTouchTypes = null;
    private RectF mActiveRegion = null;

    private int mDisplayWidth;
    private int mDisplayHeight;
    private int mHalfDisplayWidth;
    private int mHalfDisplayHeight;

    private float mRatioLimit = 0.2f;
    /**
     * Holds the last offset sent and serves as the base for relative moves. getViewportRatio
     * returns this live array.
     */
    private float[] mViewportRatio = new float[2];
    private float mYCompensation = 0.0f;

    public VRViewportWorker(Display display, boolean supportSvr)
    {
        mTouchPointers = new SparseArray<PointF[]>();
        mTouchTypes = new SparseArray<Boolean>();
        mSupportSvr = supportSvr;
        setDisplaySize(display.getWidth(), display.getHeight());
    }

    public void setDisplaySize(int w, int h)
    {
        mDisplayWidth = w;
        mDisplayHeight = h;
        // Integer division: a width of 1441 gives 720.
        mHalfDisplayWidth = w/2;
        mHalfDisplayHeight = h/2;

        // Active region is a centred strip a quarter of the display wide and full height. For a
        // width of 1440 it spans x from 540 to 900. RectF.contains excludes the right and bottom
        // edges.
        float xActHalfWidth = mDisplayWidth * 0.125f;
        mActiveRegion = new RectF(mHalfDisplayWidth - xActHalfWidth, 0, mHalfDisplayWidth + xActHalfWidth, mDisplayHeight);
    }

    public void setLimit(float r)
    {
        mRatioLimit = r;
    }

    public void setYCompensation(float c)
    {
        // A fraction of display height; it shifts the centre only in the unmoved two-touch case.
        mYCompensation = c;
    }

    public void setMovePoint(int key, float x, float y)
    {
        PointF[] pts = mTouchPointers.get(key);
        if (pts == null) {
            return;
        }
        mTouchTypes.put(key, true);

        // This is the delta since the previous position, and for the first move it is measured
        // from the position given to addTouchPoint.
        pts[1].x = x - pts[0].x;
        pts[1].y = y - pts[0].y;
        pts[0].x = x;
        pts[0].y = y;
    }

    public float[] getViewportRatio()
    {
        return mViewportRatio;
    }

    public PointF[] getTouchPoint(int key)
    {
        return mTouchPointers.get(key);
    }

    public int getTouchPointSize()
    {
        return mTouchPointers.size();
    }

    public void addTouchPoint(int key, PointF[] pts)
    {
        mTouchPointers.put(key, pts);
        mTouchTypes.put(key, false);
    }

    public void removeTouchPoint(int key)
    {
        mTouchPointers.remove(key);
        mTouchTypes.remove(key);
    }

    public void clearTouchPoint()
    {
        mTouchPointers.clear();
        mTouchTypes.clear();
    }

    public void run()
    {
        if (mTouchPointers.size() == 1)
        {
            // Only key 0 is read, so a lone touch stored under another key makes run return with
            // no change.
            PointF[] pts = mTouchPointers.get(0);
            if (pts == null) {
                return;
            }

            if (!mActiveRegion.contains(pts[0].x, pts[0].y)) {
                // reset viewport ratio
                mViewportRatio[0] = mViewportRatio[1] = 0;
                VRPlatform.setViewportOffset(mViewportRatio[0], -mViewportRatio[1], mSupportSvr);
                return;
            }

            float[] ratio = new float[2];
            // not moved yet: absolute position, otherwise: relative movement
            if (!mTouchTypes.get(0))
            {
                // Example at 1440x2560 with a touch at (800, 1600): (800-720)/1440 is about 0.056
                // and (1600-1280)/2560 is 0.125. Both lie within the default limit of 0.2, so they
                // are used as they are.
                ratio[0] = (pts[0].x-mHalfDisplayWidth)/mDisplayWidth;
                ratio[1] = (pts[0].y-mHalfDisplayHeight)/mDisplayHeight;
            } else
            {
                // The delta is scaled by display size and added to the previous offset, so offsets
                // accumulate across runs until clamped.
                ratio[0] = mViewportRatio[0] + pts[1].x/mDisplayWidth;
                ratio[1] = mViewportRatio[1] + pts[1].y/mDisplayHeight;
            }

            for (int i=0; i<2; ++i)
            {
                // Example: with the limit at 0.2, a ratio of 0.3 becomes 0.2 and -0.35 becomes
                // -0.2.
                if (ratio[i] > mRatioLimit) mViewportRatio[i] = mRatioLimit;
                else if (ratio[i] < -mRatioLimit) mViewportRatio[i] = -mRatioLimit;
                else mViewportRatio[i] = ratio[i];
            }
            // The y offset is sent negated.
            VRPlatform.setViewportOffset(mViewportRatio[0], -mViewportRatio[1], mSupportSvr);
        }
        else if (mTouchPointers.size() == 2)
        {
            PointF[] pts0 = mTouchPointers.get(0);
            PointF[] pts1 = mTouchPointers.get(1);
            if (pts0 == null || pts1 == null) {
                return;
            }

            // If either touch leaves the strip, the shared offset resets to zero.
            if (!mActiveRegion.contains(pts0[0].x, pts0[0].y) ||
                !mActiveRegion.contains(pts1[0].x, pts1[0].y)) {
                // reset viewport ratio
                mViewportRatio[0] = mViewportRatio[1] = 0;
                VRPlatform.setViewportOffset(mViewportRatio[0], -mViewportRatio[1], mSupportSvr);
                return;
            }

            float[] ratio = new float[2];
            // not moved yet: absolute midpoint, otherwise: relative movement of the midpoint
            if (!mTouchTypes.get(0))
            {
                PointF pt0 = pts0[0];
                PointF pt1 = pts1[0];
                ratio[0] = ((pt0.x+pt1.x)*0.5f-mHalfDisplayWidth)/mDisplayWidth;
                // The vertical centre moves by mYCompensation times the height. For example, 0.1
                // on a 2560-high display puts it at 1280+256=1536.
                ratio[1] = ((pt0.y+pt1.y)*0.5f-(mHalfDisplayHeight+mYCompensation*mDisplayHeight))/mDisplayHeight;
            } else
            {
                PointF pt0 = pts0[1];
                PointF pt1 = pts1[1];
                // The mean of the two deltas moves the offset, as if the midpoint of the two
                // touches were dragged.
                ratio[0] = mViewportRatio[0] + (pt0.x+pt1.x)*0.5f/mDisplayWidth;
                ratio[1] = mViewportRatio[1] + (pt0.y+pt1.y)*0.5f/mDisplayHeight;
            }

            for (int i=0; i<2; ++i)
            {
                if (ratio[i] > mRatioLimit) mViewportRatio[i] = mRatioLimit;
                else if (ratio[i] < -mRatioLimit) mViewportRatio[i] = -mRatioLimit;
                else mViewportRatio[i] = ratio[i];
            }

            VRPlatform.setViewportOffset(mViewportRatio[0], -mViewportRatio[1], mSupportSvr);
        }
    }
}
