/*
 * Implements the VR platform by owning an SVRRenderBase and forwarding each activity lifecycle
 * call to it, in a fixed order relative to the VRPlatform superclass call. Rendering starts once
 * environment verification completes: at once for Unity or Unreal surface types, otherwise 500 ms
 * later through a Handler. A long press on volume down starts recording through a lazily created
 * VrRecordAgent, which is also paused, resumed and stopped with the activity.
 */
package com.htc.vr.sdk.svrvrplatform;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.htc.vr.sdk.VRActivityDecorator;
import com.htc.vr.sdk.VROverlayServiceManagerDecorator;
import com.htc.vr.sdk.VRPlatform;
import com.htc.vr.sdk.tools.VrRecordAgent;

public class SvrVRPlatform extends VRPlatform {
    private final String TAG = "Svr_VRPlatform";
    private Context mContext;
    private SVRRenderBase mSVRRenderBase = null;
    /**
     * new Handler() binds to the looper of the thread that constructs this object, and both
     * runnables below run there.
     */
    private Handler mHandler = new Handler();
    private VrRecordAgent mVrRecordAgent;
    private boolean mIsVrRecording = false;
    private boolean mVolumeDownPressing = false;

    public SvrVRPlatform(Context ctx, VRActivityDecorator activityDecorator) {
        super(ctx,activityDecorator);
        mContext = ctx;
        mSVRRenderBase = new SVRRenderBase(mContext);
        mConnector = new VROverlayServiceManagerDecorator(mConfigServiceConnector);
        mVRPlatformType = "SVR";
        Log.d(TAG,"Constructor");
    }

    /**
     * Runs after the long-press timeout while volume down is still held. Once mIsVrRecording is
     * true, later long presses return early.
     */
    private Runnable mBeginVrRecordRunnable = new Runnable() {
        @Override
        public void run() {
            if(mIsVrRecording){
                return;
            }
            mHandler.removeCallbacks(mBeginVrRecordRunnable);
            mIsVrRecording = true;
            getVrRecordAgent().prepare(mContext);
            getVrRecordAgent().start(2);
        }
    };

    private Runnable mStartRenderRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing the callbacks drops any duplicate post still pending before rendering
            // starts.
            mHandler.removeCallbacks(mStartRenderRunnable);
            mSVRRenderBase.startRender();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        Log.d(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        mSVRRenderBase.onCreate(savedInstanceState);
    }

    @Override
    public void onStart(){
        super.onStart();
        Log.d(TAG,"onStart");
        mSVRRenderBase.onStart();
    }

    @Override
    public void onResume(){
        Log.d(TAG,"onResume");
        // The render base resumes before the superclass.
        mSVRRenderBase.onResume();
        super.onResume();
        WindowManager.LayoutParams layoutParams = ((Activity) mContext).getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE (-1): the window goes back to the system brightness.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        ((Activity) mContext).getWindow().setAttributes(layoutParams);
        if(mConnector != null)
            mConnector.onVRActivityResume();
        getVrRecordAgent().resume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        Log.d(TAG,"onWindowFocusChanged:"+hasFocus);
        mSVRRenderBase.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onPause(){
        Log.d(TAG,"onPause");
        mSVRRenderBase.onPause();
        super.onPause();
        Log.v(TAG, "onPause() end");
        getVrRecordAgent().pause();
    }

    @Override
    public void onStop(){
        Log.d(TAG,"onStop");
        mSVRRenderBase.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy(){
        Log.d(TAG, "onDestroy");
        // Cancels a delayed startRender so it cannot run after the render base is destroyed.
        mHandler.removeCallbacks(mStartRenderRunnable);
        getVrRecordAgent().stop();
        mSVRRenderBase.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory(){
        Log.d(TAG,"onLowMemory");
        mSVRRenderBase.onLowMemory();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // The superclass result is ignored, and this method always returns true, so every key
        // event counts as handled.
        super.dispatchKeyEvent(event);
        Log.d(TAG, "dispatchKeyEvent");
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            // The pressing flag ignores key repeats. Only the first ACTION_DOWN schedules
            // recording, after ViewConfiguration.getLongPressTimeout().
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !mVolumeDownPressing) {
                mVolumeDownPressing = true;
                mHandler.postDelayed(mBeginVrRecordRunnable, ViewConfiguration.getLongPressTimeout());
            }
        } else if (action == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // Releasing before the timeout cancels the pending start, so a short press never
                // records.
                if (mVolumeDownPressing) {
                    mVolumeDownPressing = false;
                    mHandler.removeCallbacks(mBeginVrRecordRunnable);
                }
            }
        }

        return true;
    }

    @Override
    public boolean onKeyDown ( int keyCode, KeyEvent event ){
        boolean res = super.onKeyDown(keyCode, event);
        Log.d(TAG," Get KeyEvent " );
        return res;
    }

    @Override
    public void closeVrActivity() {
        Log.d(TAG, "closeVrActivity");
        ((Activity) mContext).finish();
    }

    @Override
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        Log.d(TAG,"onVrEnvironmentVerifyCompleted");
        super.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        if(mSVRRenderBase.getCustomContextSurfaceType() == SVRRenderBase.UNITY_CUSTOM_CONTEXTSURFACE_TYPE ||
                mSVRRenderBase.getCustomContextSurfaceType() == SVRRenderBase.UNREAL_CUSTOM_CONTEXTSURFACE_TYPE) {
            mSVRRenderBase.startRender();
        } else {
            Log.d(TAG, "Delay 500ms to startRender()");
            mHandler.postDelayed(mStartRenderRunnable,500);
        }
    }

    @Override
    public void triggerClientReady(){
        super.triggerClientReady();
        Log.d(TAG, "triggerClientReady");
        mSVRRenderBase.triggerClientReady();
    }

    @Override
    public void setPresentView(View view) {
        mSVRRenderBase.setPresentView(view);
    }

    @Override
    public void setUsingRenderBaseActivity(boolean usingRenderBaseActivity) {
        this.mSVRRenderBase.setUsingRenderBaseActivity(usingRenderBaseActivity);
    }

    /**
     * Created on first use. That first use can be onResume, onPause, onDestroy or the recording
     * runnable, so every caller sees the same agent.
     */
    public VrRecordAgent getVrRecordAgent() {
        if (mVrRecordAgent == null) {
            mVrRecordAgent = new VrRecordAgent();
        }
        return mVrRecordAgent;
    }

    @Override
    public void setCustomContextSurfaceType(int customContextSurfaceType) {
        this.mSVRRenderBase.setCustomContextSurfaceType(customContextSurfaceType);
    }
    @Override
    public void hookUnitySurface(SurfaceView UnityPlayer) {
        this.mSVRRenderBase.hookUnitySurface(UnityPlayer);
    }

    @Override
    public void hookNativeSurface(SurfaceView nativeSurface) {
        this.mSVRRenderBase.hookNativeSurface(nativeSurface);
    }
}
