/*
 * Connects an Android activity's lifecycle, window and surface events to static native methods
 * that drive VR rendering. onCreate must run before startRender: it pushes intent config to native
 * code and uses mCustomContextSurfaceType to decide whether the host is a Unity or Unreal
 * activity. For any other host, startRender picks or creates a SurfaceView, attaches a
 * SurfaceHolderCallback that forwards surface events to native code, and starts a thread running
 * nativeRenderMain. onDestroy first releases the surface in native code, then waits for that
 * thread. A loading logo can cover the render view until triggerClientReady removes it.
 */
package com.htc.vr.sdk.svrvrplatform;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.htc.vr.R;
import com.htc.vr.sdk.RenderBase;
import com.htc.vr.sdk.VRPlatform;

public class SVRRenderBase {

    private static final String TAG = "SVRRenderBase";

    private static final String SVRAPI_CONFIG = "svrapi_config";

    /**
     * Static, so every instance shares it. Each startRender call for a non-engine host assigns it
     * again.
     */
    protected static SurfaceView mSVRSurface = null;
    private SurfaceHolderCallback mSurfaceHolderCb = null;
    /**
     * Set by the callback's surfaceCreated and surfaceChanged and cleared by surfaceDestroyed.
     * onDestroy reads it to tell whether native code still holds a surface.
     */
    private SurfaceHolder mCurSurfaceHolder;

    /**
     * Stored by hookNativeSurface. startRender uses it instead of creating a new SurfaceView.
     */
    private SurfaceView mExternalSurfaceView = null;

    protected final Activity mOwner;
    private boolean mDestroyed;
    private View mPresentView = null;
    private ImageView mLogoImage = null;

    /**
     * These public static fields are not final. setCustomContextSurfaceType accepts every value
     * from NO_ through UNREAL_ inclusive, so its check depends on the numeric order of these
     * constants.
     */
    public static int NO_CUSTOM_CONTEXTSURFACE_TYPE = RenderBase.NO_CUSTOM_CONTEXTSURFACE_TYPE;
    public static int UNITY_CUSTOM_CONTEXTSURFACE_TYPE = RenderBase.UNITY_CUSTOM_CONTEXTSURFACE_TYPE;
    public static int NDK_CUSTOM_CONTEXTSURFACE_TYPE = RenderBase.NDK_CUSTOM_CONTEXTSURFACE_TYPE;
    public static int UNREAL_CUSTOM_CONTEXTSURFACE_TYPE = RenderBase.UNREAL_CUSTOM_CONTEXTSURFACE_TYPE;

    /**
     * Must be set through setCustomContextSurfaceType before onCreate. onCreate reads it once to
     * set the Unity and Unreal flags, and later changes do not update those flags.
     */
    protected int mCustomContextSurfaceType = NO_CUSTOM_CONTEXTSURFACE_TYPE;
    private boolean mIsUnityActivity = false;
    private boolean mIsUnrealActivity = false;
    /**
     * True after setUsingRenderBaseActivity(false). In that case onCreate skips the logo and
     * window setup, and startRender sets no content view.
     */
    private boolean mNoRender = false;
    private Thread mVRThread;
    public SVRRenderBase(Context ctx) {
        mOwner = (Activity)ctx;
    }

    /**
     * Passed to nativeRenderMain on the render thread. It is protected, so subclasses can supply
     * real arguments.
     */
    protected String[] getArguments() {
        return new String[0];
    }

    public void onCreate(Bundle savedInstanceState) {

        Log.i(TAG, "onCreate "+mCustomContextSurfaceType);
        if (!mNoRender &&  VRPlatform.showLoadingLogo()) {
            ImageView logoImage = new ImageView(mOwner);
            logoImage.setImageResource(R.drawable.runtime_loading);
            logoImage.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            logoImage.setScaleType(ImageView.ScaleType.FIT_XY);
            mOwner.setContentView(logoImage);
        }

        // Called before either nativeOnCreate call, so every svrapi_config pair reaches native
        // code ahead of creation.
        loadSvrConfig();

        if (mCustomContextSurfaceType == UNITY_CUSTOM_CONTEXTSURFACE_TYPE) {
            mIsUnityActivity = true;
        } else if (mCustomContextSurfaceType == UNREAL_CUSTOM_CONTEXTSURFACE_TYPE) {
            mIsUnrealActivity = true;
        }
        Log.i(TAG, "onCrate mIsUnityActivity="+mIsUnityActivity+" mIsUnrealActivity="+mIsUnrealActivity);

        // Engine hosts always pass noRender as false and skip the window setup. Other hosts pass
        // mNoRender through unchanged.
        if(mIsUnityActivity || mIsUnrealActivity) {
            nativeOnCreate(mOwner, mCustomContextSurfaceType, false,
                    System.identityHashCode(mOwner));
        } else {
            if (!mNoRender) {
                // The RGB_565 window format and the adjust-resize input mode apply only when this
                // class does the rendering.
                mOwner.getWindow().setFormat(PixelFormat.RGB_565);
                mOwner.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            nativeOnCreate(mOwner, mCustomContextSurfaceType, mNoRender,
                    System.identityHashCode(mOwner));
        }
    }

    /**
     * Reuses the existing callback or creates one, then registers it on the given view's holder,
     * so that view's surface events reach native code. A null view is only logged.
     */
    public void hookUnitySurface(SurfaceView UnityPlayer) {
        if(mSurfaceHolderCb == null) {
            mSurfaceHolderCb = new SurfaceHolderCallback();
        }
        if(UnityPlayer != null) {
            UnityPlayer.getHolder().addCallback(mSurfaceHolderCb);
        } else {
            Log.e(TAG, "hookUnitySurface fail: SurfaceView is null");
        }
    }

    public void hookNativeSurface(SurfaceView nativeSurface) {
        Log.d(TAG, "hook the external surfaceview.");
        // Only stored here. It takes effect at the next startRender for a non-engine host.
        mExternalSurfaceView = nativeSurface;
    }

    public void onStart() {
        Log.i(TAG, "onStart +");

        nativeOnStart();

        Log.i(TAG, "onStart -");
    }

    public void onResume() {
        Log.i(TAG, "onResume +");

        nativeOnResume();
        Window win = mOwner.getWindow();
        // Immersive mode is applied again on each resume, after native code has resumed.
        if(win != null) {
            setImmersiveSticky(win.getDecorView());
        }

        Log.i(TAG, "onResume -");
    }

    public void onPause() {
        Log.i(TAG, "onPause +");

        nativeOnPause();

        Log.i(TAG, "onPause -");
    }

    public void onStop() {
        Log.i(TAG, "onStop +");

        nativeOnStop();

        Log.i(TAG, "onStop -");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy +");

        // After this flag is set, configuration, low-memory and focus events are no longer
        // forwarded to native code.
        mDestroyed = true;

        // mSurfaceHolderCb is non-null here, because only the callback sets mCurSurfaceHolder.
        // Marking the callback destroyed stops a later surfaceDestroyed from calling
        // nativeOnSurfaceDestroyed a second time. Native code releases the surface before
        // nativeOnDestroy.
        if (mCurSurfaceHolder != null) {
            mSurfaceHolderCb.setActivityDestroyed(true);
            nativeOnSurfaceDestroyed();
            mCurSurfaceHolder = null;
        }

        nativeOnDestroy();

        // Only non-engine hosts start mVRThread in startRender.
        if(!mIsUnityActivity && !mIsUnrealActivity) {
            if (mVRThread != null) {
                Log.i(TAG, "Starting waiting for WVR thread");
                try {
                    // Waits at most 5000 ms. If the thread is still alive after that, the timeout
                    // is only logged and the reference is dropped anyway.
                    mVRThread.join(5000);
                    if (mVRThread.isAlive()) {
                        Log.i(TAG, "Join timeout");
                    }
                } catch (Exception e) {
                    Log.i(TAG, "Problem stopping thread: " + e);
                }
                mVRThread = null;

                Log.i(TAG, "Finished waiting for WVR thread");
            }
        }

        Log.i(TAG, "onDestroy -");
    }

    /**
     * For non-engine hosts, the surface view becomes the present view and replaces any earlier
     * setPresentView. For engine hosts, only a view supplied through setPresentView is shown.
     */
    public void startRender() {
        if(!mIsUnityActivity && !mIsUnrealActivity) {
            if(mExternalSurfaceView != null) { //external surfaceview
                mSVRSurface = mExternalSurfaceView;
            } else {
                mSVRSurface = new SurfaceView(mOwner);
            }
            // A new callback replaces the reference, so any onDestroy that follows marks this
            // newest callback as destroyed.
            mSurfaceHolderCb = new SurfaceHolderCallback();
            mSVRSurface.getHolder().addCallback(mSurfaceHolderCb);
            setPresentView(mSVRSurface);

            // Native code is told the VR core is ready before the render thread starts.
            nativeOnVRCoreServerReady();
            // nativeRenderMain runs on this thread until the native loop returns. The activity is
            // then finished unless it is already destroyed, so leaving the render loop closes the
            // activity.
            mVRThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "[CheckPoint_D] Render thread create: Call RenderMain");
                    nativeRenderMain(getArguments());
                    Log.i(TAG,"quit from main");
                    if (!mOwner.isDestroyed()) {
                        mOwner.finish();
                        Log.i(TAG,"End of finish activity");
                    }
                    Log.i(TAG, "VR thread terminated");
                }
            }, "VRThread");
            mVRThread.start();
        }

        if (mIsUnrealActivity)
            Log.d(TAG, "startRender : unreal surface");
        if (mNoRender) {
            Log.i(TAG, "Don't render : No Render");
        } else if (mPresentView != null) {
            FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

            // The present view is added first and the logo second, so the logo draws on top until
            // triggerClientReady removes it.
            FrameLayout mFrameLayout = new FrameLayout(mOwner);
            mFrameLayout.setLayoutParams(layoutparams);
            // Android allows a view only one parent, and addView throws IllegalStateException if
            // the view is still attached elsewhere.
            if(mPresentView.getParent() != null) {
                ((ViewGroup)mPresentView.getParent()).removeView(mPresentView);
            }
            mFrameLayout.addView(mPresentView);
            if (VRPlatform.showLoadingLogo()) {
                mLogoImage = new ImageView(mOwner);
                mLogoImage.setImageResource(R.drawable.runtime_loading);
                mLogoImage.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                mLogoImage.setScaleType(ImageView.ScaleType.FIT_XY);
                mFrameLayout.addView(mLogoImage);
            }
            mOwner.setContentView(mFrameLayout);
            Log.d(TAG,"setContentView: mFrameLayout");
        } else {
            Log.e(TAG, "Error : PresentView is null");
        }

    }

    public void setPresentView(View view) {
        Log.d(TAG,"Set present view :" + view );
        mPresentView = view;
    }

    /**
     * Runs on the UI thread because it changes views. The visibility check makes later calls
     * no-ops once the logo is gone or was never created.
     */
    public void triggerClientReady() {
        Log.d(TAG, "triggerClientReady");
        mOwner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLogoImage != null && mLogoImage.getVisibility() == View.VISIBLE) {
                    mLogoImage.setVisibility(View.GONE);
                    // Clearing both the resource and the drawable drops the logo's image reference
                    // before the view is detached.
                    mLogoImage.setImageResource(0);
                    mLogoImage.setImageDrawable(null);
                    if(mLogoImage.getParent() != null) {
                        ((ViewGroup) mLogoImage.getParent()).removeView(mLogoImage);
                    }
                    Log.d(TAG, " mLogoImage is gone.");
                }
            }
        });
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged() newConfig: " + newConfig);

        if (!mDestroyed)
            nativeOnConfigurationChanged();
    }

    public void onLowMemory() {
        Log.i(TAG, "onLowMemory");

        if (!mDestroyed)
            nativeOnLowMemory();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged:" + hasFocus);

        if (!mDestroyed)
            nativeOnWindowFocusChanged(hasFocus);
        Log.i(TAG, "onWindowFocusChanged:" + hasFocus + " finish");
    }

    public void setUsingRenderBaseActivity (boolean usingRenderBaseActivity) {
        // The flag is stored inverted, so passing true means this class renders.
        mNoRender = !usingRenderBaseActivity;
        Log.i(TAG, "no render:" + mNoRender);
    }

    class SurfaceHolderCallback implements SurfaceHolder.Callback {

        /**
         * Set only by onDestroy. Afterwards, create and change events are ignored, and destroy
         * events only clear the holder.
         */
        private boolean mActivityDestroyed = false;
        public SurfaceHolderCallback(){}
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "surfaceCreated +");
            if(!mActivityDestroyed) {
                mCurSurfaceHolder = holder;
                nativeOnSurfaceCreated(holder.getSurface());
            }
            Log.i(TAG, "surfaceCreated -");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            Log.i(TAG, "surfaceChanged(" + format + ", " + width + ", " + height + ") +");

            if(!mActivityDestroyed) {
                mCurSurfaceHolder = holder;
                nativeOnSurfaceChanged(holder.getSurface(), format, width, height);
            }
            Log.i(TAG, "surfaceChanged(" + format + ", " + width + ", " + height + ") -");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i(TAG, "surfaceDestroyed +");
            // Cleared even after the activity is destroyed, so onDestroy does not report the
            // surface a second time.
            mCurSurfaceHolder = null;
            if(!mActivityDestroyed) {
                nativeOnSurfaceDestroyed();
            }
            Log.i(TAG, "surfaceDestroyed -");
        }

        public void setActivityDestroyed(boolean activityDestroyed) {
            this.mActivityDestroyed = activityDestroyed;
        }
    }

    public void setCustomContextSurfaceType(int customContextSurfaceType) {
        // For example, a value one greater than UNREAL_CUSTOM_CONTEXTSURFACE_TYPE fails this check
        // and falls back to NO_CUSTOM_CONTEXTSURFACE_TYPE.
        if(customContextSurfaceType >= NO_CUSTOM_CONTEXTSURFACE_TYPE &&
           customContextSurfaceType <= UNREAL_CUSTOM_CONTEXTSURFACE_TYPE) {
            mCustomContextSurfaceType = customContextSurfaceType;
	} else {
            Log.w(TAG, "setCustomContextSurfaceType:"+customContextSurfaceType+" is invalid, using NO_CUSTOM_CONTEXTSURFACE_TYPE(0)");
            mCustomContextSurfaceType = NO_CUSTOM_CONTEXTSURFACE_TYPE;
	}
    }
    public int getCustomContextSurfaceType() {
        return mCustomContextSurfaceType;
    }

    public static native void nativeSetConfig(String key, String value);
    public static native int nativeRenderMain(Object arguments);
    /**
     * activityHashCode receives System.identityHashCode of the owning activity.
     */
    public static native void nativeOnCreate(Object app,
                                             int customContextSurfaceType,
                                             boolean noRender,
                                             int activityHashCode);
    public static native void nativeOnStart();
    public static native void nativeOnResume();
    public static native void nativeOnPause();
    public static native void nativeOnStop();
    public static native void nativeOnDestroy();
    public static native void nativeOnConfigurationChanged();
    public static native void nativeOnLowMemory();
    public static native void nativeOnWindowFocusChanged(boolean hasFocus);
    public static native void nativeOnSurfaceCreated(Surface surface);
    public static native void nativeOnSurfaceChanged(Surface surface,
                                                     int format, int width, int height);
    public static native void nativeOnSurfaceRedrawNeeded(Surface surface);
    public static native void nativeOnSurfaceDestroyed();
    public static native void nativeOnVRCoreServerReady();

    private void setImmersiveSticky(View v) {
        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists from KITKAT (API 19). The status and navigation
        // bars are hidden and reappear only briefly after a swipe from the edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            v.setSystemUiVisibility(uiOption);
        }
    }

    /**
     * Read key-value pairs from intent. Only the ones with prefix
     * "svrapi_config" are of our interest.
     */
    private void loadSvrConfig() {
        Bundle extras = mOwner.getIntent().getExtras();
        if(extras == null) {
            return;
        }
        // For example, the extra "svrapi_config.fps" with the value 60 becomes
        // nativeSetConfig("fps", "60"). In the regex, the dot matches any single character. A key
        // that is exactly "svrapi_config" has nothing after the prefix, so it is passed through
        // unchanged.
        for (String key : extras.keySet()) {
            if (!key.startsWith(SVRAPI_CONFIG)) {
                continue;
            }
            String strKey = key.replaceFirst("^svrapi_config.", "");
            // toString turns an extra of any type into the string native code receives.
            String strVal = extras.get(key).toString();

            nativeSetConfig(strKey, strVal);
        }
    }
}
