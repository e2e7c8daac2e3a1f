package com.htc.vr.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.htc.vr.StandIns;
import com.htc.vr.sdk.overlay.IVROverlayCameraApi;
import com.htc.vr.sdk.overlay.VRCameraOverlayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The starts that the README names: each runs a component of the library under Robolectric, with
 * the stand-ins of the system VR service registered, and prints its log. Surefire does not run
 * this class unless it is asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VRNativeActivityTest.ShadowNativeHost.class)
public class Start {
    private StandIns mStandIns;

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        mStandIns = StandIns.register();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void vrNativeActivity() {
        ActivityController<VRNativeActivity> controller = Robolectric.buildActivity(VRNativeActivity.class);
        controller.create().start().resume().visible();
        idle();
        controller.pause().stop().destroy();
        idle();
    }

    @Test
    public void vrCameraOverlayService() throws Exception {
        StandIns.addBackCamera();

        ServiceController<VRCameraOverlayService> controller = Robolectric.buildService(VRCameraOverlayService.class);
        controller.create();
        idle();
        // the VR activity comes up, as the system VR service reports it
        mStandIns.overlayManager.onVROverlayResume();
        idle();
        // the pass-through camera overlay is shown and placed, as the system VR service asks
        IVROverlayCameraApi api = IVROverlayCameraApi.Stub.asInterface(controller.get().onBind(new Intent()));
        Bundle parameter = new Bundle();
        parameter.putFloat("rightRatio", 0.5f);
        api.setParameter(parameter);
        api.show();
        idle();
        api.hide();
        mStandIns.overlayManager.onVROverlayPause();
        idle();
        controller.destroy();
        idle();
    }
}
