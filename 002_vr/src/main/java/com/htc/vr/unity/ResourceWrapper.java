package com.htc.vr.unity;

import android.content.Context;

/**
 * Shared holder of the context and package that the engine's scripts look resources up in. The
 * activity sets both in onCreate.
 */
public class ResourceWrapper {
    private static ResourceWrapper mInstance = null;
    private Context mContext = null;
    private String mPackageName = null;

    public static ResourceWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new ResourceWrapper();
        }
        return mInstance;
    }

    public void setContext(Context ctx) {
        mContext = ctx;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }
}
