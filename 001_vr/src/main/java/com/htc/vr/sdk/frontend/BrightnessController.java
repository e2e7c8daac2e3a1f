/*
 * Dims the activity window to zero brightness and later puts back the value it had before dimming.
 * The mDim flag makes repeated calls to either method do nothing, so a second dim() cannot
 * overwrite the saved value with 0.
 */
package com.htc.vr.sdk.frontend;

import android.app.Activity;
import android.view.WindowManager;

public class BrightnessController {
    private Activity  mActivity;
    private float     mOriginalBrightness;
    private boolean   mDim;

    public BrightnessController(Activity activity) {
        mActivity = activity;
    }

    public void dim() {
        if (mDim) return;
        mDim = true;
        WindowManager.LayoutParams attributes = mActivity.getWindow().getAttributes();
        // The saved value may be the window default of -1 (BRIGHTNESS_OVERRIDE_NONE), which
        // restore() writes back so the system setting applies again.
        mOriginalBrightness = attributes.screenBrightness;
        attributes.screenBrightness = 0;
        mActivity.getWindow().setAttributes(attributes);
    }

    public void restore() {
        if (!mDim) return;
        mDim = false;
        WindowManager.LayoutParams attributes = mActivity.getWindow().getAttributes();
        attributes.screenBrightness = mOriginalBrightness;
        mActivity.getWindow().setAttributes(attributes);
        mOriginalBrightness = 0;
    }
}
