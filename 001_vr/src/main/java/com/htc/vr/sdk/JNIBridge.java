/*
 * Keeps the given Context and declares checkHMD6DoF, which is implemented in native code.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.util.Log;

public class JNIBridge {
  private static final String TAG = "JNIBridge";
  private Context mCtx = null;

  /**
   * Calling this before its native library is loaded throws UnsatisfiedLinkError.
   */
  public native boolean checkHMD6DoF();

  public JNIBridge(Context ctx) {
    Log.d(TAG, "JNIBridge()");
    mCtx = ctx;
  }
}
