/*
 * Manages one system-record virtual display tied to whether the client is ready. startRecord
 * stores the surface and type and posts the native add to the UI thread; if the client is not
 * ready, the add is postponed by setting mNeedRecover. A client pause keeps the display id but
 * flags a recovery. The next client ready then removes the old display and adds a new one from the
 * stored surface and type. onCreate must run first, since startRecord and both triggers post
 * through the activity it stores.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

public class VRSystemRecordService extends VRBaseServiceConnector
{
    private static final String TAG = VRSystemRecordService.class.getSimpleName();
    public VRSystemRecordService(VRActivityDecorator activityDecorator)
    {
        mDecorator = activityDecorator;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        mOwner = activity;
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void triggerClientReady()
    {
        Log.d(TAG, "triggerClientReady");
        // Posting puts the ready flag and any recovery on the UI thread, the same thread that runs
        // the add posted by startRecord.
        mOwner.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onClientReady();
            }
        });
    }

    private void onClientReady()
    {
        mIsClientReady = true;
        // check previous system record state
        if (!mNeedRecover)
            return;
        mNeedRecover = false;

        // do recover
        Log.d(TAG, "recover previous record");
        // A display kept across the pause is removed before a new one is added from the same
        // stored surface and type.
        if (mDisplayId >= 0)
        {
            VRPlatform.nativeVirtualDisplayRemove(mDisplayId);
            mDisplayId = -1;
        }
        startRecordNative();
    }

    public void triggerClientPause()
    {
        mOwner.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onClientPause();
            }
        });
    }

    private void onClientPause()
    {
        mIsClientReady = false;
        Log.d(TAG, "onClientPause");
        // check previous system record state
        if (mDisplayId < 0)
        {
            mNeedRecover = false;
        }
        else
        {
            mNeedRecover = true;
        }
    }

    public boolean startRecord(Surface surface, int type)
    {
        Log.d(TAG, "startRecord");

        // This check runs on the caller's thread, while the add itself happens later on the UI
        // thread.
        if (mDisplayId >= 0)
        {
            Log.d(TAG, "already in system record state");
            return false;
        }

        mSurface = surface;
        mType = type;
        mOwner.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                startRecordNative();
            }
        });
        // True means only that the add was posted; it may still be postponed or fail on the UI
        // thread.
        return true;
    }

    public void startRecordNative()
    {
        if (!mIsClientReady)
        {
            Log.d(TAG, "postpone. client is not ready");
            mNeedRecover = true;
            return;
        }

        mDisplayId = VRPlatform.nativeVirtualDisplayAdd(mSurface, mType, 1);
        // A negative id means the add failed, and the stored surface, type and id all return to
        // their idle values.
        if (mDisplayId < 0)
        {
            Log.e(TAG, "fail to system record");
            mSurface = null;
            mDisplayId = -1;
            mType = -1;
        }
    }

    public void stopRecord()
    {
        Log.d(TAG, "stopRecord");
        // A stop also cancels a start postponed, or a recovery owed, to the next client ready.
        mNeedRecover = false;

        if (mDisplayId < 0)
        {
            Log.d(TAG, "not in system record state");
            return;
        }

        // The display is removed at once on the calling thread, not posted to the UI thread.
        VRPlatform.nativeVirtualDisplayRemove(mDisplayId);
        mSurface = null;
        mDisplayId = -1;
        mType = -1;
    }

    private Surface mSurface = null;
    private int     mType = -1;
    private int     mDisplayId = -1;
    private boolean mNeedRecover = false;
    private boolean mIsClientReady = false;
}
