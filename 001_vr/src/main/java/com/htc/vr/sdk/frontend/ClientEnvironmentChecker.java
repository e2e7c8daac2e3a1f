/*
 * Dims the screen only while the window is focused and dimming is requested. Each setter stores
 * its flag and re-evaluates, so the two may be called in any order.
 */
package com.htc.vr.sdk.frontend;

import android.app.Activity;

public class ClientEnvironmentChecker {
    private final BrightnessController mBrightnessController;
    private boolean                    mFocused;
    private boolean                    mDimScreen;

    public ClientEnvironmentChecker(Activity activity) {
        mBrightnessController = new BrightnessController(activity);
    }

    public void setDimScreen(boolean dim) {
        mDimScreen = dim;
        checkDimScreen();
    }

    /**
     * Any other combination restores the brightness.
     */
    private void checkDimScreen() {
        if (mFocused && mDimScreen) mBrightnessController.dim();
        else mBrightnessController.restore();
    }

    public void setFocused(boolean focused) {
        mFocused = focused;
        checkDimScreen();
    }
}
