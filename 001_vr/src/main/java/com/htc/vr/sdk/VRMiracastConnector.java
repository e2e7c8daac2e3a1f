/*
 * Mirrors the VR screen to an external presentation display, but only while the activity is in the
 * foreground and the client has signalled ready. Each resume, client-ready signal or newly added
 * presentation display posts a query to a private handler thread. The query reads a JSON config
 * value into a MirrorScreenSetting, then hops back to the UI thread. There it notifies the
 * registered callback and either starts the mirror through VRShowOnExternalDisplay or dismisses
 * the blank screen. Pause clears the ready flag and stops the mirror, so both a resume and a fresh
 * client-ready are needed before mirroring starts again.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Display;

import org.json.JSONObject;

public class VRMiracastConnector extends VRBaseServiceConnector{
    private final static String TAG = VRMiracastConnector.class.getSimpleName();
    private VRShowOnExternalDisplay  mVRShowOnExternalDisplay = null;
    private DisplayManager  mDisplayerManager = null;
    private DisplayManager.DisplayListener mDisplayerListener = null;
    /**
     * Written only on the UI thread and cleared on pause; together with isForeground it gates
     * checkSettingAsync.
     */
    private boolean isClientReady = false;
    private boolean isForeground = false;
    private MirrorScreenSetting mSettings = null;
    /**
     * Read from manifest meta-data and true when absent; when false, neither the blank screen nor
     * the mirror is shown.
     */
    private boolean mIsProjectVrScreen = true;
    /**
     * Looper for config queries; it is created in onCreate, which must run before anything calls
     * checkSettingAsync.
     */
    private Handler mHandler = null;

    private static final boolean DEBUG = false;

    private Callback mCallback = null;
    public interface Callback {
        void onGetMirrorScreenSettingFinish(MirrorScreenSetting settings);
    }

    /**
     * A type of -1 means no mirror, and the UI step skips mirroring for it; in this code
     * workaround1 is only passed on to the callback.
     */
    public class MirrorScreenSetting {
        public MirrorScreenSetting(Boolean enable, int type, int workaround1) {
            this.enable = enable;
            this.type = type;
            this.workaround1 = workaround1;
        }
        public Boolean enable;
        public int     type;
        public int     workaround1; 
    };

    public VRMiracastConnector(VRActivityDecorator decorator) {
        this.mDecorator = decorator;
    }

    @Override
    public void onCreate(Activity owner, Bundle savedInstanceState) {
        mOwner = owner;
        mVRShowOnExternalDisplay = new VRShowOnExternalDisplay(mOwner);
        try {
            ApplicationInfo ai = mOwner.getPackageManager().getApplicationInfo(mOwner.getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data this bundle is null, so getBoolean throws and the catch below
            // keeps the default of true.
            Bundle bundle = ai.metaData; 
            mIsProjectVrScreen = bundle.getBoolean("projectVrScreen", true);
        } catch (Exception e) {
            Log.e(TAG, "Exception when read 'projectVrScreen' meta-data from AndroidManifest.xml");
        }
        Log.i(TAG, "projectVrScreen = "+mIsProjectVrScreen);
        if(mIsProjectVrScreen) {
            // The external display goes black at creation, before any setting is known.
            mVRShowOnExternalDisplay.showBlank(true);
        }
        // A dedicated thread keeps the config query off the UI thread; onDestroy quits its looper.
        HandlerThread thread = new HandlerThread(VRConfigServiceConnector.class.getSimpleName() + " Thread");
        thread.start();
        mHandler = new Handler(thread.getLooper()); 
    }

    @Override
    public void onVRActivityResume() {
        Log.d(TAG, "onVROverlayResume");
        isForeground = true;
        checkSettingAsync();
    }

    @Override
    public void onVRActivityPause() {
        Log.d(TAG, "onVROverlayPause");
        isForeground = false;
        // A resume alone will not restart mirroring; triggerClientReady must be called again
        // first.
        isClientReady = false;
        // isForeground is already false here, so this also unregisters the display listener.
        stopCastIfNeeded(true);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        mVRShowOnExternalDisplay.showBlank(false);
        if(mHandler!=null) {
            // quitSafely lets messages already due run before the thread stops.
            mHandler.getLooper().quitSafely();
        }
    }

    @Override
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        super.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
    }

    @Override
    public void triggerClientReady() {
        Log.d(TAG, "triggerClientReady");
        mOwner.runOnUiThread(new Runnable() {
            public void run() {
                // Set on the UI thread so it is read in step with isForeground inside
                // checkSettingAsync.
                isClientReady = true;
                checkSettingAsync();
            }
        });
    }

    private Runnable mCheckSettingAsync = new Runnable() {
        public void run() {
            // Runs on the handler thread; the UI runnable posted next reads the value written
            // here.
            mSettings = getMirrorScreenSetting();
            mOwner.runOnUiThread(new Runnable() {
                public void run() {
                    // The callback gets every result, even one that arrives after a pause.
                    if(mCallback!=null) {
                        Log.i(TAG, "Call callback");
                        mCallback.onGetMirrorScreenSettingFinish(mSettings);
                    }
                    // Paused since the query was posted: the next resume and client-ready check
                    // again.
                    if (!isForeground) {
                        return;
                    }
                    // Example: enable true with type 0 shows the blank, mirrors with type 0 and
                    // registers the listener; type -1 or enable false dismisses the blank instead.
                    if(mSettings.enable && mIsProjectVrScreen && mSettings.type != -1) {
                        mVRShowOnExternalDisplay.showBlank(true);
                        mVRShowOnExternalDisplay.show(true, mSettings.type);
                        registerDisplayEvent();
                    } else {
                        mVRShowOnExternalDisplay.showBlank(false);
                    }
                }
            });
        }
    };

    private void checkSettingAsync() {
        // Example: a resume before the client is ready posts nothing; the later triggerClientReady
        // posts the query.
        if(isClientReady && isForeground) {
            mHandler.post(mCheckSettingAsync);
        }
    }

    private void stopCastIfNeeded(boolean pause) {
        if(!isForeground) {
            unregisterDisplayListener();  //unregister event when the activity goes to background
        }
        // The mirror stops whether or not the activity is in the foreground.
        mVRShowOnExternalDisplay.show(false);
    }

    /**
     * Called after every successful query; the manager is fetched lazily and the listener is
     * created and registered only once.
     */
    private void registerDisplayEvent() {
        if(mDisplayerManager==null)
            mDisplayerManager = (DisplayManager)mOwner.getSystemService(Context.DISPLAY_SERVICE);
        if(mDisplayerManager==null) return;
        if(mDisplayerListener==null) {
            mDisplayerListener = new DisplayManager.DisplayListener() {
                // The last display this listener accepted as a mirror target.
                int presentDisplayId = Display.INVALID_DISPLAY;
                public final void onDisplayAdded(int displayId) {
                    Display display = mDisplayerManager.getDisplay(displayId);
                    if (display == null) return;
                    boolean isPresent = ((display.getFlags() & Display.FLAG_PRESENTATION) != 0);
                    // Uses the same name filter as VRShowOnExternalDisplay when it picks a
                    // display.
                    if(display.getName().contains("Overlay")) isPresent=false; //skip vr overlay
                    if(display.getName().contains("HDMI")) isPresent=false; //skip HDMI overlay
                    Log.i(TAG, "onDisplayAdded() "+displayId+" is presentation "+isPresent);
                    if(isPresent) {
                        presentDisplayId = displayId;
                        // Re-queries the setting, which only goes ahead if the client is ready and
                        // in the foreground.
                        checkSettingAsync();
                    }
                }
                public final void onDisplayRemoved(int displayId) {
                    Log.i(TAG, "onDisplayRemoved() "+displayId);
                    if(presentDisplayId==displayId) {
                        presentDisplayId = Display.INVALID_DISPLAY;
                        // While in the foreground the listener stays registered; only the mirror
                        // is stopped.
                        stopCastIfNeeded(false);
                    }
                    // The blank screen is dismissed on any display removal, not only on the
                    // tracked one.
                    mVRShowOnExternalDisplay.showBlank(false);
                }
                public final void onDisplayChanged(int displayId) {
                    Log.i(TAG, "onDisplayChanged() "+displayId);
                }
            };
            // A null handler delivers callbacks on the calling thread's looper, which is the UI
            // thread here.
            mDisplayerManager.registerDisplayListener(mDisplayerListener, null);
        }
    }

    private void unregisterDisplayListener() {
        if(mDisplayerManager==null || mDisplayerListener==null) return;
        mDisplayerManager.unregisterDisplayListener(mDisplayerListener);
        // Clearing both lets the next registerDisplayEvent fetch the manager and register again.
        mDisplayerManager = null;
        mDisplayerListener = null;
    }

    /**
     * Boolean.valueOf yields true only for "true" in any case; a missing key is logged and gives
     * false.
     */
    private boolean getBooleanSetting(JSONObject json, String name) {
        Boolean result = false;
        try {
            String value = json.getString(name);
            result = Boolean.valueOf(value);
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex);
        }
        return result;
    }
    /**
     * A missing key or non-integer text such as "1.5" makes valueOf or getString throw, so def is
     * returned.
     */
    private int getIntSetting(JSONObject json, String name, int def) {
        int result = def;
        try {
            String value = json.getString(name);
            result = Integer.valueOf(value);
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex);
        }
        return result;
    }
    private float getFloatSetting(JSONObject json, String name, float def) {
        float result = def;
        try {
            // getDouble accepts either a JSON number or a numeric string.
            double value = json.getDouble(name);
            result = (float) value;
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex);
        }
        return result;
    }

    public void registerCallback(Callback callback) {
        if(mCallback!=null) {
            Log.e(TAG, "Double register callback");
        }
        // A second registration replaces the first after the log line.
        mCallback = callback;
    }


    private MirrorScreenSetting getMirrorScreenSetting() {
        // These defaults (disabled, type -1, workaround1 1) come back when the config is absent or
        // not valid JSON.
        MirrorScreenSetting result = new MirrorScreenSetting(false, -1, 1);
        try {
            String jsonString = getConfigValue("mirror_screen_setting");
            if(jsonString==null || jsonString.isEmpty()) {
                Log.i(TAG, "Cannot find setting node");
                return result;
            }
            JSONObject jsonObj = new JSONObject(jsonString);
            result.enable = getBooleanSetting(jsonObj, "mirror_screen_enable");
            result.type = getIntSetting(jsonObj, "mirror_screen_type", -1);
            result.workaround1 = getIntSetting(jsonObj, "mirror_screen_workaround1", 1);
            float scale =  getFloatSetting(jsonObj, "mirror_screen_scale_max", 0);
            // The scale goes to the native side on every parsed config, as 0 when the key is
            // missing.
            VRPlatform.nativeScreenshotSetConfig(scale);
        }
        catch(Exception e) {
            Log.e(TAG, "Parsing setting exception = "+e);
        }
        return result;
    }
}
