package com.htc.vr.core;

import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.IVRServiceManager;

interface IVRClient {
    IVRServiceManager getServiceManager();
    IVRCameraManager getCameraManager();
}
