/*
 * Lifecycle contract for connectors: created with the owning activity, then resumed, paused and
 * destroyed.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.os.Bundle;

public interface VRServiceConnector {
    void onCreate(Activity owner, Bundle savedInstanceState);

    void onVRActivityResume();

    void onVRActivityPause();

    void onDestroy();
}
