package com.htc.vr.permission.client;

import android.app.Activity;
import android.util.Log;

/**
 * Shared holder of the activity and package that the engine's permission requests are made for.
 * The activity sets both in onCreate, reports its pause and resume, and lets go in onDestroy.
 */
public class PermissionManager {
    private static final String TAG = "PermissionManager";

    private static PermissionManager mInstance = null;
    private Activity mActivity = null;
    private String mPackageName = null;
    private boolean isOnPause = false;

    public static PermissionManager getInstance() {
        if (mInstance == null) {
            mInstance = new PermissionManager();
        }
        return mInstance;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void onResume() {
        isOnPause = false;
    }

    public void onPauseAndReturnFail() {
        Log.i(TAG, "onPause");
        isOnPause = true;
    }

    /**
     * Drops the activity, so a destroyed activity is not kept.
     */
    public void release() {
        mActivity = null;
    }
}
