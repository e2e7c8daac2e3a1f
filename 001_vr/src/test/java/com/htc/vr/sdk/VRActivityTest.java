/*
 * Starts a developer-style VRActivity subclass under Robolectric and checks the platform and
 * surface type it set up. The test then makes the runtime's verify and client-ready calls itself
 * and checks that the subclass saw the verify once and that the overlay manager got a client
 * version.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.htc.vr.StandIns;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VRActivityTest {
    /** An app's VR activity, as a developer writes one. */
    public static class AppActivity extends VRActivity {
        /**
         * Each overridden callback appends here in call order; the test compares the whole list.
         */
        final List<String> calls = new ArrayList<>();

        public AppActivity() {
            // Must be set before create(); the test's surface-type check relies on it.
            setCustomContextSurfaceType(RenderBase.UNITY_CUSTOM_CONTEXTSURFACE_TYPE);
        }

        @Override
        public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
            calls.add("verify " + hasExternalDisplay);
            // The base class still does its own verify handling after the record.
            super.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        }
    }

    @Test
    public void comesUpOnTheWvrPlatformWithDeferredCallsReplayed() {
        StandIns standIns = StandIns.register();
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class);
        AppActivity activity = controller.get();
        controller.create().start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("WVR", VRPlatform.getPlatformType());
        // the surface type set in the constructor reached the render base before its onCreate
        assertEquals(RenderBase.UNITY_CUSTOM_CONTEXTSURFACE_TYPE, RenderBase.mSingleton.getCustomContextSurfaceType());

        // the runtime's calls
        activity.onVrEnvironmentVerifyCompleted(false);
        activity.triggerClientReady();
        // Lets anything these calls posted on the main looper run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("verify false"), activity.calls);
        // client ready reached the overlay connector, which registered this client's callback
        assertEquals("3.1.94", standIns.overlayManager.clientVersion);

        controller.pause().stop().destroy();
    }
}
