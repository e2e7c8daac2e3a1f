// Stand-in for the system VR service's service manager (com.htc.vr.core.server), a server outside
// the project: hands out the hand, profile and HMD services by interface name and takes them back.
package com.htc.vr.core.server;

import android.os.IBinder;
import com.htc.vr.component.IVRDevProfile;
import com.htc.vr.component.IVRHmd;
import com.htc.vr.core.IVRHandGestureManager;
import com.htc.vr.core.IVRHandTrackerManager;
import com.htc.vr.core.IVRServiceManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceManager extends IVRServiceManager.Stub {
    public final HandService.Gesture handGesture = new HandService.Gesture();
    public final HandService.Tracker handTracker = new HandService.Tracker();
    public final DevProfileService profile = new DevProfileService();
    public final IVRHmd.Stub hmd = new IVRHmd.Stub() {};
    /** The services by interface name. */
    public final Map<String, IBinder> services = new HashMap<>();
    /** The services handed out and not yet taken back. */
    public final List<IBinder> acquired = new ArrayList<>();

    public ServiceManager() {
        services.put(IVRHandGestureManager.class.getCanonicalName(), handGesture);
        services.put(IVRHandTrackerManager.class.getCanonicalName(), handTracker);
        services.put(IVRDevProfile.class.getCanonicalName(), profile);
        services.put(IVRHmd.class.getCanonicalName(), hmd);
    }

    @Override
    public synchronized IBinder acquireService(String interfaceName) {
        IBinder service = services.get(interfaceName);
        if (service != null) acquired.add(service);
        return service;
    }

    @Override
    public synchronized void releaseService(IBinder service) {
        acquired.remove(service);
    }
}
