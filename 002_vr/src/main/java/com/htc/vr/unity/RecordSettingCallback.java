package com.htc.vr.unity;

/**
 * Implemented by the engine's scripts. Receives the screen-recording status.
 */
public interface RecordSettingCallback {
    void onRequestCompletedwithObject(String status);
}
