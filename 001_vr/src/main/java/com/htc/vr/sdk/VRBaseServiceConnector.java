/*
 * Supplies empty defaults for every VRServiceConnector callback, so subclasses override only the
 * events they handle. It also resolves configuration values in two tiers. A static Bundle is
 * shared by all instances: it is filled once from the decorator when environment verification
 * completes, and onConfigChanged replaces it wholesale. getConfigValue reads that Bundle first and
 * asks the decorator for a single key only when the Bundle gives null or an empty string.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class VRBaseServiceConnector implements VRServiceConnector {
    private static final String TAG = VRBaseServiceConnector.class.getSimpleName();
    protected static List<Bitmap> mLoadingAnimation = new ArrayList<Bitmap>();
    /**
     * Static, so one loaded config is shared by every connector instance. It stays null until a
     * decorator supplies a bundle or onConfigChanged sets one.
     */
    protected static Bundle mBundle = null;

    protected Activity mOwner;
    /**
     * While this is null, verification loads no bundle and getValueFromDecorator always returns
     * null.
     */
    protected VRActivityDecorator mDecorator = null;

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onVRActivityResume() {}

    @Override
    public void onVRActivityPause() {}

    @Override
    public void onDestroy() {}

    public void onButtonEvent(int type, int id) {}

    public void onButtonEvent(int type, int id, int deviceIndex) {}

    public void onRayEvent(int id, float x, float y, int deviceIndex) {}

    public void onInteractionModeChange(int mode) {}

    public void onGazeTriggerChange(int triggrType) {}

    public void onVrEnvironmentVerifyCompleted(boolean result) {
        // load config only once.
        if (mDecorator != null) {
            // The bundle is fetched only while still null, so a later verification keeps the first
            // bundle. If the decorator returns null, values are later read key by key through
            // getValueFromDecorator.
            if (mBundle == null) {
                mBundle = mDecorator.getConfigBundle(null);
            }
            if (mBundle != null) {
                Log.i(TAG, "onVrEnvironmentVerifyCompleted() Load config once");
            } else {
                Log.i(TAG, "onVrEnvironmentVerifyCompleted() Load config per key");
            }
        } else {
            Log.i(TAG, "onVrEnvironmentVerifyCompleted() Load config per key");
        }
    }

    public void onVROverlayResume() {}

    public void triggerClientReady() {}

    public void onRuntimeReady() {}

    public void onRenderReady() {}

    public void onHMDLostTracking(boolean lost) {}

    public void onOverlayShow(int overlayId) {}

    public void onOverlayDismiss(int overlayId) {}

    public void onDefaultTriggerIdChanged(int id) {}

    /**
     * The default returns false; only an overriding subclass can report something else.
     */
    public boolean onPassThroughStatusChanged(int status, boolean sync) {
        return false;
    }

    public void onConfigChanged(Bundle bundle) {
        Log.d(TAG, "onConfigChanged()");
        // This replaces the bundle for all instances. Passing null makes every later
        // getConfigValue call go to the decorator.
        mBundle = bundle;
    }

    protected String getValueFromDecorator(String key) {
        String value = null;
        if(mDecorator != null) {
            value = mDecorator.getConfigData(key);
            Log.d(TAG, "getValueFromDecorator() key = " + key + " value = " + value);
        }
        return value;
    }

    protected String getValueFromBundle(String key) {
        String value = null;
        if (mBundle != null) {
            value = mBundle.getString(key);
            Log.d(TAG, "getValueFromBundle() key = " + key + " value = " + value);
        }
        return value;
    }

    /**
     * Example: if the bundle maps "k" to "", the empty value falls through to the decorator. The
     * result can still be null when there is no bundle entry and no decorator.
     */
    protected String getConfigValue(String key) {
        String value = getValueFromBundle(key);
        if (value == null || value.isEmpty()) {
            value = getValueFromDecorator(key);
        }
        return value;
    }
}
