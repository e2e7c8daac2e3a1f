package com.htc.vr.sdk.overlay;

interface IVRPassThroughOverlayApi {
    void start(boolean sync);
    void stop(boolean sync);
    void show(boolean sync);
    void hide(boolean sync);
}
