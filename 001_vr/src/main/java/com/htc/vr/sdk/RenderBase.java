/*
 * Runs the Java side of a VR render loop for an Activity. It tracks pause, focus and surface
 * readiness in static flags and forwards lifecycle events to native methods. It shows the render
 * view either on the phone (mirror layout) or on a second presentation display. onResume arms a
 * wait for vrEnvironmentVerifyCompleted, which picks the link display and mode and calls
 * startVrRuntime to build the surface and layout; triggerClientReady later removes the loading
 * views. The static mSingleton, mActivity and mContext let static entry points reach the instance,
 * and commandHandler runs the deferred pause, link-connect and keep-screen-on work.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.opengl.GLES31;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.vr.R;
import com.htc.vr.sdk.tools.VrRecordAgent;

/**
 * The constructor and onCreate store the instance in mSingleton, which static methods such as
 * handleResume, sendMessage and getNativeSurface dereference, so they need a live instance.
 */
public class RenderBase {

    final static String TAG = "WVR_renderbase";

    /**
     * Set by handlePause and closeVrActivity, cleared by handleResume; it keeps the native pause
     * or resume pair from being sent twice in a row.
     */
    public static boolean mIsPaused;     // application is currently inactive
    /**
     * handlePause and handleResume both do nothing unless this is true; initialize resets it to
     * false.
     */
    public static boolean mIsSurfaceReady;  // surface is ready for rendering
    /**
     * handleResume requires this; it starts true so the first resume is not blocked waiting for a
     * focus event.
     */
    public static boolean mHasFocus;       // application window currently have focus?
    /**
     * Set by onDestroy just before nativeQuit and cleared again by initialize.
     */
    public static boolean mExitCalledFromJava;

    /**
     * Overwritten by vrEnvironmentVerifyCompleted: true only when an external display was reported
     * and findLinkDisplay found one.
     */
    private boolean mPresenationMode = true;

    /**
     * Until verification reports back, onResume arms the five-second warning and skips the
     * link-connect path.
     */
    private boolean mVrEnvironmentVerifyCompleted = false;
    private boolean mRuntimeReady = false;
    /**
     * Records that verification finished while paused, so the next onResume calls startVrRuntime;
     * it is cleared after that call.
     */
    private boolean mStartVrRuntimeOnResume = false;

// Begin HTC_GAME_ENGINE
    public static int NO_CUSTOM_CONTEXTSURFACE_TYPE = 0;
    public static int UNITY_CUSTOM_CONTEXTSURFACE_TYPE = 1;
    public static int NDK_CUSTOM_CONTEXTSURFACE_TYPE = 2;
    public static int UNREAL_CUSTOM_CONTEXTSURFACE_TYPE = 3;

    /**
     * Type 0 makes startVrRuntime build or hook a SurfaceView here, and the other three call
     * nativeInit4CustomContextSurfaceType in onCreate. NDK_CUSTOM_CONTEXTSURFACE_TYPE matches no
     * branch in startVrRuntime. It must be set before onCreate to affect that call.
     */
    protected int mCustomContextSurfaceType = NO_CUSTOM_CONTEXTSURFACE_TYPE;

    public int getCustomContextSurfaceType() {
        return mCustomContextSurfaceType;
    }

    /**
     * initialize clears this, and both onCreate and onDestroy call initialize; onCreate stores
     * this instance again afterwards.
     */
    protected static RenderBase mSingleton;

//  ============================

    protected static SurfaceView mSurface;
    /**
     * The link display when one was found, otherwise the default display; it is handed to the
     * surface holder callback.
     */
    protected static Display mVRDisplay;
// ============================
    private VRSurfaceHolderCallback mSurfaceHolderCb = null;

    /**
     * Created only in mirror layout when VRPlatform.showLoadingLogo() is true; removed by
     * triggerClientReady.
     */
    private ImageView mLoadingImage = null;
    /**
     * Looked up after the presentation layout is inflated; hidden by triggerClientReady.
     */
    private TextView mLoadingText = null;
    /**
     * Refreshed by findLinkDisplay in vrEnvironmentVerifyCompleted and handleLinkConnect; null
     * when no matching external display exists.
     */
    private Display mLinkDisplay = null;
    /**
     * Rebuilt when missing or bound to another Display; dropped on stop, on cancel and when the
     * display vanishes during show.
     */
    private VRPresentation mPresentation = null;
    /**
     * The view the mirror or presentation layout hosts; processSurfaceView sets it to mSurface on
     * the type 0 path.
     */
    private View mPresentView = null;
    /**
     * Retries left after a cancelled presentation. onResume resets it to 5, so one resume allows
     * five reposts before the error toast.
     */
    private int showPresentRetryCount = 5;
    /**
     * Read only by startVrRuntime on the type 0 path, so it must be hooked before verification
     * completes.
     */
    private SurfaceView mExternalSurfaceView = null;

    /**
     * onDestroy waits up to one second for this thread when it is non-null; handleNativeExit
     * clears it.
     */
    protected static Thread mVRThread;
    /**
     * Created on first use by getVrRecordAgent, so the stop() in onDestroy creates an agent if
     * none existed yet.
     */
    private VrRecordAgent mVrRecordAgent;

// End HTC_GAME_ENGINE

    private boolean mDelayedFlag = false;
    /**
     * Must be an Activity: the constructor casts it, and VRCommandHandler casts it again for its
     * window.
     */
    protected static Context mContext = null;
    protected static Activity mActivity = null;

    /**
     * Passed to the surface holder callback together with mVRDisplay in processSurfaceView.
     */
    private VRAndroidContext mVRContext;

    /**
     * Accepts 0 to 3. For example, 4 is above UNREAL_CUSTOM_CONTEXTSURFACE_TYPE (3), so a warning
     * is logged and 0 is stored.
     */
    public void setCustomContextSurfaceType(int customContextSurfaceType) {
        if (customContextSurfaceType < NO_CUSTOM_CONTEXTSURFACE_TYPE ||
            customContextSurfaceType > UNREAL_CUSTOM_CONTEXTSURFACE_TYPE) {
            Log.w(TAG, "setCustomContextSurfaceType:" + customContextSurfaceType + " is invalid, using NO_CUSTOM_CONTEXTSURFACE_TYPE(0)");
            mCustomContextSurfaceType = NO_CUSTOM_CONTEXTSURFACE_TYPE;
        } else {
            mCustomContextSurfaceType = customContextSurfaceType;
        }
    }
    /**
     * A surface given here replaces the SurfaceView that startVrRuntime would otherwise create.
     */
    public void hookNativeSurface(SurfaceView nativeSurface) {
        Log.d(TAG, "hook the external surfaceview.");
        mExternalSurfaceView = nativeSurface;
    }
    public VrRecordAgent getVrRecordAgent() {
        if (mVrRecordAgent == null) {
            mVrRecordAgent = new VrRecordAgent();
        }
        return mVrRecordAgent;
    }

    /**
     * Returns an empty array unless a subclass overrides it.
     */
    protected String[] getArguments() {
        return (new String[0]);
    }

    /**
     * Resets the static lifecycle flags, mSingleton, mSurface and mVRThread; mContext and
     * mActivity keep their values.
     */
    public static void initialize() {
        mSingleton = null;
        mSurface = null;
        // ==========================
        mVRThread = null;
        mExitCalledFromJava = false;
        mIsPaused = false;
        mIsSurfaceReady = false;
        mHasFocus = true;
        mIsInPause = false;
    }

    /**
     * ctx is cast to Activity, so any other Context throws ClassCastException here.
     */
    public RenderBase(Context ctx,VRAndroidContext vrContext) {
        mContext = ctx;
        mActivity = (Activity)mContext;
        mSingleton = this;
        mVRContext = vrContext;
    }

    /**
     * For the three custom types, the native side is initialized before initialize() runs; that
     * call then nulls mSingleton, which is why it is stored again below.
     */
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "mCustomContextSurfaceType: " + mCustomContextSurfaceType);
        Log.v(TAG, "Device: " + android.os.Build.DEVICE);
        Log.v(TAG, "Model: " + android.os.Build.MODEL);
// Begin HTC_GAME_ENGINE
        if ((mCustomContextSurfaceType == UNITY_CUSTOM_CONTEXTSURFACE_TYPE) ||
            (mCustomContextSurfaceType == NDK_CUSTOM_CONTEXTSURFACE_TYPE) ||
            (mCustomContextSurfaceType == UNREAL_CUSTOM_CONTEXTSURFACE_TYPE)
       ) {
            Log.v(TAG, "onCreate: mCustomContextSurfaceType is " + mCustomContextSurfaceType + ", don't create WVR thread, just call nativeInit4CustomContextSurfaceType!");

            nativeInit4CustomContextSurfaceType(mCustomContextSurfaceType);

        }
// End HTC_GAME_ENGINE

        initialize();

    
        // Must follow initialize(), which nulls mSingleton; static callers such as handleResume
        // dereference it.
        mSingleton = this;

        Log.v(TAG, "onCreate(): " + mSingleton);

        setFPSBitmap();

        // Makes the first onPause defer handlePause by two seconds; onWindowFocusChanged(true)
        // disarms it.
        mDelayedFlag = true;
    }

    public void onStart() {
        Log.v(TAG, "onStart()");
    }

    public void onResume() {
        Log.v(TAG, "onResume()");

        // Runs a start that vrEnvironmentVerifyCompleted postponed because it arrived while
        // mIsInPause was set.
        if (mStartVrRuntimeOnResume) {
            Log.d(TAG, "mStartVrRuntimeOnResume is true, call startVrRuntime");
            startVrRuntime();
            mStartVrRuntimeOnResume = false;
        }

        // Once this is cleared, a later vrEnvironmentVerifyCompleted calls startVrRuntime directly
        // instead of deferring it.
        mIsInPause = false;
        showPresentRetryCount = 5;

        if (!mVrEnvironmentVerifyCompleted) {
            Log.d(TAG, "Waiting VR environment verify begin! (5sec)");
            // After 5 s it only shows a toast if verification still has not reported; onPause and
            // vrEnvironmentVerifyCompleted remove it earlier.
            commandHandler.postDelayed(mWaitVrEnvVerifyRunnable, 5000);
        }

        // Only acts when the state is paused, the surface is ready and the window has focus.
        handleResume();

        Window win = mActivity.getWindow();
        if (win != null) {
            setImmersiveSticky(win.getDecorView());
        }

        // On resumes after verification, presentation mode re-shows the presentation 100 ms later;
        // the first show comes from setPresentationModeLayout.
        if (isPresentationModeEnable() && mVrEnvironmentVerifyCompleted) {
            Log.d(TAG, "[onResume] VR layout type: Presentation");
            Log.d(TAG, "delay 100 ms to call handleLinkConnect()");
            commandHandler.postDelayed(mDelayedHandleLinkConnect, 100);
        } else if (mVrEnvironmentVerifyCompleted) {
            Log.d(TAG, "[onResume] VR layout type: Mirror");
        }
    }

    public void onPause() {
        Log.v(TAG, "onPause()");
        
        mIsInPause = true;
        Log.d(TAG, "remove mDelayedHandleLinkConnect callback.");
        // Cancels a pending presentation show so it cannot open while paused.
        commandHandler.removeCallbacks(mDelayedHandleLinkConnect);

        // On the first pause after onCreate, handlePause waits 2000 ms; regaining focus or
        // handleResume in that window removes it, so the native pause is skipped. Later pauses
        // pause at once.
        if (mDelayedFlag) {
            Log.v(TAG, "call postDelayed for RenderBase.handlePause() only in onPause()");

            commandHandler.postDelayed(mDelayedOnPause, 2000);

            mDelayedFlag = false;
        } else {
            handlePause();
        }

        // Drops the five-second warning, since onResume re-arms it if verification is still
        // pending.
        if (!mVrEnvironmentVerifyCompleted) {
            commandHandler.removeCallbacks(mWaitVrEnvVerifyRunnable);
            Log.d(TAG, "Waiting VR environment verify end! (5sec)");
        }
    }

    /**
     * Dismissing here means a later onResume must rebuild it through handleLinkConnect.
     */
    public void onStop() {
        Log.v(TAG, "onStop()");
        if (isPresentationModeEnable() && null != mPresentation) {
            mPresentation.dismiss();
            mPresentation = null;
        }
    }

    /**
     * Returns true whenever a VR thread reference existed, whether or not join finished in time,
     * and false otherwise.
     */
    public boolean onDestroy() {

        boolean mNeedForceClose = false;

        Log.v(TAG, "onDestroy()");

        getVrRecordAgent().stop();

        Log.v(TAG, "call removeCallbacks");
        // Removes a pending deferred pause so it cannot call into native code after nativeQuit.
        mSingleton.commandHandler.removeCallbacks(mDelayedOnPause);
        
        mExitCalledFromJava = true;

// Begin HTC_GAME_ENGINE
        nativeQuit();
// End HTC_GAME_ENGINE

        mLinkDisplay = null;

        if (mVRThread != null) {
            Log.v(TAG, "Starting waiting for WVR thread");
            try {
                // join returns without error on timeout, so at most 1000 ms is spent here.
                mVRThread.join(1000);
            } catch(Exception e) {
                Log.v(TAG, "Problem stopping thread: " + e);
                mNeedForceClose = true;
            }
            mVRThread = null;
            mNeedForceClose = true;
            
                        Log.v(TAG, "Finished waiting for WVR thread");
        }

        // Resets the statics, including mSingleton, so the static entry points have no instance
        // afterwards.
        initialize();

        return mNeedForceClose;
    }

    public void onLowMemory() {
        Log.v(TAG, "onLowMemory()");
        nativeLowMemory();
    }
// Begin HTC_GAME_ENGINE
    // for unity destroy
    protected void onUnityDestroy() {
        // Only stops recording; the nativeQuit and thread join in onDestroy are not done on this
        // path.
        getVrRecordAgent().stop();
    }

// End HTC_GAME_ENGINE

    public void onWindowFocusChanged(boolean hasFocus) {
        Log.v(TAG, "onWindowFocusChanged(): " + hasFocus);

        // Don't resume if activity is already inactive, otherwise we would perform resume-action
        // multiple times, possibly resulting in crashes.
        // (ie: if a popup is opened when app is in background)
        mHasFocus = hasFocus;
        // Gaining focus cancels the deferred first pause. If onPause has already run, focus is
        // ignored; onResume clears mIsInPause and calls handleResume itself.
        if (hasFocus) {
            Log.v(TAG, "call commandHandler.removeCallbacks");
            commandHandler.removeCallbacks(mDelayedOnPause);
            mDelayedFlag = false;
            if (mIsInPause) {
                Log.i(TAG, "mIsInPause is true and hasFocus is true, invalid state, ignore onWindowFocusChanged flow.");

            } else {
                handleResume();
// Begin HTC_GAME_ENGINE
                if ((mCustomContextSurfaceType == UNITY_CUSTOM_CONTEXTSURFACE_TYPE) ||
                    (mCustomContextSurfaceType == NO_CUSTOM_CONTEXTSURFACE_TYPE)||
                    (mCustomContextSurfaceType == NDK_CUSTOM_CONTEXTSURFACE_TYPE)||
                    (mCustomContextSurfaceType == UNREAL_CUSTOM_CONTEXTSURFACE_TYPE)) {

                    // The condition covers every value setCustomContextSurfaceType accepts, so
                    // nativeResyncWindow runs on each valid focus gain.
                    Log.v(TAG, "mCustomContextSurfaceType is " + mCustomContextSurfaceType + ", call nativeResyncWindow()!");
// End HTC_GAME_ENGINE

                    nativeResyncWindow();
                }
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.v(TAG, "onConfigurationChanged() newConfig: " + newConfig);
    }

    /**
     * Returns false so no key event is consumed here.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    /**
     * On API levels below 19 the system UI flags are left unchanged.
     */
    private void setImmersiveSticky(View v) {
        // From Android 4.4 we can request a full immersive mode,
        // with no navbar at all (slide from top to access)
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            int uiVisibilityValue = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                    View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | // keep it when touch/interact
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | // Layout will not resize
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN; // Layout will not resize

            v.setSystemUiVisibility(uiVisibilityValue);
        }
    }

    /**
     * Sends the ATW pause, then the native pause, at most once until handleResume. If the surface
     * is not ready, nothing is sent and mIsPaused stays false.
     */
    public static void handlePause() {
        Log.v(TAG, "handlePause(): RenderBase.mIsPaused: " + mIsPaused + " RenderBase.mIsSurfaceReady: " + mIsSurfaceReady);

        if (!mIsPaused && mIsSurfaceReady) {
            mIsPaused = true;
            nativeATWPause();
            nativeOnPause();
        }
    }

    /**
     * All three conditions must hold. It removes any deferred pause, sends the ATW resume before
     * the native resume, then gives the surface input focus.
     */
    public static void handleResume() {
        Log.v(TAG, "handleResume(): RenderBase.mIsPaused: " + mIsPaused
                                + " RenderBase.mIsSurfaceReady: " + mIsSurfaceReady
                                + " RenderBase.mHasFocus: " + mHasFocus);

        if (mIsPaused && mIsSurfaceReady && mHasFocus) {
            Log.v(TAG, "call removeCallbacks, nativeATWResume, nativeResume");
            mSingleton.commandHandler.removeCallbacks(mDelayedOnPause);
            mIsPaused = false;
            nativeATWResume();
            nativeOnResume();
 
                if (mSurface != null) {
                    mSurface.setFocusable(true);
                    mSurface.setFocusableInTouchMode(true);
                    mSurface.requestFocus();
                }
        }
        
    }

    /**
     * Clearing the thread reference means onDestroy will not wait on it; the Activity finishes
     * only while an instance is registered.
     */
    public static void handleNativeExit() {
        mVRThread = null;
        // RenderBase: maybe mSingleton is null reference depending on evn.
        if (mSingleton != null) {
            mActivity.finish();
        }
    }

    /**
     * Returns false; a subclass can override it.
     */
    protected boolean onUnhandledMessage(int command, Object param) {
        return false;
    }
    
    // C function calls
    public static native int nativeInit( Object ctx );

    /**
     * Called from onCreate for the three non-zero surface types only.
     */
    public static native void nativeInit4CustomContextSurfaceType(int customContextSurfaceType);

    public static native void nativeLowMemory(); // Free some memory

    public static native void nativeQuit();

    public static native void nativePause(); // The activity is going to be paused
    public static native void nativeResume(); // The activity is being resumed from pause

    public static native void nativeOnPause();
    public static native void nativeOnResume();

    public static native void nativeSurfaceChanged();
    public static native void nativeSurfaceDestroyed();

    public static native void nativeOnBackKey();

    public static native int nativeIsATWActive();
    public static native void nativeATWPause(); // Notify ATW that the activity is being paused
    public static native void nativeATWResume(); // Notify ATW that the activity is being resumed

    public static native void onNativeResize(
            int mResultType,
            int mResultWidth,
            int mResultHeight,
            float mScreenDensity);  // Resize the screen

    public static native void onNativeKeyDown(int keyCode);
    public static native void onNativeKeyUp(int keyCode);
    public static native void onNativeAccel(float x, float y, float z);

    public static native void onNativeSurfaceChanged();
    public static native void onNativeSurfaceDestroyed();

    /**
     * Called on every valid focus gain that is not blocked by mIsInPause.
     */
    public static native void nativeResyncWindow();

    /**
     * Called once from onCreate after initialize.
     */
    public native int setFPSBitmap();

    /**
     * triggerClientReady checks this to decide whether recording starts.
     */
    public native boolean nativeGetRecordFlag();

    /**
     * Static bridge to the singleton's commandHandler. This int overload autoboxes param to
     * Integer, the form COMMAND_SET_KEEP_SCREEN_ON checks. The result is Handler.sendMessage's,
     * which is false when the looper is quitting.
     */
    public static boolean sendMessage(int command, int param) {
        return mSingleton.sendCommand(command, param);
    }
    
    public static boolean sendMessage(int command, Object param) {
        return mSingleton.sendCommand(command, param);
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Blocks until the UI thread has fetched the service. When called on the UI thread itself,
     * runOnUiThread runs the task at once and re-enters the held lock, so results[1] is set and no
     * wait happens.
     */
    public Object getSystemServiceFromUiThread(final String name) {
        final Object lock = new Object();
        final Object results[] = new Object[2];
        
        synchronized (lock) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    synchronized (lock) {
                        results[0] = mContext.getSystemService(name);
                        results[1] = Boolean.TRUE;
                        lock.notify();
                    }
                }
            });

            // The caller holds lock while posting, so the task can only store and notify after
            // wait has released it. results[1] covers the case where it already ran. After an
            // interrupt, results[0] may still be null.
            if (results[1] == null) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return results[0];
    }

    /**
     * Creates a GL texture, so it needs a current GL context on the calling thread. It returns the
     * texture name, or -1 when decoding fails. inScaled=false keeps the stored pixel size instead
     * of density scaling.
     */
    public int getFont() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.font, options);

        if (bitmap == null) {
            Log.e(TAG, "Unable to get font Bitmap!");
            return -1;
        }

        int textures[] = new int[1];
        GLES31.glGenTextures(1, textures, 0);
        int id = textures[0];

        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, id);
        GLUtils.texImage2D( GLES31.GL_TEXTURE_2D, 0, bitmap, 0 );
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, 0);

        // texImage2D has already uploaded the pixels, so the bitmap can be freed.
        bitmap.recycle();
        return id;
    }

    /* Need to be called after mSurface.Holder is initialized */
    public static Surface getNativeSurface() {
// Begin HTC_GAME_ENGINE
        if ( mSingleton.getCustomContextSurfaceType() == RenderBase.UNITY_CUSTOM_CONTEXTSURFACE_TYPE ) {
            // For UNITY_CUSTOM_CONTEXTSURFACE_TYPE, the surface is found inside mPresentView;
            // otherwise it comes from mSurface, which startVrRuntime creates only for type 0.
            return mSingleton.getSurfaceFromViewInternal();
        } else {
            return mSurface.getHolder().getSurface();
        }
// End HTC_GAME_ENGINE
    }

    /**
     * Posted by onResume, setPresentationModeLayout and the presentation cancel listener; onPause
     * removes it.
     */
    private Runnable mDelayedHandleLinkConnect = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "now start to call handleLinkConnect()");
            handleLinkConnect();
        }
    };

    /**
     * Three outcomes. An external display that was reported but not found finishes the Activity;
     * reported and found selects presentation; not reported selects mirror, even if a link display
     * exists.
     */
    public void vrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {

        Log.d(TAG, "Set mVrEnvironmentVerifyCompleted : " + hasExternalDisplay);
        // Stops the five-second warning whatever the result.
        commandHandler.removeCallbacks(mWaitVrEnvVerifyRunnable);
        Log.d(TAG, "Waiting VR environment verify end! (completed)");

        if (null == mSingleton) {
            Log.d(TAG, "[Error] Renderbase.mSingleton is null, it may be activity is already going to exit.");
            return;
        }

        mVrEnvironmentVerifyCompleted = true;

        mLinkDisplay = findLinkDisplay();
// Begin HTC_GAME_ENGINE
        if (hasExternalDisplay && mLinkDisplay == null) {
            Log.d(TAG, "[Error] hasExternalDisplay=true, but can't find HMD display.");
            Toast.makeText(mContext, "Cant' find HMD display, please unplug/plug HMD", Toast.LENGTH_LONG).show();
            mActivity.finish();
            return;
        } else if (hasExternalDisplay && mLinkDisplay != null) {
            mPresenationMode = true; // This should be set before set layout mode !.
        } else {
            mPresenationMode = false;
        }

        Log.v(TAG, "Presentation Mode: " + isPresentationModeEnable());

        // Arriving while paused defers startVrRuntime to the next onResume through
        // mStartVrRuntimeOnResume.
        if (mIsInPause) {
            Log.w(TAG, "mIsInPause is true in mVrEnvironmentVerifyCompleted, ignore startVrRuntime");
            mStartVrRuntimeOnResume = true;
            return ;
        }

        startVrRuntime();

    }


    /**
     * Depth-first in child order: returns the first SurfaceView found, searching nested groups
     * before later siblings, or null when none exists.
     */
    private final SurfaceView findSurfaceView(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof SurfaceView) {
                return (SurfaceView) v;
            }else if(v instanceof ViewGroup) {
                SurfaceView sv = findSurfaceView((ViewGroup) v);
                if(null != sv) {
                    return sv;
                }
            }
        }
        return null;
    }

    /**
     * Needs mSurface set first. The holder callback gets its display before it is attached, and
     * the surface becomes the view that both layouts host.
     */
    private void processSurfaceView() {
        Log.d(TAG, "processSurfaceView : native surface");

        mSurfaceHolderCb = new VRSurfaceHolderCallback();

        // Falls back to the default display when no link display was found.
        mVRDisplay = getLinkDisplay();
        if (null == mVRDisplay) {
            mVRDisplay = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }
        mSurfaceHolderCb.init(mVRDisplay, mVRContext);

        mSurface.getHolder().addCallback(mSurfaceHolderCb);

        mSurface.setFocusable(true);
        mSurface.setFocusableInTouchMode(true);
        mSurface.requestFocus();

        setPresentView(mSurface);
    }


    /**
     * For NDK_CUSTOM_CONTEXTSURFACE_TYPE no surface branch runs, so only the layout is chosen.
     */
    private void startVrRuntime() {
        if (mCustomContextSurfaceType == RenderBase.NO_CUSTOM_CONTEXTSURFACE_TYPE) {
            Log.d(TAG, "startVrRuntime : native surface");
            if (mExternalSurfaceView == null) {
              mSurface = new SurfaceView(mContext); 
            } else {
              mSurface = mExternalSurfaceView; 
            }
            processSurfaceView();
        } else if (mCustomContextSurfaceType == RenderBase.UNITY_CUSTOM_CONTEXTSURFACE_TYPE) {
            Log.d(TAG, "startVrRuntime : unity surface");
            // Nothing to set up here for the unity context.
        } else if (mCustomContextSurfaceType == RenderBase.UNREAL_CUSTOM_CONTEXTSURFACE_TYPE) {
            Log.d(TAG, "startVrRuntime : unreal surface");
            // Nothing to set up here for the unreal context.
        }

        if( !isPresentationModeEnable()) {
            setMirrorModeLayout();
            Log.v(TAG, "Layout type : Mirror mode layout");
        } else {
            setPresentationModeLayout();
            Log.v(TAG, "Layout type : Presentation mode layout");
        }
    }


    /**
     * The loading image is added after the present view, so it draws on top until
     * triggerClientReady removes it.
     */
    private void setMirrorModeLayout() {

        FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
                                                                              FrameLayout.LayoutParams.MATCH_PARENT,
                                                                              Gravity.CENTER);
        FrameLayout  mFrameLayout = new FrameLayout(mContext);
        mFrameLayout.setLayoutParams(layoutparams);
        if (null != mPresentView) {
            // A view with a parent cannot be added again, so it is detached from any earlier
            // layout or presentation first.
            if (mPresentView.getParent() != null) {
                ((ViewGroup) mPresentView.getParent()).removeView(mPresentView);
            }
            mFrameLayout.addView(mPresentView);
        } else {
            Log.e(TAG, "setMirrorModeLayout : Mirror view is null");
        }

        if (VRPlatform.showLoadingLogo()) {
            mLoadingImage = new ImageView(mContext);
            mLoadingImage.setImageResource(R.drawable.runtime_loading);
            mLoadingImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mLoadingImage.setScaleType(ImageView.ScaleType.FIT_XY);

            mFrameLayout.addView(mLoadingImage);
        }

        // setContentView is skipped when an R.id.error view is already in the Activity's layout,
        // which leaves that view on screen.
        View v = mActivity.findViewById(R.id.error);

        if (null == v) {
            mActivity.setContentView(mFrameLayout);
        }
    }

    /**
     * The presentation is shown 100 ms later through commandHandler; the phone content is replaced
     * by the inflated layout 200 ms later on the main looper.
     */
    private void setPresentationModeLayout() {

        Log.d(TAG, "delay 100 ms to call handleLinkConnect()");
        commandHandler.postDelayed(mDelayedHandleLinkConnect, 100);

        // MSG QUEUE post
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
            public void run() {
                View view = LayoutInflater.from(mContext).inflate(R.layout.presentation_main_layout, null);
                mActivity.setContentView(view);
                mLoadingText = (TextView) mActivity.findViewById(R.id.loading_textview);
            }
        }, 200);
    }

    /**
     * Only shows a toast if verification has still not reported when it fires.
     */
    private Runnable mWaitVrEnvVerifyRunnable = new Runnable() {
        public void run() {
            if (!mVrEnvironmentVerifyCompleted) {
                Log.e(TAG, "[Error] ****Waiting VR environment verify for launch : over 5 sec*****");
                Toast.makeText(mContext, "Waiting VR environment verify for launch..", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * The loading image and text are removed 500 ms after this call on the main looper; each is
     * checked, since only one layout creates each of them.
     */
    public void triggerClientReady() {
        Log.d(TAG, "triggerClientReady in RenderBase.");
        mRuntimeReady = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
            public void run() {
                if (mLoadingImage != null &&  mLoadingImage.getVisibility() == View.VISIBLE) {
                    mLoadingImage.setVisibility(View.GONE);
                    mLoadingImage.setImageResource(0);
                    mLoadingImage.setImageDrawable(null);
                    if (mLoadingImage.getParent() != null) {
                        ((ViewGroup) mLoadingImage.getParent()).removeView(mLoadingImage);
                    }
                    Log.d(TAG, "mLoadingImage is gone.");
                }
                if(mLoadingText != null ) {
                    mLoadingText.setVisibility(View.GONE);
                    if (mLoadingText.getParent() != null) {
                        ((ViewGroup) mLoadingText.getParent()).removeView(mLoadingText);
                    }
                }
            }
        }, 500);


// Begin HTC_GAME_ENGINE
        if (nativeGetRecordFlag()) {
            getVrRecordAgent().prepare(mContext);
            getVrRecordAgent().start(0);
        }
// End HTC_GAME_ENGINE
    }


    // ****************************************

    /* if return null, no external display is available */
    private Display findLinkDisplay() {
        // Keeps the last presentation-category display whose name contains "Overlay" or "HDMI".
        // With two matching displays, the second is returned.
        DisplayManager displayMgr = (DisplayManager)mContext.getSystemService(Context.DISPLAY_SERVICE);
        Display linkDisplay = null;

        // Check presentation display 1st
        Display[] displays = displayMgr.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if(displays.length > 0) {
            for (Display display : displays) {
                if (display.getName().contains("Overlay")
                    || display.getName().contains("HDMI")) {
                    linkDisplay = display;
                }
            }
        }

        if (linkDisplay == null) {
            Log.d(TAG, "Can't find any presentation display.");
        }

        return linkDisplay;
    }

    public Display getLinkDisplay() {
        return mLinkDisplay;
    }

    /**
     * Needs both a link display and a present view. The Presentation is rebuilt only when missing
     * or bound to a different Display object; otherwise the existing one is shown again.
     */
    private void handleLinkConnect() {
        mLinkDisplay = findLinkDisplay();
        if ((mLinkDisplay == null) || (mPresentView == null)) {
            Log.e(TAG, "[handleLinkConnect] Link Display or PresentationView not exist!");
// Begin HTC_GAME_ENGINE
            Toast.makeText(mContext, "[Error] External display is not exist.", Toast.LENGTH_LONG).show();
// End HTC_GAME_ENGINE
            return;
        }

        if (mPresentation == null || mPresentation.getDisplay() != mLinkDisplay) {
            if (mPresentView.getParent() != null) {
                ((ViewGroup) mPresentView.getParent()).removeView(mPresentView);
            }

            if (mPresentation != null) {
                mPresentation.dismiss();
            }
            mPresentation = null;

            // Initialize a new Presentation for the Display
            mPresentation = new VRPresentation(mContext, mLinkDisplay, mPresentView);
            // Each cancel reposts a show after 200 ms and uses one retry. With the count at 5, a
            // sixth cancel gives the error toast instead.
            mPresentation.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (showPresentRetryCount > 0) {
                        Log.v(TAG, "VRPresentation was be canceled, retry again!" + showPresentRetryCount);
                        commandHandler.removeCallbacks(mDelayedHandleLinkConnect);
                        commandHandler.postDelayed(mDelayedHandleLinkConnect, 200);
                        showPresentRetryCount--;
                        mPresentation = null;
                    } else {
                        Log.e(TAG, "VRPresentation: display metrics error, please un-plugin/plugin HMD again");
                        Toast.makeText(mContext, "Display metrics error, please unplug/plug HMD again.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        // show() throws InvalidDisplayException if the display was removed; the presentation is
        // dropped so the next call rebuilds it.
        try {
            mPresentation.show();
// Begin HTC_GAME_ENGINE
        } catch(WindowManager.InvalidDisplayException ex) {
            /** try to show presentation on the secondary display, but it was removed while we were trying to show it. */
            Log.e(TAG, "Couldn't show presentation!  Display was removed in the meantime :" + ex);
            mPresentation = null;
        }
// End HTC_GAME_ENGINE
    }




    protected static final int COMMAND_USER = 0x8000;
    static final int COMMAND_UNUSED = 2;

    /**
     * Takes an Integer param: non-zero adds FLAG_KEEP_SCREEN_ON, and zero or any non-Integer
     * clears it.
     */
    static final int COMMAND_SET_KEEP_SCREEN_ON = 5;

    /**
     * Set by onPause and cleared by onResume and initialize; while set, focus-driven resume is
     * ignored and startVrRuntime is deferred.
     */
    public static boolean mIsInPause;

    public boolean isPresentationModeEnable() {
        return mPresenationMode;
    }
    /**
     * Static so the static handleResume can remove it; it is posted only on the first onPause
     * after onCreate.
     */
    private static Runnable mDelayedOnPause = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "really run RenderBase.handlePause() only in onPause()");
            handlePause();
        }
    };

    /**
     * Types 0 and NDK get a synthetic back press sent to native code. The other two only pause ATW
     * when nativeIsATWActive() returns 1. Then the presentation is dismissed and finish is posted
     * to the main looper.
     */
    public void closeVrActivity() {

        Log.d(TAG, "Force close VR activity");

//Begin HTC_GAME_ENGINE
        if ((mCustomContextSurfaceType == RenderBase.NO_CUSTOM_CONTEXTSURFACE_TYPE) ||
            (mCustomContextSurfaceType == RenderBase.NDK_CUSTOM_CONTEXTSURFACE_TYPE)) {

            // send back to activity
            onNativeKeyDown(KeyEvent.KEYCODE_BACK);
            onNativeKeyUp(KeyEvent.KEYCODE_BACK);
            nativeOnBackKey();

            // Marks the state as paused so a following handlePause does not send the native pause
            // pair.
            mIsPaused = true;

        } else if ((mCustomContextSurfaceType == RenderBase.UNITY_CUSTOM_CONTEXTSURFACE_TYPE) ||
                 (mCustomContextSurfaceType == RenderBase.UNREAL_CUSTOM_CONTEXTSURFACE_TYPE)){

            Log.d(TAG, "mCustomContextSurfaceType is UNITY_CUSTOM_CONTEXTSURFACE_TYPE or UNREAL_CUSTOM_CONTEXTSURFACE_TYPE");
 
            if (nativeIsATWActive() == 1) {
                Log.d(TAG, "begin call RenderBase.nativeATWPause()");
                nativeATWPause(); // Notify ATW that the activity is being paused
                Log.d(TAG, "  end call RenderBase.nativeATWPause()");
            }

        }
//End HTC_GAME_ENGINE
        if (null != mPresentation) {
            mPresentation.dismiss();
            mPresentation = null;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable(){
            public void run() {
                mActivity.finish();
            }
        });
    }

    public void setPresentView(View view) {
        mPresentView = view;
    }


    // ============================

    protected static class VRCommandHandler extends Handler {

        /**
         * Dispatches on msg.arg1, where sendCommand stores the command; unknown commands and a
         * null context are ignored.
         */
        public void handleMessage(Message msg) {
            Context context = RenderBase.getContext();

            if (context == null) {
                Log.e(TAG, "error handling message, getContext() returned null");
                return;
            }
            switch (msg.arg1) {
                case COMMAND_SET_KEEP_SCREEN_ON:
                {
                    Window window = ((Activity) context).getWindow();
                    if (window != null) {
                        if ((msg.obj instanceof Integer) && (((Integer) msg.obj).intValue() != 0)) {
                            Log.i(TAG, "add WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON flag!");
                            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            Log.i(TAG, "clear WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON flag!");
                            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    }
    
    // Handler for the messages
    Handler commandHandler = new VRCommandHandler();
    // Send a message from the Main Thread
    boolean sendCommand(int command, Object data) {
        // arg1 carries the command and obj the payload, matching what VRCommandHandler reads.
        Message msg = commandHandler.obtainMessage();
        msg.arg1 = command;
        msg.obj = data;
        return commandHandler.sendMessage(msg);
    }
// Begin HTC_GAME_ENGINE
    public Surface getSurfaceFromViewInternal() {

      // Returns null unless mPresentView is a ViewGroup; the surface comes from the first
      // SurfaceView findSurfaceView reaches inside it.
      if ((null != mPresentView) && (mPresentView instanceof ViewGroup)) {
          Log.d(TAG, "The present View is also an instance of ViewGroup.");
          SurfaceView sv = findSurfaceView((ViewGroup) mPresentView);
          return sv.getHolder().getSurface();
      } else
          return null;
    }
// End HTC_GAME_ENGINE
}
