package com.htc.vr.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * The decorator of an activity that declares its VR config as meta-data in its manifest, on the
 * activity or on the application. It is built with the activity before the activity has a
 * context, so the config is read in onCreate.
 */
public class VRActivityComplexDecorator extends VRActivityDecorator {
    private static final String TAG = "VRActivityComplexDecorator";
    private final Activity mActivity;
    private Bundle mConfig;

    public VRActivityComplexDecorator(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle config = new Bundle();
        try {
            PackageManager pm = mActivity.getPackageManager();
            Bundle app = pm.getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Bundle activity = pm.getActivityInfo(mActivity.getComponentName(), PackageManager.GET_META_DATA).metaData;
            if (app != null) config.putAll(app);
            if (activity != null) config.putAll(activity);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no meta-data: " + e);
        }
        mConfig = config;
    }

    @Override
    public void onDestroy() {
        mConfig = null;
    }

    @Override
    public String getConfigData(String key) {
        if (mConfig == null || mConfig.get(key) == null) {
            return null;
        }
        return String.valueOf(mConfig.get(key));
    }

    @Override
    public Bundle getConfigBundle(String key) {
        if (mConfig == null || mConfig.isEmpty()) {
            return null;
        }
        return key == null ? mConfig : mConfig.getBundle(key);
    }
}
