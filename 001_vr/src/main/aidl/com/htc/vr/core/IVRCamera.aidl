package com.htc.vr.core;

import android.os.Bundle;
import android.view.Surface;

interface IVRCamera {
    Bundle getVRCameraInfo(IBinder token);
    Bundle getVRCameraInfo2(IBinder token);
    float[] getStereoCameraIntrinsic(IBinder token);
    void registerImageUpdateSurface(IBinder token, in Surface surface);
    void unregisterImageUpdateSurface(IBinder token);
}
