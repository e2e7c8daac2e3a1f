package com.htc.vr.ime.client;

/**
 * Implemented by the engine's scripts. Receives the text submitted on the VR keyboard.
 */
public interface IMECallback {
    void onInputCompletedwithObject(InputResult result);
}
