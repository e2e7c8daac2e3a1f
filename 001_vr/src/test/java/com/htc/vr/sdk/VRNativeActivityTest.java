/*
 * Runs VRNativeActivity through Robolectric with NativeActivity's onCreate replaced, and checks
 * that pausing it reaches the overlay manager as ON_PAUSE.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.os.Looper;

import com.htc.vr.StandIns;
import com.htc.vr.sdk.overlay.VRActivityStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VRNativeActivityTest.ShadowNativeHost.class)
public class VRNativeActivityTest {
    /**
     * Android's NativeActivity loads the app's native code from a dex class loader, which the host
     * has not: here it creates the activity as a plain one.
     */
    @Implements(NativeActivity.class)
    public static class ShadowNativeHost extends ShadowActivity {
        /**
         * The activity being created, for the reflector call below.
         */
        @RealObject NativeActivity realActivity;

        @ForType(Activity.class)
        interface ActivityReflector {
            @Direct
            void onCreate(Bundle savedInstanceState);
        }

        @Implementation
        protected void onCreate(Bundle savedInstanceState) {
            // Skips NativeActivity's body but still runs Activity.onCreate, which Android requires
            // of every onCreate, or the create step throws.
            reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
        }
    }

    @Test
    public void startsAndPausesWithTheOverlayManager() throws Exception {
        // Registers the service connections the activity binds to, including the overlay manager
        // read below.
        StandIns standIns = StandIns.register();
        ActivityController<VRNativeActivity> controller = Robolectric.buildActivity(VRNativeActivity.class);
        controller.create().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        controller.pause();
        // Runs the pause's main-looper work before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VRActivityStatus.ON_PAUSE, standIns.overlayManager.getVRActivityStatus());
        controller.stop().destroy();
    }
}
