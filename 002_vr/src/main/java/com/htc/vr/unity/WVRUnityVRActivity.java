/*
 * Hosts a UnityPlayer inside a VR activity and gates the player on the VR runtime: until
 * onVrEnvironmentVerifyCompleted sets mRuntimeStarted, the resume, pause, memory, configuration
 * and input callbacks do not reach the player, and an early focus change is only flagged so it can
 * be replayed on the player's first resume. At creation the player's SurfaceView is found and its
 * surface events are sent to Unity as state strings through UnitySendMessage. A display listener
 * and a mirror-screen setting callback together decide whether adding or removing a display
 * finishes the activity at once, postpones the finish until the setting arrives, or finishes and
 * restarts the activity in onPause. Three OEM config keys are cached in configStrMap, refreshed on
 * runtime start, on resume and in onConfigChanged, and a registered OEMConfigCallback is notified
 * when a value changes.
 */
package com.htc.vr.unity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.htc.vr.ime.client.IMEManager;
import com.htc.vr.permission.client.GrantedResult;
import com.htc.vr.permission.client.PermissionCallback;
import com.htc.vr.permission.client.PermissionManager;
import com.htc.vr.sdk.RenderBase;
import com.htc.vr.sdk.VRActivity;
import com.htc.vr.sdk.VRMiracastConnector;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class WVRUnityVRActivity extends VRActivity {
    protected UnityPlayer mUnityPlayer;

    private static final String TAG = "WVRUnityActivity";
    private static final Uri SYSTEM_LOG_URI = Uri.parse("content://vr_data/general/log");
    /**
     * Set by the constructor so that other code can reach the most recently constructed activity
     * through getInstance.
     */
    private static WVRUnityVRActivity mInstance = null;
    private static boolean mSurfaceChanged = false;

    private boolean mHasWindowFocus = false;
    /**
     * Set when window focus changes before the runtime starts; focusUnityPlayer then replays the
     * stored mHasWindowFocus once, on the player's first resume.
     */
    private boolean mNeedSetUnityWindowFocus = false;
    /**
     * Marks whether resumeUnityPlayer has run before; only its first run may replay a deferred
     * focus change.
     */
    private boolean mUnityPlayerEverResumed = false;
    /**
     * False until onVrEnvironmentVerifyCompleted; while false, the lifecycle, memory,
     * configuration, focus and input callbacks leave the player alone.
     */
    private boolean mRuntimeStarted = false;
    /**
     * True from the end of onResume until onPause; display events use it to choose between acting
     * now and leaving the finish to onPause.
     */
    private boolean mIsResumed = false;
    private PermissionManager mPM = null;
    private ResourceWrapper mRW = null;
    private IMEManager mIME = null;
    private ContentProvider mContentProvider = null;
    private DisplayManager mDisplayerManager = null;
    private DisplayManager.DisplayListener mDisplayerListener = null;
    private PermissionCallback mPermissionCallback = null;

    /**
     * Becomes true once the setting callback has stored mMirrorScreenSetting; until then, display
     * events only set mHasPostponeFinish.
     */
    private boolean mIsMiracastSettingReady = false;
    /**
     * Records a display event that arrived while paused and could not act yet; the setting
     * callback finishes the activity if workaround1 equals 1.
     */
    private boolean mHasPostponeFinish = false;
    /**
     * Records a display event that arrived while resumed; the next onPause consumes it and may
     * finish and restart the activity.
     */
    private boolean mPauseFinish = false;
    private VRMiracastConnector.MirrorScreenSetting mMirrorScreenSetting = null;
    /**
     * Stores the setting first, then acts on a postponed finish. Example: a display is removed
     * while paused before any setting arrives, which sets mHasPostponeFinish; a later setting with
     * workaround1 == 1 finishes here, while any other value leaves the flag set and does nothing
     * more.
     */
    public VRMiracastConnector.Callback mMiracastConnectorCallback = new VRMiracastConnector.Callback() {
        @Override
        public void onGetMirrorScreenSettingFinish(VRMiracastConnector.MirrorScreenSetting setting) {
            Log.i(TAG, "onGetMirrorScreenSettingFinish " + mHasPostponeFinish + " " + setting.workaround1);
            mIsMiracastSettingReady = true;
            mMirrorScreenSetting = setting;
            if (mHasPostponeFinish) {
                if (setting.workaround1 == 1) {
                    Log.i(TAG, "has postpone finish");
                    finishOnUiThread();
                }
            }
        }
    };

    static {
        // Loads the wvrunity native library once, when the class is initialized, before the
        // constructor runs.
        System.loadLibrary("wvrunity");
    }

    /**
     * Publishes this as mInstance and fetches the shared managers; they get a context and a
     * package name only later, in onCreate.
     */
    public WVRUnityVRActivity() {
        Log.d(TAG, "Construct ");
        // Set in the constructor so the setting is already in place when the base class's onCreate
        // runs.
        super.setCustomContextSurfaceType(RenderBase.UNITY_CUSTOM_CONTEXTSURFACE_TYPE);
        mInstance = this;
        mPM = PermissionManager.getInstance();
        mIME = IMEManager.getInstance();
        mRW = ResourceWrapper.getInstance();
        mContentProvider = ContentProvider.getInstance();
    }

    /**
     * Depth-first search in child order that returns the first SurfaceView found, or null if there
     * is none. It descends into each nested ViewGroup before it moves to the next sibling.
     * Example: children [G (a ViewGroup holding SurfaceView S1), SurfaceView S2] return S1.
     */
    private final SurfaceView findSurfaceView(ViewGroup vg) {
        View v;

        for (int i = 0; i < vg.getChildCount(); i++) {
            v = vg.getChildAt(i);
            if (v instanceof SurfaceView) return (SurfaceView) v;
            if (v instanceof ViewGroup) {
                SurfaceView sv = findSurfaceView((ViewGroup) v);
                if (sv != null) return sv;
            }
        }
        return null;
    }

    /**
     * Delivers the stored focus state to the player. A change that was deferred before runtime
     * start is replayed only once, and only when the window has focus; otherwise the current
     * state, true or false, is passed straight through.
     */
    private void focusUnityPlayer() {
        if (this.mNeedSetUnityWindowFocus) {
            this.mNeedSetUnityWindowFocus = false;
            Log.d(TAG, "Do skipped onWindowFocusChanged()");
            if (this.mHasWindowFocus) {
                Log.d(TAG, "Call UnityPlayer windowFocusChanged 1 +++");
                this.mUnityPlayer.windowFocusChanged(true);
                Log.d(TAG, "Call UnityPlayer windowFocusChanged ---");
            } else {
                Log.d(TAG, "No focus.  Skipped.");
            }
        } else {
            Log.d(TAG, "Call UnityPlayer windowFocusChanged " + (this.mHasWindowFocus ? "1" : "0") + " +++");
            this.mUnityPlayer.windowFocusChanged(this.mHasWindowFocus);
            Log.d(TAG, "Call UnityPlayer windowFocusChanged ---");
        }
        // Gaining focus while the activity is not resumed queues a pause, so that focus alone does
        // not leave the player running.
        if (mIsResumed == false) {
            if (this.mHasWindowFocus == true) pauseUnityPlayer();
        }
    }

    /**
     * Runs the resume through runOnUiThread. On the first run only, a deferred focus change is
     * replayed before resume(), so the player starts with the focus state that was recorded while
     * the runtime was starting.
     */
    private void resumeUnityPlayer() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "Call UnityPlayer Resume +++");
                if (mUnityPlayerEverResumed) {
                    Log.d(TAG, "UnityPlayer first resume = false");
                } else {
                    Log.d(TAG, "UnityPlayer first resume = true");
                    if (WVRUnityVRActivity.this.mNeedSetUnityWindowFocus) focusUnityPlayer();
                }
                WVRUnityVRActivity.this.mUnityPlayer.resume();
                WVRUnityVRActivity.this.mUnityPlayerEverResumed = true;
                Log.d(TAG, "Call UnityPlayer Resume ---");
            }
        });
    }

    /**
     * Uses runOnUiThread like resumeUnityPlayer, so the player's pause and resume calls both run
     * on the UI thread.
     */
    private void pauseUnityPlayer() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "Call UnityPlayer Pause +++");
                WVRUnityVRActivity.this.mUnityPlayer.pause();
                Log.d(TAG, "Call UnityPlayer Pause ---");
            }
        });
    }

    /**
     * Registers with a null handler, so callbacks come on the calling thread's looper. Adding and
     * removing a display follow one rule: while paused, finish now if the setting is ready with
     * workaround1 equal to 1, and otherwise mark the finish as postponed; while resumed, leave it
     * to onPause through mPauseFinish. Display changes are only logged.
     */
    private void registerDisplayListener() {
        mDisplayerManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        if (mDisplayerManager == null) {
            return;
        }
        mDisplayerListener = new DisplayManager.DisplayListener() {
            @Override
            public final void onDisplayAdded(int displayId) {
                Log.i(TAG, "onDisplayAdded() " + displayId + " resume " + mIsResumed + " setting " + mIsMiracastSettingReady);
                if (mIsResumed == false) {
                    if (mIsMiracastSettingReady) {
                        if (mMirrorScreenSetting.workaround1 == 1) {
                            finishOnUiThread();
                        } else {
                            mHasPostponeFinish = true;
                        }
                    } else {
                        mHasPostponeFinish = true;
                    }
                } else {
                    mPauseFinish = true;
                }
            }

            @Override
            public final void onDisplayRemoved(int displayId) {
                Log.i(TAG, "onDisplayRemoved() " + displayId + " resume " + mIsResumed + " setting " + mIsMiracastSettingReady);
                if (mIsResumed == false) {
                    if (mIsMiracastSettingReady) {
                        if (mMirrorScreenSetting.workaround1 == 1) {
                            finishOnUiThread();
                        } else {
                            mHasPostponeFinish = true;
                        }
                    } else {
                        mHasPostponeFinish = true;
                    }
                } else {
                    mPauseFinish = true;
                }
            }

            @Override
            public final void onDisplayChanged(int displayId) {
                Log.i(TAG, "onDisplayChanged() " + displayId + " resume " + mIsResumed);
            }
        };

        mDisplayerManager.registerDisplayListener(mDisplayerListener, null);
    }

    /**
     * Returns quietly if registration never happened; both onDestroy and the finishing branch of
     * onPause call this.
     */
    private void unregisterDisplayListener() {
        if (mDisplayerManager == null || mDisplayerListener == null) {
            return;
        }
        mDisplayerManager.unregisterDisplayListener(mDisplayerListener);
    }

    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Requested before super.onCreate, because Android requires window features to be
        // requested before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.getWindow().setFormat(PixelFormat.RGBX_8888);
        mUnityPlayer = new UnityPlayer(this);
        // Both branches present the player and attach surface callbacks. Only this branch hooks
        // the Unity surface first, and only the other branch calls RenderBase.nativeResyncWindow
        // on surfaceChanged.
        if (IsSVRPlatform()) {
            setPresentView(mUnityPlayer);
            // The player's view tree must contain a SurfaceView at this point, since sv is used
            // without a null check.
            SurfaceView sv = findSurfaceView(mUnityPlayer);
            hookUnitySurface(sv);
            Log.i(TAG, sv.toString());
            sv.getHolder().addCallback(new SurfaceHolder.Callback() {

                @Override
                public final void surfaceCreated(SurfaceHolder holder) {
                    String state = "CREATED";
                    Log.i(TAG, "surfaceCreated " + holder.getSurfaceFrame().flattenToString());
                    UnityPlayer.UnitySendMessage("[WaveVR]", "signalSurfaceState", state);
                }

                @Override
                public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    String state = "CHANGED";
                    // Only a landscape surface counts as right. Example: 2880x1600 sends
                    // CHANGED_RIGHT, while 1600x2880 or a square 1600x1600 sends CHANGED_WRONG.
                    if (width > height) {
                        state = "CHANGED_RIGHT";
                        mSurfaceChanged = true;
                    } else {
                        state = "CHANGED_WRONG";
                    }
                    Log.i(TAG, "surfaceChanged " + holder.getSurfaceFrame().flattenToString() + " state:" + state);
                    UnityPlayer.UnitySendMessage("[WaveVR]", "signalSurfaceState", state);
                }

                @Override
                public final void surfaceDestroyed(SurfaceHolder holder) {
                    String state = "DESTROYED";
                    Log.i(TAG, "surfaceDestroyed " + holder.getSurfaceFrame().flattenToString());
                    UnityPlayer.UnitySendMessage("[WaveVR]", "signalSurfaceState", state);
                    // Losing the surface also pauses the player, apart from any onPause.
                    WVRUnityVRActivity.this.pauseUnityPlayer();
                }
            });
        } else {
            setPresentView(mUnityPlayer);
            SurfaceView sv = findSurfaceView(mUnityPlayer);
            Log.i("WVRUnityVRActivity", sv.toString());
            sv.getHolder().addCallback(new SurfaceHolder.Callback() {

                @Override
                public final void surfaceCreated(SurfaceHolder holder) {
                    String state = "CREATED";
                    Log.i("WVRUnityVRActivity", "surfaceCreated " + holder.getSurfaceFrame().flattenToString());
                    UnityPlayer.UnitySendMessage("[WaveVR]", "signalSurfaceState", state);
                }

                @Override
                public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    String state = "CHANGED";
                    if (width > height) {
                        state = "CHANGED_RIGHT";
                        mSurfaceChanged = true;
                    } else {
                        state = "CHANGED_WRONG";
                    }
                    Log.i(TAG, "surfaceChanged " + holder.getSurfaceFrame().flattenToString() + " state:" + state);
                    // Resyncs the native window before Unity is told about the change.
                    RenderBase.nativeResyncWindow();
                    UnityPlayer.UnitySendMessage("[WaveVR]", "signalSurfaceState", state);
                }

                @Override
                public final void surfaceDestroyed(SurfaceHolder holder) {
                    String state = "DESTROYED";
                    Log.i("WVRUnityVRActivity", "surfaceDestroyed " + holder.getSurfaceFrame().flattenToString());
                    UnityPlayer.UnitySendMessage("[WaveVR]", "signalSurfaceState", state);
                    WVRUnityVRActivity.this.pauseUnityPlayer();
                }
            });
        }
        mUnityPlayer.requestFocus();
        
        // Both mirror-screen listeners are registered here. Display events that arrive before the
        // setting is ready only postpone the finish.
        registerMirrorScreenSettingCallback(mMiracastConnectorCallback);
        registerDisplayListener();
        mPM.setActivity(this);
        mPM.setPackageName(this.getApplicationContext().getPackageName());
        mRW.setContext(this);
        mRW.setPackageName(this.getApplicationContext().getPackageName());
        mIME.setContext(this);
        mIME.onCreate();
        mContentProvider.setContext(this);
    }

    /**
     * Marks the runtime as started, which opens every gated callback. If onResume already ran, its
     * player resume was skipped, so the player is resumed here instead; the OEM cache is then
     * filled from getConfigData.
     */
    public void onVrEnvironmentVerifyCompleted(boolean isOverlay) {
        super.onVrEnvironmentVerifyCompleted(isOverlay);
        this.mRuntimeStarted = true;
        Log.d(TAG, "Start VR Runtime");
        if (this.mIsResumed == true) {
            resumeUnityPlayer();
        }
        updateOEMConfig();
    }

    /**
     * OEMConfig
     */
    private boolean configChanged = false;

    /**
     * Set through setOEMChangedCB. It carries no values; current values are read through
     * getJsonRawData.
     */
    public interface OEMConfigCallback {
        public void onConfigChanged();
    }
    private OEMConfigCallback mCB = null;

    /**
     * Compares each of the three keys in the incoming bundle with the cache. A missing key is
     * skipped, a new key is added, and a different value replaces the cached one. Example: a cache
     * of {battery_indicator=a} and a bundle of {battery_indicator=b, controller_property=c} update
     * one entry and add another, then notify once; an identical bundle notifies nothing.
     */
    @Override
    public void onConfigChanged(Bundle config) {
        super.onConfigChanged(config);
        Log.d(TAG, "onConfigChanged");
        String value = "";
        configChanged = false;
        for (int i = 0; i < KeyArray.length; i++) {
            String key = KeyArray[i];
            value = config.getString(key);
            if (value != null) {
                if (configStrMap.containsKey(key)) {
                    String mapValue = configStrMap.get(key);
                    if (!value.equals(mapValue)) {
                        Log.i(TAG, "OEMConfig key " + key + " is updated to " + value);
                        configStrMap.remove(key);
                        configStrMap.put(key, value);
                        configChanged = true;
                    }
                } else {
                    Log.i(TAG, "OEMConfig key " + key + " with value " + value + " added");
                    configStrMap.put(key, value);
                    configChanged = true;
                }
            }
        }
        if (configChanged) {
            onOEMConfigChanged();
        }
    }

    /**
     * Notifies the registered callback once per call; with none registered, the change is only
     * logged and configChanged stays as it is.
     */
    private void onOEMConfigChanged() {
        if (mCB != null) {
            Log.i(TAG, "onOEMConfigChanged, notify unity.");
            mCB.onConfigChanged();
        } else {
            Log.i(TAG, "onOEMConfigChanged, but unity callback is not found.");
        }
    }

    /**
     * Cache of OEM config strings keyed by the KeyArray names, filled by updateOEMConfig and
     * onConfigChanged and read by getJsonRawData.
     */
    HashMap<String, String> configStrMap = new HashMap<String, String>();
    private String[] KeyArray = new String[] {"controller_property", "battery_indicator", "controller_singleBeam"};

    /**
     * Same comparison as onConfigChanged, but each value comes from getConfigData. It only sets
     * configChanged and never notifies; onResume does the notifying. A null value leaves the
     * cached entry untouched.
     */
    private void updateOEMConfig() {
        String value = "";
        for (int i = 0; i < KeyArray.length; i++) {
            String key = KeyArray[i];
            value = getConfigData(key);
            Log.d(TAG, key + " = " + value);
            if (value != null) {
                if (configStrMap.containsKey(key)) {
                    String mapValue = configStrMap.get(key);
                    if (!value.equals(mapValue)) {
                        Log.i(TAG, "OEMConfig key " + key + " is updated to " + value);
                        configStrMap.remove(key);
                        configStrMap.put(key, value);
                        configChanged = true;
                    }
                } else {
                    Log.i(TAG, "OEMConfig key " + key + " with value " + value + " added");
                    configStrMap.put(key, value);
                    configChanged = true;
                }
            }
        }
    }

    /**
     * Stores the new intent so that a later getIntent, such as the restart in onPause, sees it.
     */
    protected void onNewIntent(Intent intent)
    {
        setIntent(intent);
    }

    /**
     * Quits the player only if the runtime started, matching the gate on every other player call.
     * The listener, the IME manager and the permission manager are released either way.
     */
    protected void onDestroy() {
        Log.d(TAG, "onDestory");
        unregisterDisplayListener();
        if (this.mRuntimeStarted) {
            this.mUnityPlayer.quit();
        } else {
            Log.d(TAG, "Skip onDestroy()");
        }
        mIME.onDestroy();
        mPM.release();
        super.onDestroy();
    }

    /**
     * Clears mIsResumed first, so display events from this point take the paused path. A display
     * event recorded while resumed is handled after the player pause has been queued.
     */
    protected void onPause() {
        Log.d(TAG, "onPause");
        mIsResumed = false;
        mPM.onPauseAndReturnFail();
        mIME.onPauseAndReturnFail();

        super.onPause();
        if (this.mRuntimeStarted) {
            pauseUnityPlayer();
            if (mPauseFinish) {
                mPauseFinish = false;
                // Restarts only when the setting is ready with workaround1 equal to 1 and the
                // activity is not already finishing; the restart reuses the current intent.
                if (!isFinishing()) {
                    if (mIsMiracastSettingReady) {
                        if (mMirrorScreenSetting.workaround1 == 1) {
                            Log.i(TAG, "has virtual display event and finish this");
                            finish();
                            startActivity(getIntent());
                        }
                    } else {
                        Log.w(TAG, "has virtual display event but setting not ready");
                    }
                }
            }

            // The finish() above makes isFinishing true, so a restart also ends here: the runtime
            // is told to stop, the player quits and the process is killed.
            if (isFinishing()) {
                Log.d(TAG, "stop VRCORE");
                super.informStop();
                unregisterDisplayListener();
                this.mUnityPlayer.quit();
                Process.killProcess(Process.myPid());
            }
        } else {
            Log.d(TAG, "Skip onPause()");
        }
        super.onPostPause();
    }

    /**
     * Package-private hook that only logs.
     */
    void onUnityStarted() {
        Log.d(TAG, "Unity script is started");
    }

    /**
     * The base and the managers resume first. With the runtime started, the cache is refreshed
     * before the player resumes, and a notification follows if configChanged is set, which also
     * covers a change recorded in onVrEnvironmentVerifyCompleted. mIsResumed is set last.
     */
    protected void onResume() {
        super.onResume();
        mPM.onResume();
        mIME.onResume();

        if (this.mRuntimeStarted) {
            Log.d(TAG, "onResume() - update OEMConfig");
            updateOEMConfig();
            resumeUnityPlayer();
            if (configChanged) {
                onOEMConfigChanged();
            }
        } else {
            Log.d(TAG, "Skip onResume()");
        }
        mIsResumed = true;
    }

    public void onLowMemory() {
        super.onLowMemory();
        if (this.mRuntimeStarted) {
            this.mUnityPlayer.lowMemory();
        } else {
            Log.d(TAG, "Skip onLowMemory()");
        }
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_RUNNING_CRITICAL is forwarded to Unity. Other trim levels are ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            if (this.mRuntimeStarted) {
                this.mUnityPlayer.lowMemory();
            } else {
                Log.d(TAG, "Skip onTrimMemory()");
            }
        }
    }

    /**
     * A configuration change that arrives before runtime start is dropped, not queued for the
     * player.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "newConfig:" + newConfig);
        super.onConfigurationChanged(newConfig);
        if (this.mRuntimeStarted) {
            this.mUnityPlayer.configurationChanged(newConfig);
        } else {
            Log.d(TAG, "Skip onConfigurationChanged()");
        }
    }

    /**
     * Always records focus, so focusUnityPlayer later uses the latest value; before runtime start
     * it only flags the change for replay.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged");
        super.onWindowFocusChanged(hasFocus);
        this.mHasWindowFocus = hasFocus;
        if (this.mRuntimeStarted) {
            focusUnityPlayer();
        } else {
            this.mNeedSetUnityWindowFocus = true;
            Log.d(TAG, "Skip onWindowFocusChanged()");
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE events are injected here. All other key events go to super, which
        // routes them to onKeyDown and onKeyUp where they are injected.
        if ((event.getAction() == KeyEvent.ACTION_MULTIPLE) && (this.mRuntimeStarted)) {
            return this.mUnityPlayer.injectEvent(event);
        }
        Log.d(TAG, "Skip dispatchKeyEvent()");
        return super.dispatchKeyEvent(event);
    }

    /**
     * The event is injected and still passed to super, whose result is returned; the injection
     * result is ignored. onKeyDown and onTouchEvent work the same way.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.mRuntimeStarted) {
            this.mUnityPlayer.injectEvent(event);
        }
        Log.d(TAG, "Skip onKeyUp()");
        return super.onKeyUp(keyCode, event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.mRuntimeStarted) {
            this.mUnityPlayer.injectEvent(event);
        }
        Log.d(TAG, "Skip onKeyDown()");
        return super.onKeyDown(keyCode, event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (this.mRuntimeStarted) {
            this.mUnityPlayer.injectEvent(event);
        }
        Log.d(TAG, "Skip onTouchEvent()");
        return super.onTouchEvent(event);
    }

    /**
     * Unlike the key and touch handlers, this returns the player's result. Before runtime start it
     * reports the event as handled without calling super.
     */
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (this.mRuntimeStarted) {
            return this.mUnityPlayer.injectEvent(event);
        }
        Log.d(TAG, "Skip onGenericMotionEvent()");
        return true;
    }

    /**
     * Queries the URI for rows whose name column equals name and returns the value column of the
     * last row. It returns the string false when the query yields no cursor, 0 when no row
     * matches, and null when the last row's value is null. The finally block closes the cursor
     * even if reading throws.
     */
    private String getString(ContentResolver resolver, Uri uri, String name) {
        final String[] projections = {"name", "value"};
        final String selectionClause = new String("name = ?");
        final String[] selectionArgs = {name};
        final Cursor cursor = resolver.query(uri, projections, selectionClause, selectionArgs, null);
        if (cursor == null) {
            return "false";
        }
        String stringResult = "0";
        try {
            while (cursor.moveToNext()) {
                stringResult = cursor.getString(cursor.getColumnIndex("value"));
                if (stringResult != null) {
                    Log.d(TAG, "(name , value) = (" + name + " , " + stringResult + ")");
                } else {
                    Log.e(TAG, "null value at name : " + name);
                }
            }
        } finally {
            cursor.close();
        }
        return stringResult;
    }

    /**
     * Returns the instance last set by the constructor, or null before any construction.
     */
    public static WVRUnityVRActivity getInstance() {
        Log.d(TAG, "getInstance");
        return mInstance;
    }

    /**
     * Converts platform grant codes to booleans in the order of permissions and hands them to the
     * registered callback; with no callback, the result is dropped. grantResults is read at every
     * index of permissions, so it must be at least as long. Example: [CAMERA, RECORD_AUDIO] with
     * [GRANTED, DENIED] gives [true, false].
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionResult");
        if (mPermissionCallback != null) {
           boolean[] mResultArray = new boolean[permissions.length];
           for (int i = 0; i < permissions.length; i++) {
               mResultArray[i] = false;
               mResultArray[i] = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
           }
           mPermissionCallback.onRequestCompletedwithObject(new GrantedResult(permissions, mResultArray));
        }
    }

    /**
     * Replaces any earlier callback; only the latest one receives onRequestPermissionsResult.
     */
    public void setRequestPermissionCallback(PermissionCallback cb) {
        Log.d(TAG, "setRequestPermissionCallback");
        mPermissionCallback = cb;
    }

    /**
     * Replaces any earlier listener; with null, config changes are only logged.
     */
    public void setOEMChangedCB(OEMConfigCallback cb) {
        Log.i(TAG, "setOEMChangedCB.");
        mCB = cb;
    }

    /**
     * Returns the cached value if configStrMap holds the key. Otherwise it asks getConfigData and
     * does not cache the answer. A key found nowhere yields an empty string rather than null.
     */
    public String getJsonRawData(String key) {
        String ret = "";
        if (configStrMap.containsKey(key)) {
            ret = configStrMap.get(key);
        } else {
            ret = getConfigData(key);
            Log.d(TAG, "Get " +  key + " from native");
            if (ret == null) {
                Log.i(TAG, "OEMConfig key " + key + " not found");
                return "";
            }
        }
        return ret;
    }
}
