package com.htc.vr.core;

interface IVRServiceManager {
    IBinder acquireService(String interfaceName);
    void releaseService(IBinder service);
}
