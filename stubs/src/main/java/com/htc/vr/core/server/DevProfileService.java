// Stand-in for the system VR service's device profile service (com.htc.vr.core.server), a server
// outside the project: returns the profile it holds as a Bundle.
package com.htc.vr.core.server;

import android.os.Bundle;
import com.htc.vr.DevProfile;
import com.htc.vr.component.IVRDevProfile;

public class DevProfileService extends IVRDevProfile.Stub {
    public final DevProfile profile = new DevProfile(false, false, false, false);

    @Override
    public Bundle load() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("hasPassthroughImage", profile.getHasPassthroughImage());
        bundle.putBoolean("hasPassthroughOverlay", profile.getHasPassthroughOverlay());
        bundle.putBoolean("hasHandTracking", profile.getHasHandTracking());
        bundle.putBoolean("hasHandGesture", profile.getHasHandGesture());
        return bundle;
    }
}
