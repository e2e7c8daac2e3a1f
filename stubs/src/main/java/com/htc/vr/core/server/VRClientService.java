// Stand-in for the system VR service's client binder (com.htc.vr.core.server/.VRClientService),
// a server outside the project. It hands out its service manager; the camera manager comes later.
package com.htc.vr.core.server;

import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.IVRClient;
import com.htc.vr.core.IVRServiceManager;

public class VRClientService extends IVRClient.Stub {
    public final ServiceManager serviceManager = new ServiceManager();

    @Override
    public IVRServiceManager getServiceManager() {
        return serviceManager;
    }

    @Override
    public IVRCameraManager getCameraManager() {
        return null;
    }
}
