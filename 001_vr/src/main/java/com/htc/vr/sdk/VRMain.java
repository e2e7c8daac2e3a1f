package com.htc.vr.sdk;

/**
 * The body of the "VRThread": the runtime's main loop, which returns when the runtime exits.
 */
public class VRMain implements Runnable {
    private final VRAndroidContext mVRContext;

    public VRMain(VRAndroidContext vrContext) {
        mVRContext = vrContext;
    }

    @Override
    public void run() {
        if (mVRContext != null) {
            mVRContext.makeCurrent();
        }
        RenderBase.nativeInit(RenderBase.getContext());
    }
}
