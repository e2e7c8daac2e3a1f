package com.htc.vr.core;

import android.os.Bundle;
import android.os.ResultReceiver;

interface IVRHandTrackerManager {
    boolean start(IBinder token, in Bundle profile, in ResultReceiver receiver);
    void stop(IBinder token);
    Bundle getLockFreeBuffer(IBinder token);
}
