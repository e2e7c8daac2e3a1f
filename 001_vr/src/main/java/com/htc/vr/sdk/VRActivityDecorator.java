package com.htc.vr.sdk;

import android.os.Bundle;

/**
 * What the platform and its connectors know of the VR activity: its config and its lifecycle.
 */
public abstract class VRActivityDecorator {
    /**
     * @return the config value of key, or null when the activity sets none.
     */
    public abstract String getConfigData(String key);

    /**
     * @return the activity's whole config when key is null, else the bundle stored under key.
     */
    public abstract Bundle getConfigBundle(String key);

    public void onCreate(Bundle savedInstanceState) {}

    public void onStart() {}

    public void onStop() {}

    public void onDestroy() {}
}
