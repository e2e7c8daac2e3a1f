/*
 * Follows one VR activity through verify, client ready, render ready, a pause and resume, and a
 * config change. After each step it checks what the config connector handed the natives, as
 * ShadowVRPlatform records it. The app's bundle gives the fade-out, and the config service values
 * give the controller, battery and boundary settings.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.htc.vr.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVRPlatform.class)
public class VRConfigServiceConnectorTest {

    @Test
    public void readsTheConfigAtEachRuntimeStepAndHandsItToTheRuntime() throws Exception {
        // Clears ids, records and shared connector config left by other tests.
        ShadowVRPlatform.reset();
        StandIns standIns = StandIns.register();
        Bundle app = new Bundle();
        // A string; the overlay callback later reports it as the int 300.
        app.putString("fadeout_duration", "300");
        StandIns.setAppConfig(app);
        // the app declares no controller, so the OEM config service is asked; its colours have no alpha
        standIns.config.setConfigValue("controller_property", "{beam:{start_width:1,end_width:2,length:3,"
                + "start_color:'#FF0000',end_color:'#00FF0080'},pointer:{diameter:1,distance:2,color:'#0000FF'}}");
        standIns.config.setConfigValue("battery_indicator", "{show:1}");
        standIns.config.setConfigValue("boundary_blur", "{enable:false}");

        ActivityController<VRActivityTest.AppActivity> controller = Robolectric.buildActivity(VRActivityTest.AppActivity.class);
        VRActivityTest.AppActivity activity = controller.create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.onVrEnvironmentVerifyCompleted(false);
        VRConfigServiceConnector.ControllerBeamAttribute beam = (VRConfigServiceConnector.ControllerBeamAttribute) ShadowVRPlatform.state.get("beam");
        assertEquals(1f, beam.mStartColorR, 0f);
        // '#FF0000' has no alpha byte, so alpha is 1; the end colour '#00FF0080' gives 0x80 = 128,
        // so 128/255 ≈ 0.502.
        assertEquals(1f, beam.mStartColorA, 0f);
        assertEquals(128 / 255f, beam.mEndColorA, 1e-6f);
        assertEquals(1f, ((VRConfigServiceConnector.ControllerPointAttribute) ShadowVRPlatform.state.get("pointer")).mPointColorA, 0f);
        assertEquals(1, ShadowVRPlatform.state.get("battery"));

        activity.triggerClientReady();
        // the overlay side reads the fade-out through the activity's overlay callback
        assertEquals(300, standIns.overlayManager.getActivityCallback().getFadeOutDuration());

        activity.onRenderReady();
        // false, from the config's {enable:false}.
        assertEquals(false, ShadowVRPlatform.state.get("boundaryBlur"));

        standIns.config.setConfigValue("battery_indicator", "{show:2}");
        // Pause and resume make the connector read battery_indicator again, so the changed value 2
        // arrives.
        controller.pause().resume();
        assertEquals(2, ShadowVRPlatform.state.get("battery"));

        Bundle changed = new Bundle();
        changed.putString("overlayControllerPosition", "0.0,1.5,-2.25");
        changed.putString("controller_property", "{beam:{start_width:1,end_width:2,length:3,"
                + "start_color:'#FF000080',end_color:'#00FF00'},pointer:{diameter:1,distance:2,color:'#0000FF'}}");
        activity.onConfigChanged(changed);
        // The position string is parsed as floats and comes back in Float's form.
        assertEquals("0.0,1.5,-2.25", ShadowVRPlatform.state.get("controllerTranslation"));
        beam = (VRConfigServiceConnector.ControllerBeamAttribute) ShadowVRPlatform.state.get("beam");
        // Swapped colours: the start now has alpha 0x80, 128/255, and the end has none, so 1.
        assertEquals(128 / 255f, beam.mStartColorA, 1e-6f);
        assertEquals(1f, beam.mEndColorA, 0f);
        controller.pause().stop().destroy();
        // Leaves no records for the next test.
        ShadowVRPlatform.reset();
    }
}
