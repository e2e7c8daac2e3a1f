package com.htc.vr.unity;

/**
 * Implemented by the engine's scripts. Receives "interactionMode, gazeTriggerType".
 */
public interface InteractionModeSettingCallback {
    void onRequestCompletedwithObject(String setting);
}
