// Stand-in for the system VR service's client binder (com.htc.vr.core.server/.VRClientService),
// a server outside the project. It hands out its service manager and its camera manager.
package com.htc.vr.core.server;

import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.IVRClient;
import com.htc.vr.core.IVRServiceManager;

public class VRClientService extends IVRClient.Stub {
    public final ServiceManager serviceManager = new ServiceManager();
    public final CameraService cameraService = new CameraService();

    @Override
    public IVRServiceManager getServiceManager() {
        return serviceManager;
    }

    @Override
    public IVRCameraManager getCameraManager() {
        return cameraService;
    }
}
