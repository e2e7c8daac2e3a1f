package com.htc.vr.unity;

import com.htc.vr.sdk.VRDispVsync;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The display's vsync feed to the runtime stays off: under Robolectric the vsync thread's frame
 * loop has no display to wait on, so it spins and runs the clock ahead.
 */
@Implements(VRDispVsync.class)
public class ShadowVRDispVsync {
    @Implementation
    protected int startinvalOnVsync() {
        return 0;
    }
}
