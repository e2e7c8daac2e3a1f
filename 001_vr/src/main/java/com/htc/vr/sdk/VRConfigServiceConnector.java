/*
 * Binds the owning activity to an external config service and pushes JSON configuration into the
 * native VR runtime through VRPlatform native setters. Each setting is first read with the
 * inherited getConfigValue. For several settings, an empty or failed lookup falls back to the
 * bound IVRConfigService binder. Lifecycle callbacks set the order: onCreate binds and starts a
 * handler thread, setConfigPreRenderReady applies overlay, performance, quality, watchdog,
 * foveation and stencil settings, triggerClientReady applies pass-through, neck, beam and fade
 * settings and queues the virtual wall update, and onRenderReady applies boundary blur. These
 * paths share the binder and its connection flags, the activity's identity hash used as a context
 * id, and a pending flag for the virtual wall.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.htc.vr.BuildConfig;
import com.htc.vr.sdk.overlay.VRPassThroughParameter;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vive.wave.vr.oem.lib.IVRConfigService;

/**
 * Fields used here but not declared here, such as mDecorator, mOwner, mBundle and
 * mLoadingAnimation, come from VRBaseServiceConnector, as does the getConfigValue that every
 * config-value lookup goes through.
 */
public class VRConfigServiceConnector extends VRBaseServiceConnector {
    private static final String TAG = VRConfigServiceConnector.class.getSimpleName();
    /**
     * True only between onServiceConnected with a non-null binder and either onServiceDisconnected
     * or onDestroy. Every binder fallback checks it together with mService before touching the
     * service.
     */
    private boolean mServiceConnected = false;
    /**
     * Holds the result of bindService. It tells onDestroy whether unbindService is needed, even if
     * no connection was ever delivered.
     */
    private boolean mServiceBound = false;
    /**
     * Raw binder from onServiceConnected, wrapped with IVRConfigService.Stub.asInterface at each
     * use. It is null before the connection arrives and after disconnection.
     */
    private IBinder mService = null;
    /**
     * Last overlay attribute built by the config-value setOverlayAttribute(). It stays null until
     * that path parses overlay_property, and getOverlayAttribute returns it.
     */
    private OverlayAttribute mOverlayAttribute = null;
    /**
     * Identity hash of the owning activity, set in onCreate and passed to the native calls that
     * take a context id. onDestroy resets it to 0.
     */
    private int mContextId = 0;

    /**
     * Handler on the background thread created in onCreate, where virtual wall updates run.
     * triggerClientReady posts to it directly, so onCreate must run before triggerClientReady.
     */
    Handler mHandler = null;
    /**
     * Set by triggerClientReady and cleared only after a chaperone customization succeeds. A run
     * that fails before the binder is connected is therefore retried when onServiceConnected posts
     * the runnable again.
     */
    private boolean virtualWallNeedUpdate = false;

    /**
     * Overlay switches and block background color parsed from overlay_property. The enable fields
     * hold the JSON int, and the color channels hold 0..1 floats with no alpha.
     */
    public class OverlayAttribute {
        public int mEnableGaze;
        public int mEnableLoading;
        public int mEnableBlockBG;
        public float mBlockBGColorR;
        public float mBlockBGColorG;
        public float mBlockBGColorB;
    }

    /**
     * Beam widths, length and start/end RGBA colors as 0..1 floats, filled by setBeamAttribute and
     * passed whole to the native setter. Channels without a valid color string stay 0.
     */
    public class ControllerBeamAttribute {
        public float mStartWidth;
        public float mEndWidth;
        public float mLength;
        public float mStartColorR;
        public float mStartColorG;
        public float mStartColorB;
        public float mStartColorA;
        public float mEndColorR;
        public float mEndColorG;
        public float mEndColorB;
        public float mEndColorA;
    }

    /**
     * Pointer diameter, distance and RGBA color as 0..1 floats, filled by setPointAttribute. A
     * missing or malformed color leaves all four channels at 0.
     */
    public class ControllerPointAttribute {
        public float mPointDiameter;
        public float mPointDistance;
        public float mPointColorR;
        public float mPointColorG;
        public float mPointColorB;
        public float mPointColorA;
    }

    /**
     * Arm model data: four X/Y/Z triples, each taken from a three-element JSON array, plus four
     * scalars for pitch limits and raise values. setCtrllerArmModelAttribute fills it.
     */
    public class ControllerArmModelAttribute {
        public float mHeadToElbowOffsetX;
        public float mHeadToElbowOffsetY;
        public float mHeadToElbowOffsetZ;
        public float mElbowToWristOffsetX;
        public float mElbowToWristOffsetY;
        public float mElbowToWristOffsetZ;
        public float mWristToControllerOffsetX;
        public float mWristToControllerOffsetY;
        public float mWristToControllerOffsetZ;
        public float mElbowPitchAngleOffsetX;
        public float mElbowPitchAngleOffsetY;
        public float mElbowPitchAngleOffsetZ;
        public float mElbowPitchAngleMin;
        public float mElbowPitchAngleMax;
        public float mElbowYAxisRaiseHeight;
        public float mElbowZAxisRaiseDepth;
    }

    /**
     * Built from passthrough_overlay_property in setPassThroughParameter and kept after it is sent
     * to native code.
     */
    private VRPassThroughParameter mVRPassThroughParameter;

    /**
     * Stores the decorator. setOverlayAttributeFromServer and setPassThroughParameter both return
     * early when it is null.
     */
    public VRConfigServiceConnector(VRActivityDecorator decorator) {
        this.mDecorator = decorator;
    }

    /**
     * Records the owner and its context id and binds the config service unless a connection is
     * already live. It then starts the background thread whose handler runs virtual wall updates.
     * The bind intent carries the library version under the VERSION extra.
     */
    @Override
    public void onCreate(Activity activity, Bundle icicle) {
        Log.d(TAG, "VRConfigServiceConnector onCreate");
        this.mOwner = activity;
        mContextId = System.identityHashCode(this.mOwner);

        if (!mServiceConnected) {
            Intent intent =
                    new Intent().setClassName("vive.wave.vr.oem",
                            "vive.wave.vr.oem.data.config.VRConfigService");
            intent.putExtra("VERSION", BuildConfig.VERSION_NAME);
            // BIND_AUTO_CREATE starts the service if needed. The binder arrives later through
            // serviceConn, so mService is still null when onCreate returns.
            mServiceBound = this.mOwner.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "VRConfigServiceConnector bind oem-service : bindService");
        }

        // Thread for setting config.
        HandlerThread thread =
                new HandlerThread(VRConfigServiceConnector.class.getSimpleName() + " Thread");
        // The thread must be started before getLooper, because HandlerThread only has a looper
        // once it is running.
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    /**
     * Re-applies pre-render configuration on resume only when the base class holds a bundle.
     * Repeated runs do not reload the loading animation, because that fetch only happens while the
     * shared list is empty.
     */
    @Override
    public void onVRActivityResume() {
        Log.d(TAG, "onVRActivityResume mBundle = " + mBundle);
        if (mBundle != null) {
            setConfigPreRenderReady();
        }
    }

    @Override
    public void onVRActivityPause() {
        Log.d(TAG, "onVRActivityPause");
    }

    @Override
    public void onDestroy() {
        // Unbinds whenever the bind succeeded, connected or not; mServiceBound is cleared so a
        // second call does not unbind again.
        if (mServiceBound) {
            this.mOwner.unbindService(serviceConn);
            mServiceBound = false;
            mServiceConnected = false;
            Log.d(TAG, "unBind service.");
        }

        // quitSafely still runs messages that are already due before the looper stops, so a
        // virtual wall update queued just before this can still run.
        if (mHandler != null) {
            mHandler.getLooper().quitSafely();
        }

        mContextId = 0;
        Log.d(TAG, "onDestroy");
    }

    /**
     * These input, ray, interaction, gaze, overlay and trigger callbacks are left empty; this
     * connector reacts only to lifecycle and config events.
     */
    @Override
    public void onButtonEvent(int action, int button) {

    }

    @Override
    public void onButtonEvent(int action, int button, int controllerType) {

    }

    @Override
    public void onRayEvent(int id, float hitPosX, float hitPosY, int deviceIndex) {

    }

    @Override
    public void onInteractionModeChange(int mode) {

    }

    @Override
    public void onGazeTriggerChange(int mode) {

    }

    /**
     * Applies overlay settings from config values and reports whether both the controller and the
     * overlay attributes succeeded. The loading animation is fetched first, and only while the
     * list is empty. Its result is overwritten by the controller step, so it never decides the
     * return value. A false controller result returns before the overlay attribute is tried, and
     * setConfigPreRenderReady then falls back to the binder for both.
     */
    private boolean setOverlayAttributeFromServer() {
        boolean res = false;
        // Without a decorator nothing is attempted, and false sends the caller to the binder
        // fallback.
        if (mDecorator == null) {
            return res;
        }

        try {
            // This guard keeps repeated runs, such as one per resume, from appending the same
            // frames again.
            if (mLoadingAnimation.size() == 0) {
                Log.d(TAG, "setOverlayAttributeFromServer() get loading animation from server.");
                res = loadLoadingAnimationFromOem();

                Log.d(TAG, "setOverlayAttributeFromServer() mLoadingAnimation.length() = "
                        + mLoadingAnimation.size());
                Log.d(TAG,
                        "setOverlayAttributeFromServer() get loading animation from server "
                                + (res ? "done" : "not done"));
            }

            Log.d(TAG, "setOverlayAttributeFromServer() setOverlayControllerAttribute from server.");
            res = setOverlayControllerAttribute();
            Log.d(TAG,
                    "setOverlayAttributeFromServer() setOverlayControllerAttribute "
                            + (res ? "done" : "not done"));

            if (!res) {
                return res;
            }

            Log.d(TAG, "setOverlayAttributeFromServer() setOverlayAttribute from server.");
            res = setOverlayAttribute();
            Log.d(TAG,
                    "setOverlayAttributeFromServer() setOverlayAttribute "
                            + (res ? "done" : "not done"));

        } catch (Exception e) {
            Log.e(TAG, "setOverlayAttributeFromServer() Set overlay perproty error : " + e);
        }

        return res;
    }

    /**
     * Reads the Loading value as a JSON object whose Loading array holds Base64 image strings.
     * Each string is decoded to a bitmap and appended to the shared mLoadingAnimation list.
     * Returns true only if the list holds at least one entry afterwards. A malformed JSON string
     * returns false, but frames appended before the error stay in the list.
     */
    private boolean loadLoadingAnimationFromOem() {
        String value = getConfigValue("Loading");
        if (value == null || value.isEmpty()) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(value);
            // The array sits under a Loading key inside the Loading value, for example {"Loading":
            // ["<base64>", "<base64>"]} yields two frames.
            JSONArray jsonArray = jsonObject.getJSONArray("Loading");
            Log.d(TAG, "setOverlayAttributeFromServer() jsonArray.length() = " + jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                String strPng = jsonArray.getString(i);
                Bitmap image = StringToBitMap(strPng);
                mLoadingAnimation.add(image);
            }
        } catch (JSONException e) {
            Log.d(TAG, "setOverlayAttributeFromServer() e = " + e);
            return false;
        }

        if (mLoadingAnimation.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Binder fallback for the controller and overlay settings. It returns true whenever the
     * service is connected, because both calls catch their own failures. Unlike the config-value
     * path, it neither fills mOverlayAttribute nor loads the loading animation.
     */
    private boolean setOverlayAttributeFromOem() {
        boolean res = false;

        try {
            if (mServiceConnected && mService != null) {
                IVRConfigService config;
                config = IVRConfigService.Stub.asInterface(mService);

                Log.d(TAG, "setOverlayAttributeFromOem() setOverlayControllerAttribute from oem_service.");
                setOverlayControllerAttribute(config);
                Log.d(TAG, "setOverlayAttributeFromOem() done.");

                Log.d(TAG, "setOverlayAttributeFromOem() setOverlayAttribute from oem_service.");
                setOverlayAttribute(config);
                Log.d(TAG, "setOverlayAttributeFromOem() done.");

                res = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayAttributeFromOem() Exception: " + e);
        }

        return res;
    }

    /**
     * Runs on resume when a bundle exists and after environment verification, so it can run
     * several times, and each run pushes the settings again. Order matters only for the overlay:
     * the binder path runs solely when the config-value path reports failure. The remaining
     * setters are independent and each catches its own errors, so one bad setting does not stop
     * the next.
     */
    private void setConfigPreRenderReady() {
        Log.i(TAG, "[CheckPoint_C_0] setConfigPreRenderReady(): start");
        boolean isSetSuccess = setOverlayAttributeFromServer();
        if (!isSetSuccess) {
            Log.d(TAG, "setConfigPreRenderReady() get attribute from server failed!");
            setOverlayAttributeFromOem();
        }
        setPerformanceAttribute();
        this.setAdaptiveQuailtyAttribute();
        this.setWatchDogConfig();
        this.setFoveationConfig();
        this.setStencilMeshConfig();
        Log.i(TAG, "[CheckPoint_C_1] setConfigPreRenderReady(): end");
    }

    @Override
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        // The base class handles verification first; configuration is applied after it.
        super.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        setConfigPreRenderReady();
    }

    /**
     * Applies client-stage settings, marks the virtual wall as pending and queues its update on
     * the background thread, then reads two fade-out durations. It depends on onCreate having
     * created mHandler.
     */
    @Override
    public void triggerClientReady() {
        Log.d(TAG, "triggerClientReady");
        setPassThroughParameter();
        setSetNeckModelOffset();
        setBeamPolicy();
        virtualWallNeedUpdate = true;
        mHandler.post(mUpdateVirtualWall);

        int duration;
        try {
            // A missing or non-numeric value throws in Integer.valueOf and is only logged. Only
            // durations above 1 are sent: "300" gives setFadeOutDuration(1, 300), while "1" is
            // ignored. The first argument selects which duration is set: 1 here, and 2 for
            // fadeout_duration_OEM below.
            duration = Integer.valueOf(super.getConfigValue("fadeout_duration"));
            if (duration > 1)
                VRPlatform.setFadeOutDuration(1, duration);
        } catch (Exception e) {
            Log.d(TAG, "[FadeOut] can't get duration value from OEM service");
        }

        try {
            duration = Integer.valueOf(super.getConfigValue("fadeout_duration_OEM"));
            if (duration > 1)
                VRPlatform.setFadeOutDuration(2, duration);
        } catch (Exception e) {
            Log.d(TAG, "[FadeOut] can't get duration(OEM) value from OEM service");
        }
    }

    /**
     * Runs on the background handler thread. It customizes the chaperone with two Base64 images
     * and three floats, first from config values and otherwise from the binder, then sets the
     * screen recording indicator. triggerClientReady and onServiceConnected both post it. Because
     * of the pending flag, a post from a connection does nothing unless an earlier update is still
     * outstanding.
     */
    private Runnable mUpdateVirtualWall = new Runnable() {
        @Override
        public void run() {
            // Returning here also skips the recording indicator, so the indicator is only set on
            // runs that handle a pending wall update.
            if (!virtualWallNeedUpdate) {
                Log.d(TAG, "Don't need to set virtual wall property.");
                return;
            }

            boolean isVirtualWallPropertySet = false;
            try {
                // A null or non-numeric scale value throws in Float.valueOf and leaves the flag
                // false, which enables the binder attempt below. An image that fails to decode
                // yields a null bitmap rather than an exception.
                Bitmap tM = StringToBitMap(getConfigValue("virtualWallTileImage"));
                Bitmap cM = StringToBitMap(getConfigValue("virtualWallCameraImage"));
                float tS = Float.valueOf(getConfigValue("scaledTile"));
                float cS = Float.valueOf(getConfigValue("scaledCamera"));
                float eH = Float.valueOf(getConfigValue("extendHeight"));
                VRPlatform.nativeCustomizeChaperone(mContextId, tM, cM, tS, cS, eH);
                isVirtualWallPropertySet = true;
                Log.d(TAG, "Set virtualWall property done.");
            } catch (Exception e) {
                Log.e(TAG, "Set virtualWall property error : " + e);
            }

            // The binder fallback runs only while connected and only if the first path failed. If
            // both fail, the flag stays set and the next post retries.
            if (mServiceConnected && mService != null && !isVirtualWallPropertySet) {
                try {
                    IVRConfigService config;
                    config = IVRConfigService.Stub.asInterface(mService);
                    Bitmap tM = config.getVirtualWallTileImage();
                    Bitmap cM = config.getVirtualWallCameraImage();
                    float tS = config.getVirtualWallScaledTile();
                    float cS = config.getVirtualWallScaledCamera();
                    float eH = config.getVirtualWallExtendHeight();
                    VRPlatform.nativeCustomizeChaperone(mContextId, tM, cM, tS, cS, eH);
                    isVirtualWallPropertySet = true;
                    Log.d(TAG, "Set virtualWall property done.");
                } catch (RemoteException e) {
                    Log.e(TAG, "Set virtualWall property error : " + e);
                } catch (Exception e) {
                    Log.e(TAG, "Set virtualWall property error : " + e);
                }
            }

            // Clear the pending flag only when the update is done.
            if (isVirtualWallPropertySet) {
                virtualWallNeedUpdate = false;
            }

            Bitmap bitmap;
            float[] offset = new float[] {
                    0
            };

            try {
                bitmap = StringToBitMap(getConfigValue("screen_recording_indicator_image"));
                String jsonString = getConfigValue("screen_recording_indicator");
                // When the JSON is present, the three elements of its position array become the X,
                // Y and Z offsets passed with the bitmap.
                if (jsonString != null && !jsonString.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    offset = new float[] {
                            getJsonFloatArray(jsonObject, "position", 0),
                            getJsonFloatArray(jsonObject, "position", 1),
                            getJsonFloatArray(jsonObject, "position", 2)
                    };
                }
                // No native call is made without a decodable indicator image.
                if (bitmap != null) {
                    VRPlatform.nativeRecordBitmap(mContextId, bitmap, offset[0], offset[1],
                            offset[2]);
                    Log.d(TAG, "Set record indicator property done.");
                } else {
                    Log.d(TAG, "Set record indicator property fail.");
                }
            } catch (Exception e) {
                Log.e(TAG, "Set record indicator property error : " + e);
            }
        }
    };

    @Override
    public void onRuntimeReady() {
        Log.d(TAG, "onRuntimeReady()");
        // Do Nothing now.
    }

    /**
     * Boundary blur is applied at render-ready time rather than in setConfigPreRenderReady.
     */
    @Override
    public void onRenderReady() {
        Log.d(TAG, "onRenderReady()");
        this.setBoundaryBlurConfig();
    }

    @Override
    public void onOverlayShow(int overlayId) {
    }

    @Override
    public void onOverlayDismiss(int overlayId) {
    }

    @Override
    public void onDefaultTriggerIdChanged(int triggerID) {
    }

    /**
     * Returns the empty string for a null root or an empty key, and otherwise uses org.json
     * getString, which throws JSONException for a missing key. Callers treat an empty result as no
     * value.
     */
    private String getJsonString(JSONObject root, String key) throws JSONException {
        if (root == null || key.isEmpty()) {
            return "";
        }

        return root.getString(key);
    }

    /**
     * Returns the -1.0f sentinel for a null root or an empty key. A present numeric value is read
     * as a double and narrowed to float, and a missing key throws JSONException.
     */
    private float getJsonFloat(JSONObject root, String key) throws JSONException {
        if (root == null || key.isEmpty()) {
            return -1.0f;
        }

        return (float) root.getDouble(key);
    }

    /**
     * Returns the -1 sentinel for a null root or an empty key, and otherwise the key's int. A
     * missing or non-numeric value throws JSONException.
     */
    private int getJsonInt(JSONObject root, String key) throws JSONException {
        if (root == null || key.isEmpty()) {
            return -1;
        }

        return root.getInt(key);
    }

    /**
     * Reads one element of an array value. For "head_to_elbow_offset": [0.1, -0.2, 0.3] and
     * element 1 it returns -0.2f. The -1.0f sentinel covers a null root, an empty key or a
     * negative index. A missing key or an out-of-range index throws JSONException, and a non-array
     * value fails the cast with ClassCastException.
     */
    private float getJsonFloatArray(JSONObject root, String key, int element) throws JSONException {
        if (root == null || key.isEmpty() || element < 0) {
            return -1.0f;
        }

        JSONArray jsonArray = (JSONArray) root.get(key);
        return (float) jsonArray.getDouble(element);
    }

    /**
     * Accepts '#' followed by exactly six or eight hex digits, that is #RRGGBB or #RRGGBBAA.
     * "#12AB3F" passes, "#12AB3G" fails on the G, and "#FFF" fails the length check. Callers check
     * this before cutting fixed two-character slices, so Integer.valueOf never gets a short or
     * non-hex slice.
     */
    private boolean isColorFormat(String colorString) {
        if (colorString.isEmpty()) {
            return false;
        }

        if (colorString.charAt(0) != '#') {
            return false;
        }

        int colorLength = colorString.length();

        Log.i(TAG, "isColorFormat() colorFormat = " + colorString + " length = " + colorLength);

        // The length counts the '#', hence 7 and 9.
        if (colorLength != 9 && colorLength != 7) {
            Log.i(TAG, "isColorFormat() invalid colorformat = " + colorString);
            return false;
        }

        for (int i = 1; i < colorLength; ++i) {
            // Character.digit returns -1 for any character that is not a base-16 digit, in upper
            // or lower case.
            if (Character.digit(colorString.charAt(i), 16) == -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a beam attribute from the beam node and sends it to native code. Widths and length
     * become -1.0f only for a null node. A missing width or length key throws JSONException, which
     * is logged and skips the native call entirely.
     */
    private void setBeamAttribute(JSONObject jsonObject) {
        ControllerBeamAttribute attribute = new ControllerBeamAttribute();

        try {
            attribute.mStartWidth = getJsonFloat(jsonObject, "start_width");
            attribute.mEndWidth = getJsonFloat(jsonObject, "end_width");
            attribute.mLength = getJsonFloat(jsonObject, "length");

            String startColor = getJsonString(jsonObject, "start_color");
            Log.i(TAG, "setBeamAttribute() start_color = " + startColor);
            // Each channel is one hex byte scaled to 0..1: "#FF8000CC" gives R=255/255=1.0,
            // G=128/255≈0.502, B=0, A=204/255=0.8; "#RRGGBB" is opaque. Without a valid color the
            // channels stay at 0.
            if (!startColor.isEmpty() && isColorFormat(startColor)) {
                attribute.mStartColorR = Integer.valueOf(startColor.substring(1, 3), 16) / 255.0f;
                attribute.mStartColorG = Integer.valueOf(startColor.substring(3, 5), 16) / 255.0f;
                attribute.mStartColorB = Integer.valueOf(startColor.substring(5, 7), 16) / 255.0f;
                attribute.mStartColorA = startColor.length() == 9 ? Integer.valueOf(startColor.substring(7, 9), 16) / 255.0f : 1f;
            }

            // The end color follows the same parsing and alpha rule as the start color,
            // independently of it.
            String endColor = getJsonString(jsonObject, "end_color");
            Log.i(TAG, "setBeamAttribute() end_color = " + endColor);
            if (!endColor.isEmpty() && isColorFormat(endColor)) {
                attribute.mEndColorR = Integer.valueOf(endColor.substring(1, 3), 16) / 255.0f;
                attribute.mEndColorG = Integer.valueOf(endColor.substring(3, 5), 16) / 255.0f;
                attribute.mEndColorB = Integer.valueOf(endColor.substring(5, 7), 16) / 255.0f;
                attribute.mEndColorA = endColor.length() == 9 ? Integer.valueOf(endColor.substring(7, 9), 16) / 255.0f : 1f;
            }

            Log.i(TAG,
                    "setBeamAttribute() start_width = "
                            + attribute.mStartWidth
                            + " end_width = "
                            + attribute.mEndWidth
                            + " length = "
                            + attribute.mLength
                            + " start_color_r = "
                            + attribute.mStartColorR
                            + " start_color_g = "
                            + attribute.mStartColorG
                            + " start_color_b = "
                            + attribute.mStartColorB
                            + " start_color_a = "
                            + attribute.mStartColorA
                            + " end_color_r = "
                            + attribute.mEndColorR
                            + " end_color_g = "
                            + attribute.mEndColorG
                            + " end_color_b = "
                            + attribute.mEndColorB
                            + " end_color_a = " + attribute.mEndColorA);

            VRPlatform.nativeSetControllerBeamAttributeClass(attribute);
        } catch (JSONException e) {
            Log.e(TAG, "setBeamAttribute() e = " + e);
        }
    }

    /**
     * Sends the single-beam flag read from controller_singleBeam. Every case except an explicit
     * enable value sends true. org.json getBoolean also accepts the strings "true" and "false";
     * any other value throws, is logged, and no call is made.
     */
    private void setBeamPolicy() {
        boolean beamPolicy = true;

        try {
            String beamPolicyJSON = super.getConfigValue("controller_singleBeam");

            if (beamPolicyJSON != null && !beamPolicyJSON.isEmpty()) {
                JSONObject beamPolicyJsonRoot = new JSONObject(beamPolicyJSON);

                if (beamPolicyJsonRoot.has("enable")) {
                    beamPolicy = beamPolicyJsonRoot.getBoolean("enable");
                    Log.i(TAG, "setBeamPolicy() beamPolicy enable = " + beamPolicy);
                } else {
                    beamPolicy = true;
                    Log.i(TAG, "setBeamPolicy() can't find show attribute, set default true");
                }
            } else if (beamPolicyJSON == null) {
                beamPolicy = true;
                Log.i(TAG, "setBeamPolicy() beamPolicyJSON is nullptr, set default true");
            } else {
                beamPolicy = true;
                Log.i(TAG, "setBeamPolicy() beamPolicyJSON is empty, set default true");
            }
            // This runs for the absent and empty cases too, so native code always receives a flag
            // unless parsing threw.
            VRPlatform.nativeSetBeamPolicy(mContextId, beamPolicy);
        } catch (Exception e) {
            Log.e(TAG, "setBeamPolicy() e = " + e);
        }
    }

    /**
     * Reads diameter and distance, which are -1.0f only for a null node and throw if missing, plus
     * an optional color. For example, "#00FF00" gives R=0, G=1.0, B=0 and A=1.0, because a
     * six-digit color is opaque.
     */
    private void setPointAttribute(JSONObject jsonObject) {
        ControllerPointAttribute attribute = new ControllerPointAttribute();

        try {
            attribute.mPointDiameter = getJsonFloat(jsonObject, "diameter");
            attribute.mPointDistance = getJsonFloat(jsonObject, "distance");

            String color = getJsonString(jsonObject, "color");
            Log.i(TAG, "setPointAttribute() color = " + color);
            if (!color.isEmpty() && isColorFormat(color)) {
                attribute.mPointColorR = Integer.valueOf(color.substring(1, 3), 16) / 255.0f;
                attribute.mPointColorG = Integer.valueOf(color.substring(3, 5), 16) / 255.0f;
                attribute.mPointColorB = Integer.valueOf(color.substring(5, 7), 16) / 255.0f;
                attribute.mPointColorA = color.length() == 9 ? Integer.valueOf(color.substring(7, 9), 16) / 255.0f : 1f;
            }

            Log.i(TAG,
                    "setPointAttribute() diameter = " + attribute.mPointDiameter
                            + " distance = " + attribute.mPointDistance
                            + " color_r = " + attribute.mPointColorR
                            + " color_g = " + attribute.mPointColorG
                            + " color_b = " + attribute.mPointColorB
                            + " color_a = " + attribute.mPointColorA);

            VRPlatform.nativeSetControllerPointAttributeClass(attribute);
        } catch (JSONException e) {
            Log.e(TAG, "setPointAttribute() e = " + e);
        }
    }

    /**
     * Fills twelve offset components from four three-element arrays and four scalar values, then
     * hands the same object to two native setters. Only JSONException is caught here. A non-array
     * offset value throws ClassCastException, which reaches the caller's catch instead.
     */
    private void setCtrllerArmModelAttribute(JSONObject jsonObject) {
        ControllerArmModelAttribute attribute = new ControllerArmModelAttribute();

        try {
            attribute.mHeadToElbowOffsetX = getJsonFloatArray(jsonObject, "head_to_elbow_offset", 0);
            attribute.mHeadToElbowOffsetY = getJsonFloatArray(jsonObject, "head_to_elbow_offset", 1);
            attribute.mHeadToElbowOffsetZ = getJsonFloatArray(jsonObject, "head_to_elbow_offset", 2);
            attribute.mElbowToWristOffsetX = getJsonFloatArray(jsonObject, "elbow_to_wrist_offset", 0);
            attribute.mElbowToWristOffsetY = getJsonFloatArray(jsonObject, "elbow_to_wrist_offset", 1);
            attribute.mElbowToWristOffsetZ = getJsonFloatArray(jsonObject, "elbow_to_wrist_offset", 2);
            attribute.mWristToControllerOffsetX =
                    getJsonFloatArray(jsonObject, "wrist_to_controller_offset", 0);
            attribute.mWristToControllerOffsetY =
                    getJsonFloatArray(jsonObject, "wrist_to_controller_offset", 1);
            attribute.mWristToControllerOffsetZ =
                    getJsonFloatArray(jsonObject, "wrist_to_controller_offset", 2);
            attribute.mElbowPitchAngleOffsetX =
                    getJsonFloatArray(jsonObject, "elbow_pitch_angle_offset", 0);
            attribute.mElbowPitchAngleOffsetY =
                    getJsonFloatArray(jsonObject, "elbow_pitch_angle_offset", 1);
            attribute.mElbowPitchAngleOffsetZ =
                    getJsonFloatArray(jsonObject, "elbow_pitch_angle_offset", 2);
            attribute.mElbowPitchAngleMin = getJsonFloat(jsonObject, "elbow_pitch_angle_min");
            attribute.mElbowPitchAngleMax = getJsonFloat(jsonObject, "elbow_pitch_angle_max");
            attribute.mElbowYAxisRaiseHeight = getJsonFloat(jsonObject, "elbow_yaxis_raise_height");
            attribute.mElbowZAxisRaiseDepth = getJsonFloat(jsonObject, "elbow_zaxis_raise_depth");

            Log.i(TAG,
                    "setCtrllerArmModelAttribute() head_to_elbow_offset.x       = "
                            + attribute.mHeadToElbowOffsetX
                            + " head_to_elbow_offset.y       = "
                            + attribute.mHeadToElbowOffsetY
                            + " head_to_elbow_offset.z       = "
                            + attribute.mHeadToElbowOffsetZ
                            + " elbow_to_wrist_offset.x      = "
                            + attribute.mElbowToWristOffsetX
                            + " elbow_to_wrist_offset.y      = "
                            + attribute.mElbowToWristOffsetY
                            + " elbow_to_wrist_offset.z      = "
                            + attribute.mElbowToWristOffsetZ
                            + " wrist_to_controller_offset.x = "
                            + attribute.mWristToControllerOffsetX
                            + " wrist_to_controller_offset.y = "
                            + attribute.mWristToControllerOffsetY
                            + " wrist_to_controller_offset.z = "
                            + attribute.mWristToControllerOffsetZ
                            + " elbow_pitch_angle_offset.x   = "
                            + attribute.mElbowPitchAngleOffsetX
                            + " elbow_pitch_angle_offset.y   = "
                            + attribute.mElbowPitchAngleOffsetY
                            + " elbow_pitch_angle_offset.z   = "
                            + attribute.mElbowPitchAngleOffsetZ
                            + " elbow_pitch_angle_min        = "
                            + attribute.mElbowPitchAngleMin
                            + " elbow_pitch_angle_max        = "
                            + attribute.mElbowPitchAngleMax
                            + " elbow_yaxis_raise_height     = "
                            + attribute.mElbowYAxisRaiseHeight
                            + " elbow_zaxis_raise_depth      = " + attribute.mElbowZAxisRaiseDepth);

            // Both setters receive the identical object and values.
            VRPlatform.nativeSetArmModel(attribute);

            VRPlatform.nativeSetControllerArmModeAttributeClass(attribute);
        } catch (JSONException e) {
            Log.e(TAG, "setCtrllerArmModelAttribute() e = " + e);
        }
    }

    /**
     * Binder counterpart of setOverlayAttribute(). Parsing is the same, but the result lives only
     * in a local object, so getOverlayAttribute never sees it. The gaze, loading and block_bg keys
     * must all exist, since getString throws for a missing key and the catch then skips the native
     * call.
     */
    private void setOverlayAttribute(IVRConfigService config) {
        try {
            String overlayProperty = config.getConfigValue("overlay_property");
            if (overlayProperty == null || overlayProperty.isEmpty()) {
                Log.i(TAG, "setOverlayAttribute() cannot find overlay_property node");
                return;
            }

            JSONObject jsonObject = new JSONObject(overlayProperty);
            OverlayAttribute overlayAttribute = new OverlayAttribute();

            // getString returns the nested node's text, which is parsed again as its own object.
            // An empty string only logs and leaves enable at 0.
            String gaze = jsonObject.getString("gaze");
            if (!gaze.isEmpty()) {
                JSONObject jsonGaze = new JSONObject(gaze);
                overlayAttribute.mEnableGaze = getJsonInt(jsonGaze, "enable");
            } else {
                Log.i(TAG, "setOverlayAttribute() cannot find gaze node");
            }

            String loading = jsonObject.getString("loading");
            if (!loading.isEmpty()) {
                JSONObject jsonLoading = new JSONObject(loading);
                overlayAttribute.mEnableLoading = getJsonInt(jsonLoading, "enable");
            } else {
                Log.i(TAG, "setOverlayAttribute() cannot find loading node");
            }

            String blockBg = jsonObject.getString("block_bg");
            if (!blockBg.isEmpty()) {
                JSONObject jsonBlockBg = new JSONObject(blockBg);
                overlayAttribute.mEnableBlockBG = getJsonInt(jsonBlockBg, "enable");
                String blockBbColor = getJsonString(jsonBlockBg, "color");
                Log.i(TAG, "setOverlayAttribute() blockBbColor = " + blockBbColor);
                // Only RGB is read, and an eight-digit color's alpha byte is ignored. For example,
                // "#336699" gives 0.2, 0.4 and 0.6.
                if (!blockBbColor.isEmpty() && isColorFormat(blockBbColor)) {
                    overlayAttribute.mBlockBGColorR =
                            Integer.valueOf(blockBbColor.substring(1, 3), 16) / 255.0f;
                    overlayAttribute.mBlockBGColorG =
                            Integer.valueOf(blockBbColor.substring(3, 5), 16) / 255.0f;
                    overlayAttribute.mBlockBGColorB =
                            Integer.valueOf(blockBbColor.substring(5, 7), 16) / 255.0f;
                }
            } else {
                Log.i(TAG, "setOverlayAttribute() cannot find block_bg node");
            }

            Log.i(TAG,
                    "setOverlayAttribute() mEnableGaze = "
                            + overlayAttribute.mEnableGaze
                            + " mEnableLoading = "
                            + overlayAttribute.mEnableLoading
                            + " mEnableBlockBG = "
                            + overlayAttribute.mEnableBlockBG
                            + " mBlockBGColorR = "
                            + overlayAttribute.mBlockBGColorR
                            + " mBlockBGColorG = "
                            + overlayAttribute.mBlockBGColorG
                            + " mBlockBGColorB = " + overlayAttribute.mBlockBGColorB);

            VRPlatform.nativeSetOverlayAttributeClass(overlayAttribute);

        } catch (Exception e) {
            Log.e(TAG, "setOverlayAttribute() overlay_property e = " + e);
        }
    }

    /**
     * Config-value path that also stores its result in mOverlayAttribute, and returns true only
     * after the native call. The field is replaced as soon as the JSON parses, before its nodes
     * are read. A later failure therefore leaves a partly filled attribute for
     * getOverlayAttribute.
     */
    private boolean setOverlayAttribute() throws Exception {
        boolean res = false;

        try {
            String overlayProperty = getConfigValue("overlay_property");
            if (overlayProperty == null || overlayProperty.isEmpty()) {
                Log.i(TAG, "setOverlayAttribute() cannot find overlay_property node");
                return res;
            }

            JSONObject jsonObject = new JSONObject(overlayProperty);
            mOverlayAttribute = new OverlayAttribute();

            String gaze = jsonObject.getString("gaze");
            if (!gaze.isEmpty()) {
                JSONObject jsonGaze = new JSONObject(gaze);
                mOverlayAttribute.mEnableGaze = getJsonInt(jsonGaze, "enable");
            } else {
                Log.i(TAG, "setOverlayAttribute() cannot find gaze node");
            }

            String loading = jsonObject.getString("loading");
            if (!loading.isEmpty()) {
                JSONObject jsonLoading = new JSONObject(loading);
                mOverlayAttribute.mEnableLoading = getJsonInt(jsonLoading, "enable");
            } else {
                Log.i(TAG, "setOverlayAttribute() cannot find loading node");
            }

            String blockBg = jsonObject.getString("block_bg");
            if (!blockBg.isEmpty()) {
                JSONObject jsonBlockBg = new JSONObject(blockBg);
                mOverlayAttribute.mEnableBlockBG = getJsonInt(jsonBlockBg, "enable");
                String blockBbColor = getJsonString(jsonBlockBg, "color");
                Log.i(TAG, "setOverlayAttribute() blockBbColor = " + blockBbColor);
                if (!blockBbColor.isEmpty() && isColorFormat(blockBbColor)) {
                    mOverlayAttribute.mBlockBGColorR =
                            Integer.valueOf(blockBbColor.substring(1, 3), 16) / 255.0f;
                    mOverlayAttribute.mBlockBGColorG =
                            Integer.valueOf(blockBbColor.substring(3, 5), 16) / 255.0f;
                    mOverlayAttribute.mBlockBGColorB =
                            Integer.valueOf(blockBbColor.substring(5, 7), 16) / 255.0f;
                }
            } else {
                Log.i(TAG, "setOverlayAttribute() cannot find block_bg node");
            }

            Log.i(TAG,
                    "setOverlayAttribute() mEnableGaze = "
                            + mOverlayAttribute.mEnableGaze
                            + " mEnableLoading = "
                            + mOverlayAttribute.mEnableLoading
                            + " mEnableBlockBG = "
                            + mOverlayAttribute.mEnableBlockBG
                            + " mBlockBGColorR = "
                            + mOverlayAttribute.mBlockBGColorR
                            + " mBlockBGColorG = "
                            + mOverlayAttribute.mBlockBGColorG
                            + " mBlockBGColorB = " + mOverlayAttribute.mBlockBGColorB);

            VRPlatform.nativeSetOverlayAttributeClass(mOverlayAttribute);

            res = true;

        } catch (Exception e) {
            Log.e(TAG, "setOverlayAttribute() overlay_property e = " + e);
        }

        return res;
    }

    /**
     * Returns the attribute from the config-value path. It is null if that path has not run, or if
     * overlay_property was empty every time it ran.
     */
    public OverlayAttribute getOverlayAttribute() {
        return mOverlayAttribute;
    }

    /**
     * After the base class handles the change, only controller translation, battery policy and the
     * beam, pointer and arm settings are re-applied. Overlay, performance and the other settings
     * are not read again.
     */
    @Override
    public void onConfigChanged(Bundle data) {
        Log.d(TAG, "onConfigChanged() overrided");
        super.onConfigChanged(data);
        setOverlayControllerAttribute();
    }

    /**
     * Applies three independent groups, each in its own try: controller translation, battery
     * indicator policy, and the beam, pointer and arm nodes of controller_property. Returns true
     * if a translation was sent or controller_property was fully processed. For example, a valid
     * position with no controller_property still returns true.
     */
    private boolean setOverlayControllerAttribute() {
        boolean res = false;

        try {
            String position = getConfigValue("overlayControllerPosition");

            Log.i(TAG, "setOverlayControllerAttribute() position = " + position);

            if (position != null && !position.isEmpty()) {
                // Matches three comma-separated signed decimals, each needing a digit before and
                // after the point. "0.15,-0.3,0.0" gives x=0.15, y=-0.3 and z=0.0, while "1,2,3"
                // and ".5,.5,.5" do not match and send nothing. find() allows text around the
                // triple, but no spaces may follow the commas.
                Pattern p =
                        Pattern.compile("(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+)");
                Matcher m = p.matcher(position);

                if (m.find()) {
                    try {
                        MatchResult ms = m.toMatchResult();

                        float posX = Float.parseFloat(ms.group(1));
                        float posY = Float.parseFloat(ms.group(2));
                        float posZ = Float.parseFloat(ms.group(3));

                        Log.i(TAG,
                                "setOverlayControllerAttribute() x = " + posX + " y = " + posY
                                        + " z = " + posZ);

                        VRPlatform.nativeSetControllerTranslation(posX, posY, posZ);
                        res = true;
                    } catch (Exception e) {
                        Log.i(TAG, "setOverlayControllerAttribute() e = " + e);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() overlayControllerPosition e = " + e);
        }

        try {
            // The show policy defaults to 0 when the value is null, empty or has no show key. A
            // show value that is present but not an integer throws, is logged, and skips the
            // native call.
            String batteryIndicatorJSON = getConfigValue("battery_indicator");
            int showHidePolicy;
            if (batteryIndicatorJSON != null && !batteryIndicatorJSON.isEmpty()) {
                JSONObject biJsonRoot = new JSONObject(batteryIndicatorJSON);
                if (biJsonRoot.has("show")) {
                    showHidePolicy = biJsonRoot.getInt("show");
                    Log.i(TAG, "[BatteryLevel] battery_indicator show = " + showHidePolicy);
                } else {
                    showHidePolicy = 0;
                    Log.i(TAG, "[BatteryLevel] can't find show attribute, set default 0");
                }
            } else if (batteryIndicatorJSON == null) {
                showHidePolicy = 0;
                Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is nullptr, set default 0");
            } else {
                showHidePolicy = 0;
                Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is empty, set default 0");
            }
            VRPlatform.nativeSetBatteryShowHidePolicy(showHidePolicy);
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() battery_indicator e = " + e);
        }

        try {
            String controllerProperty = getConfigValue("controller_property");
            // This early return keeps the translation result, so a missing controller_property
            // does not by itself make the method report failure.
            if (controllerProperty == null || controllerProperty.isEmpty()) {
                Log.i(TAG, "setOverlayControllerAttribute() cannot find controller_property node");
                return res;
            }

            JSONObject jsonObject = new JSONObject(controllerProperty);

            // The beam, pointer and arm keys must all exist. A missing one throws, skips the nodes
            // after it, and leaves res as the translation step set it.
            String beam = jsonObject.getString("beam");
            if (!beam.isEmpty()) {
                JSONObject jsonBeam = new JSONObject(beam);
                setBeamAttribute(jsonBeam);
            } else {
                Log.i(TAG, "setOverlayControllerAttribute() cannot find beam node");
            }

            String point = jsonObject.getString("pointer");
            if (!point.isEmpty()) {
                JSONObject jsonPoint = new JSONObject(point);
                setPointAttribute(jsonPoint);
            } else {
                Log.i(TAG, "setOverlayControllerAttribute() cannot find pointer node");
            }

            String armModel = jsonObject.getString("arm");// add arm model attribute
            if (!armModel.isEmpty()) {
                JSONObject jsonArmModel = new JSONObject(armModel);
                setCtrllerArmModelAttribute(jsonArmModel);
            } else {
                Log.i(TAG, "setOverlayControllerAttribute() cannot find arm node");
            }
            res = true;

        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() controller_property e = " + e);
        }

        return res;
    }

    /**
     * Binder counterpart with the same three groups and the same parsing. It returns nothing, so
     * failures are only logged.
     */
    private void setOverlayControllerAttribute(IVRConfigService config) {
        try {
            String position = config.getConfigValue("overlayControllerPosition");

            Log.i(TAG, "setOverlayControllerAttribute() position = " + position);

            if (position != null && !position.isEmpty()) {
                Pattern p =
                        Pattern.compile("(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+)");
                Matcher m = p.matcher(position);

                if (m.find()) {
                    try {
                        MatchResult ms = m.toMatchResult();

                        float posX = Float.parseFloat(ms.group(1));
                        float posY = Float.parseFloat(ms.group(2));
                        float posZ = Float.parseFloat(ms.group(3));

                        Log.i(TAG,
                                "setOverlayControllerAttribute() x = " + posX + " y = " + posY
                                        + " z = " + posZ);

                        VRPlatform.nativeSetControllerTranslation(posX, posY, posZ);
                    } catch (Exception e) {
                        Log.i(TAG, "setOverlayControllerAttribute() e = " + e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() overlayControllerPosition e = " + e);
        }

        try {
            String batteryIndicatorJSON = config.getConfigValue("battery_indicator");
            int showHidePolicy = 0;
            if (batteryIndicatorJSON != null && !batteryIndicatorJSON.isEmpty()) {
                JSONObject biJsonRoot = new JSONObject(batteryIndicatorJSON);
                if (biJsonRoot.has("show")) {
                    showHidePolicy = biJsonRoot.getInt("show");
                    Log.i(TAG, "[BatteryLevel] battery_indicator show = " + showHidePolicy);
                } else {
                    showHidePolicy = 0;
                    Log.i(TAG, "[BatteryLevel] can't find show attribute, set default 0");
                }
            } else if (batteryIndicatorJSON == null) {
                showHidePolicy = 0;
                Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is nullptr, set default 0");
            } else {
                showHidePolicy = 0;
                Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is empty, set default 0");
            }
            VRPlatform.nativeSetBatteryShowHidePolicy(showHidePolicy);
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() battery_indicator e = " + e);
        }

        try {
            String controllerProperty = config.getConfigValue("controller_property");
            if (controllerProperty == null || controllerProperty.isEmpty()) {
                Log.i(TAG, "setOverlayControllerAttribute() cannot find controller_property node");
                return;
            }

            JSONObject jsonObject = new JSONObject(controllerProperty);

            String beam = jsonObject.getString("beam");
            if (!beam.isEmpty()) {
                JSONObject jsonBeam = new JSONObject(beam);
                setBeamAttribute(jsonBeam);
            } else {
                Log.i(TAG, "setOverlayControllerAttribute() cannot find beam node");
            }

            String point = jsonObject.getString("pointer");
            if (!point.isEmpty()) {
                JSONObject jsonPoint = new JSONObject(point);
                setPointAttribute(jsonPoint);
            } else {
                Log.i(TAG, "setOverlayControllerAttribute() cannot find pointer node");
            }

            String armModel = jsonObject.getString("arm");// add arm model attribute
            if (!armModel.isEmpty()) {
                JSONObject jsonArmModel = new JSONObject(armModel);
                setCtrllerArmModelAttribute(jsonArmModel);
            } else {
                Log.i(TAG, "setOverlayControllerAttribute() cannot find arm node");
            }

        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() controller_property e = " + e);
        }
    }


    /**
     * Defaults used when the JSON leaves a field unchanged: policy 1, the affinity mask strings
     * "f0" and "c0", and adaptive quality not disabled.
     */
    public class PerformanceConfigAttribute {
        public int policy = 1;
        public String render_cpu_affinity_mask = "f0";
        public String warp_cpu_affinity_mask = "c0";
        public boolean disable_adaptive_quality = false;
        PerformanceConfigAttribute() {
        }
    }

    /**
     * Reads performance_property from config values, falling back to the binder when that is
     * empty. A policy of -1 and empty mask strings keep the defaults. A missing
     * disable_adaptive_quality key sets it to true rather than keeping false. The policy and both
     * mask keys are required: if any is missing, the exception is logged and nothing is sent.
     */
    private void setPerformanceAttribute() {
        boolean isReadConfigSuccess = false;
        PerformanceConfigAttribute att = new PerformanceConfigAttribute();
        try {
            String performanceJSON = getConfigValue("performance_property");
            if (performanceJSON == null || performanceJSON.isEmpty()) {
                if (mServiceConnected && mService != null) {
                    Log.d(TAG, "[VRPerformanceJAVA] Read performance attribute from OEM-Service.");
                    IVRConfigService config = IVRConfigService.Stub.asInterface(mService);
                    performanceJSON = config.getConfigValue("performance_property");
                } else {
                    Log.d(TAG, "[VRPerformanceJAVA] Read performance attribute from OEM-Service failed.");
                }
            }
            if (!performanceJSON.isEmpty()) {
                JSONObject jsonObj = new JSONObject(performanceJSON);
                int policy = jsonObj.getInt("policy");
                // Only -1 keeps the default policy 1. Any other value, including 0, replaces it.
                if (policy != -1) {
                    att.policy = policy;
                }
                String render_cpu_affinity_mask = jsonObj.getString("render_cpu_affinity_mask");
                // An empty mask keeps the default. Non-empty text is passed on as is, with no
                // check of its digits.
                if (!render_cpu_affinity_mask.isEmpty()) {
                    att.render_cpu_affinity_mask = render_cpu_affinity_mask;
                }
                String warp_cpu_affinity_mask = jsonObj.getString("warp_cpu_affinity_mask");
                if (!warp_cpu_affinity_mask.isEmpty()) {
                    att.warp_cpu_affinity_mask = warp_cpu_affinity_mask;
                }

                try {
                    // A missing or non-boolean value lands in the catch below and sends true,
                    // unlike the field's false default.
                    boolean disable_adaptive_quality = jsonObj.getBoolean("disable_adaptive_quality");
                    att.disable_adaptive_quality = disable_adaptive_quality;
                } catch (Exception e) {
                    Log.e(TAG, "[VRPerformanceJAVA] Read disable_adaptive_quality fail: " + e);
                    att.disable_adaptive_quality = true;
                }

                isReadConfigSuccess = true;
            } else {
                Log.e(TAG, "[VRPerformanceJAVA] setPerformanceAttribute() cannot find performance_property node.");
            }
        } catch (Exception e) {
            Log.e(TAG, "[VRPerformanceJAVA] setPerformanceAttribute() fail: " + e);
        }

        if (isReadConfigSuccess == false) {
            Log.e(TAG, "[VRPerformanceJAVA] Read performance settings from OEM-Service fail, use default performance setting.");
        } else {
            Log.d(TAG, "[VRPerformanceJAVA] Set performance_property: " +
                    "policy=" + att.policy + ", " +
                    "render_mask=" + att.render_cpu_affinity_mask + ", " +
                    "warp_mask=" + att.warp_cpu_affinity_mask + ", " +
                    "disable_adaptive_quality=" + att.disable_adaptive_quality);
            VRPlatform.nativeSetPerformanceAttribute(att);
        }
    }

    /**
     * CPU and GPU usage thresholds per level, FPS thresholds, check intervals and averaging size,
     * all ints. The JSON keys are shorter than the field names; for example, cpuUsageToLv3 feeds
     * mCpuUsageUpgradeToLv3.
     */
    public class AdaptiveQualityAttribute {
        public int mCpuUsageUpgradeToLv3;
        public int mCpuUsageDegradeToLv2;
        public int mCpuUsageDegradeToLv1;
        public int mGpuUsageUpgradeToLv3;
        public int mGpuUsageDegradeToLv2;
        public int mGpuUsageDegradeToLv1;
        public int mFpsToUpgradeQuality;
        public int mFpsToDegradeQuality;
        public int mFpsToFoveationHigh;
        public int mFpsToFoveationMed;
        public int mFpsToFoveationLow;
        public int mCpuUsageHeavy;
        public int mGpuUsageHeavy;
        public int mCheckPerformanceLevelInterval;
        public int mCheckRenderingQualityFrequency;
        public int mKeepOnMaxLevelTimeSec;
        public int mMovingAverageSize;
    }

    /**
     * Reads adaptiveQuality_property from config values only, with no binder fallback. All
     * seventeen keys are required. One missing or non-integer key aborts the read and nothing is
     * sent, leaving the native side with its own settings.
     */
    private void setAdaptiveQuailtyAttribute() {
        boolean isReadConfigSuccess = false;

        AdaptiveQualityAttribute aqAtt = new AdaptiveQualityAttribute();

        try {
            String attJSON = this.getConfigValue("adaptiveQuality_property");
            // A null value also ends in the catch, so absent and malformed config both log a
            // warning and send nothing.
            if (!attJSON.isEmpty()) {
                JSONObject jsonObj = new JSONObject(attJSON);
                Log.d(TAG, "[VRPerformance]" + " setAdaptiveQualityAttribute: " + jsonObj);
                aqAtt.mCpuUsageUpgradeToLv3 = jsonObj.getInt("cpuUsageToLv3");
                aqAtt.mCpuUsageDegradeToLv2 = jsonObj.getInt("cpuUsageToLv2");
                aqAtt.mCpuUsageDegradeToLv1 = jsonObj.getInt("cpuUsageToLv1");
                aqAtt.mGpuUsageUpgradeToLv3 = jsonObj.getInt("gpuUsageToLv3");
                aqAtt.mGpuUsageDegradeToLv2 = jsonObj.getInt("gpuUsageToLv2");
                aqAtt.mGpuUsageDegradeToLv1 = jsonObj.getInt("gpuUsageToLv1");
                aqAtt.mFpsToUpgradeQuality = jsonObj.getInt("fpsToUpgradeQuality");
                aqAtt.mFpsToDegradeQuality = jsonObj.getInt("fpsToDegradeQuality");
                aqAtt.mFpsToFoveationHigh = jsonObj.getInt("fpsToFoveationHigh");
                aqAtt.mFpsToFoveationMed = jsonObj.getInt("fpsToFoveationMed");
                aqAtt.mFpsToFoveationLow = jsonObj.getInt("fpsToFoveationLow");
                aqAtt.mCpuUsageHeavy = jsonObj.getInt("cpuUsageHeavy");
                aqAtt.mGpuUsageHeavy = jsonObj.getInt("gpuUsageHeavy");
                aqAtt.mCheckPerformanceLevelInterval = jsonObj.getInt("checkPerformanceLevelInterval");
                aqAtt.mCheckRenderingQualityFrequency = jsonObj.getInt("checkRenderingQualityFrequency");
                aqAtt.mKeepOnMaxLevelTimeSec = jsonObj.getInt("keepOnMaxLevelTimeSec");
                aqAtt.mMovingAverageSize = jsonObj.getInt("movingAverageSize");
                isReadConfigSuccess = true;
            } else {
                Log.w(TAG, "[VRPerformanceJAVA]" + " setAdaptiveQualityAttribute() can't find AdaptiveQuality data.");
            }
        } catch (Exception e) {
            Log.w(TAG, "[VRPerformanceJAVA]" + " setAdaptiveQualityAttribute() fail: " + e);
        }

        if (isReadConfigSuccess == false) {
            Log.w(TAG, "[VRPerformanceJAVA]" + " Read AdaptiveQualityAttribute from OEM-Service fail, use default AQ setting.");
        } else {
            VRPlatform.nativeSetAdaptiveQualityAttribute(aqAtt);
            Log.i(TAG, "[VRPerformanceJAVA]" + " Read AdaptiveQualityAttribute done.");
        }
    }

    /**
     * Picks the key pair from VRPlatform.getPlatformType(). SVR reads svr_vertical_offset and
     * svr_horizontal_offset, WVR reads the wvr_ pair, and any other type sends 0 and 0. The
     * selected pair must exist; otherwise the exception is logged and no offset is sent.
     */
    private void setSetNeckModelOffset() {
        try {
            String neckOffsetJSON = this.getConfigValue("neckmodel_property");
            if ( neckOffsetJSON != null && !neckOffsetJSON.isEmpty() ) {
                JSONObject jsonObj = new JSONObject(neckOffsetJSON);

                float ver_offset = 0;
                float hoz_offset = 0;
                if (VRPlatform.getPlatformType().equals("SVR")) {
                    ver_offset = (float)jsonObj.getDouble("svr_vertical_offset");
                    hoz_offset = (float)jsonObj.getDouble("svr_horizontal_offset");
                } else if (VRPlatform.getPlatformType().equals("WVR")) {
                    ver_offset = (float)jsonObj.getDouble("wvr_vertical_offset");
                    hoz_offset = (float)jsonObj.getDouble("wvr_horizontal_offset");
                }

                nativeSetNeckModelOffset(ver_offset, hoz_offset);

            } else {
                Log.e(TAG, "[SetNeckModelOffsetJAVA]" + " No neckmodel_property node found." );
            }
        } catch (Exception e) {
            Log.e(TAG, "[SetNeckModelOffsetJAVA]"
                    + " Exception fail: " + e + ", Suggest updating your OEM-Service to the latest version.");
        }
    }

    /**
     * Implemented in native code. It receives the vertical offset first, then the horizontal one.
     */
    private static native void nativeSetNeckModelOffset(float verticalOffset, float horizontalOffset);

    /**
     * Reads passthrough_overlay_property through the decorator rather than getConfigValue. A null
     * decorator, or a null or empty value, returns without a native call. Parsing is left to the
     * VRPassThroughParameter constructor, and its exceptions are logged here.
     */
    private void setPassThroughParameter() {
        if(mDecorator == null) {
            Log.w(TAG, "setPassThroughParameter() failed due the services version too old.");
            return;
        }

        String passThroughParameter = mDecorator.getConfigData("passthrough_overlay_property");

        if (passThroughParameter == null || passThroughParameter.isEmpty()) {
            return;
        }

        try {
            mVRPassThroughParameter = new VRPassThroughParameter(passThroughParameter);
            VRPlatform.nativeSetPassThroughAttribute(mVRPassThroughParameter);
            Log.d(TAG, "setPassThroughParameter() mVRPassThroughParameter = "
                + mVRPassThroughParameter);
        } catch (Exception e) {
            Log.e(TAG, "setPassThroughParameter() e =" + e);
        }
    }

    /**
     * Defaults: disabled, center {0, 0} and radius {1, 1}. Each is kept unless the JSON supplies a
     * value.
     */
    public class StencilMeshConfigAttribute {
        public boolean enable = false;
        public float[] center = { 0, 0 };
        public float[] radius = { 1, 1 };
    }

    /**
     * Looks up stencilmesh_config in config values, then through the binder. Unlike the watchdog
     * and foveation setters, it still sends the default attribute when no value is found.
     */
    private void setStencilMeshConfig() {
        try {
            String stencilhMeshJson = this.getConfigValue("stencilmesh_config");
            if (stencilhMeshJson == null || stencilhMeshJson.isEmpty()) {
                if (mServiceConnected && mService != null) {
                    Log.d(TAG, "[VRStencilMeshJAVA] Read stencil mesh configuration from OEM-Service.");
                    IVRConfigService config = IVRConfigService.Stub.asInterface(mService);
                    stencilhMeshJson = config.getConfigValue("stencilmesh_config");
                } else {
                    Log.d(TAG, "[VRStencilMeshJAVA] Read stencil mesh configuration from OEM-Service failed.");
                }
            }
            Log.d(TAG, "[VRStencilMeshJAVA] Read stencil mesh configuration: " + stencilhMeshJson);

            StencilMeshConfigAttribute att = new StencilMeshConfigAttribute();
            if (stencilhMeshJson == null || stencilhMeshJson.isEmpty()) {
                Log.d(TAG, "[VRStencilMeshJAVA] setStencilMeshConfig() cannot find stencilmesh_config node.");
            } else {
                JSONObject jsonObj = new JSONObject(stencilhMeshJson);
                boolean enable_ = false;
                try {
                    // A missing enable is logged and leaves the stencil disabled, without stopping
                    // the center and radius reads.
                    enable_ = jsonObj.getBoolean("enable");
                    Log.d(TAG, "[VRStencilMeshJAVA] stencilmesh_config: enable = " + enable_);
                } catch (Exception e) {
                    Log.w(TAG, "[VRStencilMeshJAVA] stencilmesh_config: can't find enable value!");
                }
                att.enable = enable_;

                float[] cent = {getJsonFloatArray(jsonObj, "center", 0), getJsonFloatArray(jsonObj, "center", 1)};
                // A first element equal to -1.0f is treated as the helper's sentinel and keeps the
                // default center. Only the first element is compared; the radius check below works
                // the same way.
                if (cent[0] != -1.0f) {
                    Log.d(TAG, "[VRStencilMeshJAVA] stencilmesh_config: center = [" + cent[0] + ", " + cent[1] + "]");
                    att.center = cent;
                }

                float[] rad = {getJsonFloatArray(jsonObj, "radius", 0), getJsonFloatArray(jsonObj, "radius", 1)};
                if (rad[0] != -1.0f) {
                    Log.d(TAG, "[VRStencilMeshJAVA] stencilmesh_config: radius = [" + rad[0] + ", " + rad[1] + "]");
                    att.radius = rad;
                }
            }
            VRPlatform.nativeSetStencilMeshConfig(att);
        } catch (Exception e) {
            Log.e(TAG, "[VRStencilMeshJAVA] setStencilMeshConfig() fail: " + e);
        }
    }


    /**
     * Timeout and warning pairs in milliseconds for three categories, each read from a
     * watchdog_config key of the same name.
     */
    public class WatchDogConfig {
        public int mDefaultTimeoutMs;
        public int mDefaultWarningMs;
        public int mUnityTimeoutMs;
        public int mUnityWarningMs;
        public int mSubmitTimeoutMs;
        public int mSubmitWarningMs;
    }

    /**
     * Tries the config value first and the binder second. It returns without a native call when
     * neither yields text. All six keys are required integers; a missing one is logged and no
     * config is sent.
     */
    private void setWatchDogConfig() {
        try {
            String jsonStr = getConfigValue("watchdog_config");
            Log.i(TAG, "setWatchdogConfig(): jsonStr = " + jsonStr);
            if(jsonStr == null || jsonStr.isEmpty()) {
                if (mServiceConnected && mService != null) {
                    IVRConfigService config = IVRConfigService.Stub.asInterface(mService);
                    jsonStr = config.getConfigValue("watchdog_config");
                }
                if(jsonStr == null || jsonStr.isEmpty()) {
                    Log.i(TAG, "setWatchdogConfig(): watchdog_config not found");
                    return;
                }
            }

            // Parsing starts only after both lookups, so a value from the binder is handled
            // exactly like one from config values.
            JSONObject jsonObj = new JSONObject(jsonStr);
            WatchDogConfig config = new WatchDogConfig();
            config.mDefaultTimeoutMs = jsonObj.getInt("default_timeout_ms");
            config.mDefaultWarningMs = jsonObj.getInt("default_warning_ms");
            config.mSubmitTimeoutMs = jsonObj.getInt("submit_timeout_ms");
            config.mSubmitWarningMs = jsonObj.getInt("submit_warning_ms");
            config.mUnityTimeoutMs = jsonObj.getInt("unity_timeout_ms");
            config.mUnityWarningMs = jsonObj.getInt("unity_warning_ms");

            VRPlatform.nativeSetWatchDogConfig(config);
        } catch (Exception e) {
            Log.e(TAG, "setWatchdogConfig(): " + e);
        }
    }

    /**
     * Holds two independent foveation parameter sets, each with a presence flag. Native code
     * receives both sets together with their flags.
     */
    public class FoveationConfig{
        public boolean is1stConfigPresent;
        public double focalX;
        public double focalY;
        public double gainX;
        public double gainY;
        public double area;
        public double minimum;
        public boolean is2ndConfigPresent;
        public double leftFocalX;
        public double leftFocalY;
        public double leftFovealFov;
        public int leftPeriQuality;
        public double rightFocalX;
        public double rightFocalY;
        public double rightFovealFov;
        public int rightPeriQuality;
    }

    /**
     * Tries the config value first, then the binder, and returns when neither yields text. Each
     * parameter set is marked present only if all its keys hold values. Fields are then filled
     * with 0 for anything missing.
     */
    private void setFoveationConfig() {
        try {
            String jsonStr = getConfigValue("foveation_setting");
            Log.i(TAG, "setFoveationConfig(): jsonStr = " + jsonStr);
            if(jsonStr == null || jsonStr.isEmpty()) {
                if (mServiceConnected && mService != null) {
                    IVRConfigService config = IVRConfigService.Stub.asInterface(mService);
                    jsonStr = config.getConfigValue("foveation_setting");
                }
                if(jsonStr == null || jsonStr.isEmpty()) {
                    Log.i(TAG, "setFoveationConfig(): foveation_setting not found");
                    return;
                }
            }

            JSONObject jsonObj = new JSONObject(jsonStr);
            FoveationConfig config = new FoveationConfig();

            // get 1st config if exist
            config.is1stConfigPresent = true;
            // isNull is true both for an absent key and for an explicit JSON null. Set 1 therefore
            // counts as present only when all six keys hold values.
            if(jsonObj.isNull("foveation_focalX") || jsonObj.isNull("foveation_focalY") ||
                jsonObj.isNull("foveation_gainX") || jsonObj.isNull("foveation_gainY") ||
                jsonObj.isNull("foveation_area") || jsonObj.isNull("foveation_minimum")) {
                Log.i(TAG, "setFoveationConfig(): v1 don't exist");
                config.is1stConfigPresent = false;
            }
            // optDouble fills in 0 for missing keys, so an absent set still carries zeros
            // alongside its false flag.
            config.focalX = jsonObj.optDouble("foveation_focalX", 0);
            config.focalY = jsonObj.optDouble("foveation_focalY", 0);
            config.gainX = jsonObj.optDouble("foveation_gainX", 0);
            config.gainY = jsonObj.optDouble("foveation_gainY", 0);
            config.area = jsonObj.optDouble("foveation_area", 0);
            config.minimum = jsonObj.optDouble("foveation_minimum", 0);

            // get 2nd config if exist
            config.is2ndConfigPresent = true;
            // Set 2 needs all eight left and right keys. For example, lacking only
            // foveation_rightPeriQuality marks the whole set absent.
            if(jsonObj.isNull("foveation_leftFocalX") || jsonObj.isNull("foveation_leftFocalY") ||
                jsonObj.isNull("foveation_leftFovealFov") || jsonObj.isNull("foveation_leftPeriQuality") ||
                jsonObj.isNull("foveation_rightFocalX") || jsonObj.isNull("foveation_rightFocalY") ||
                jsonObj.isNull("foveation_rightFovealFov") || jsonObj.isNull("foveation_rightPeriQuality")) {
                Log.i(TAG, "setFoveationConfig(): v2 don't exist");
                config.is2ndConfigPresent = false;
            }
            config.leftFocalX = jsonObj.optDouble("foveation_leftFocalX", 0);
            config.leftFocalY = jsonObj.optDouble("foveation_leftFocalY", 0);
            config.leftFovealFov = jsonObj.optDouble("foveation_leftFovealFov", 0);
            config.leftPeriQuality = jsonObj.optInt("foveation_leftPeriQuality", 0);
            config.rightFocalX = jsonObj.optDouble("foveation_rightFocalX", 0);
            config.rightFocalY = jsonObj.optDouble("foveation_rightFocalY", 0);
            config.rightFovealFov = jsonObj.optDouble("foveation_rightFovealFov", 0);
            config.rightPeriQuality = jsonObj.optInt("foveation_rightPeriQuality", 0);

            // The config is sent if at least one set is complete; with neither, nothing is sent.
            if(config.is1stConfigPresent || config.is2ndConfigPresent)
                VRPlatform.nativeSetFoveationConfig(config);

        } catch (Exception e) {
            Log.e(TAG, "setFoveationConfig(): " + e);
        }
    }

    /**
     * Defaults to enabled: a missing value or a missing enable key sends true, and only an
     * explicit enable value can turn blur off. The native call is made in every case except when
     * parsing the JSON text itself throws.
     */
    private void setBoundaryBlurConfig() {
        try {
            String boundaryBlurJSON = this.getConfigValue("boundary_blur");
            if (boundaryBlurJSON == null || boundaryBlurJSON.isEmpty()) {
                if (mServiceConnected && mService != null) {
                    Log.d(TAG, "[VRBoundaryBlurJAVA] Read boundary blur configuration from OEM-Service.");
                    IVRConfigService config = IVRConfigService.Stub.asInterface(mService);
                    boundaryBlurJSON = config.getConfigValue("boundary_blur");
                } else {
                    Log.d(TAG, "[VRBoundaryBlurJAVA] Read boundary blur configuration from OEM-Service failed.");
                }
            }
            Log.d(TAG, "[VRBoundaryBlurJAVA] Read boundary blur configuration: " + boundaryBlurJSON);

            boolean flag = true;
            if (boundaryBlurJSON == null || boundaryBlurJSON.isEmpty()) {
                Log.d(TAG, "[VRBoundaryBlurJAVA] setBoundaryBlurConfig() cannot find boundary_blur node.");
            } else {
                JSONObject jsonObj = new JSONObject(boundaryBlurJSON);
                try {
                    flag = jsonObj.getBoolean("enable");
                    Log.d(TAG, "[VRBoundaryBlurJAVA] boundary_blur: enable = " + flag);
                } catch (Exception e) {
                    Log.w(TAG, "[VRBoundaryBlurJAVA] boundary_blur: can't find boundary blur flag!");
                }
            }
            VRPlatform.nativeSetBoundaryBlurConfig(flag);

        } catch (Exception e) {
            Log.e(TAG, "setBoundaryBlurConfig(): " + e);
        }
    }

    /**
     * Decodes Base64 text with default flags and then decodes the image bytes. Any exception is
     * logged and yields null, and BitmapFactory returns null for bytes it cannot decode, so
     * callers get null for both kinds of failure.
     */
    private static Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Android delivers these callbacks on the main thread. onServiceConnected stores the binder
     * and posts the virtual wall runnable, so a pending update can retry now that the binder
     * fallback is available. A null binder is logged and leaves the connector unconnected.
     */
    public ServiceConnection serviceConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "VRConfigServiceConnector bind oem-service : ServiceConnected");
            if (service != null) {
                mService = service;
                mServiceConnected = true;
                mHandler.post(mUpdateVirtualWall);
            } else {
                Log.e(TAG, "onServiceConnected bind oem-service : [Error] IBinder service is null");
            }
        }

        // Clears the binder so every fallback path stops using it. mServiceBound stays true, so
        // onDestroy still unbinds.
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "VRConfigServiceConnector bind oem-service : ServiceDisconnected");
            mService = null;
            mServiceConnected = false;
        }
    };


}
