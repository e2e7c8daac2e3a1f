/*
 * Sends the user to the home screen from a WVRUnityVRActivity. FadeOut posts a task to a
 * main-thread handler, and that task passes the activity's doVRStartActivity a runnable that
 * launches a MAIN/HOME intent with a QuickMenuEvent extra. One shared instance, made on the first
 * getInstance call, holds the activity and handler.
 */
package com.htc.vr.fadeout;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.htc.vr.unity.WVRUnityVRActivity;

public class FadeOutClass {
    private static String TAG = "FadeOutClass";
    private static FadeOutClass mInstance = null;
    private WVRUnityVRActivity mActivity;
    private Context mContext;
    private Handler mHandler;
    FadeOutStartActivity mFadeOutRunnable;

    /**
     * Creates the shared instance only on the first call; the activity passed on later calls is
     * ignored.
     */
    public static FadeOutClass getInstance(WVRUnityVRActivity activity) {
        if(mInstance == null) {
            mInstance = new FadeOutClass(activity);
            Log.d(TAG, "getInstance is null");
        }
        return mInstance;
    }


    public FadeOutClass(WVRUnityVRActivity activity) {
        Log.d(TAG, "constructor");
        this.mActivity = activity;
        this.mContext = activity;
        // Binding to the main looper makes the posted task run on the UI thread, whatever thread
        // calls FadeOut.
        this.mHandler = new Handler(this.mContext.getMainLooper());
    }

    public void FadeOut() {
        this.mFadeOutRunnable = new FadeOutStartActivity();
        // Each call builds a new task and overwrites mFadeOutRunnable; earlier pending tasks still
        // run.
        this.mHandler.postDelayed(this.mFadeOutRunnable,1);
        Log.d(TAG, "FadeOut");
    }

    private class FadeOutStartActivity implements Runnable {
        public FadeOutStartActivity() {}

        public void run() {
            Runnable runnable = new Runnable() {
                public void run() {
                    Intent homeIntent = new Intent("android.intent.action.MAIN");
                    homeIntent.addCategory("android.intent.category.HOME");
                    homeIntent.setFlags( 0x10800000 );
                    homeIntent.putExtra("QuickMenuEvent",1);
                    FadeOutClass.this.mActivity.startActivity(homeIntent);
                    Log.d(TAG, "run");
                }
            };
            // The home intent is not launched here directly but wrapped and handed to
            // doVRStartActivity.
            FadeOutClass.this.mActivity.doVRStartActivity(runnable);
        }
    }

}
