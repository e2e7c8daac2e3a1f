package com.htc.vr.unity;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.htc.vr.StandIns;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start (see the README): brings the Unity activity up under Robolectric with the stand-ins
 * registered, plays the runtime's verify and ready and the system's surface callbacks, then pauses
 * and finishes it. Its log goes to stdout. Surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVRDispVsync.class)
public class WVRUnityVRActivityStart {
    private static void step(String what) {
        System.out.println("==== " + what);
    }

    @Test
    public void start() {
        // Sending ShadowLog to stdout interleaves the activity's Android log with the banners.
        ShadowLog.stream = System.out;
        StandIns.register();
        step("create, start, resume, focus: Unity waits for the runtime");
        ActivityController<WVRUnityVRActivity> controller = Robolectric.buildActivity(WVRUnityVRActivity.class);
        // setup() runs create, start and resume, and focus is given right away, so the next print
        // shows what Unity received before the runtime answered.
        WVRUnityVRActivity activity = controller.setup().windowFocusChanged(true).get();
        UnityPlayer unity = activity.mUnityPlayer;
        step("Unity calls so far: " + unity.calls);

        step("the runtime: environment verified, client ready");
        activity.onVrEnvironmentVerifyCompleted(false);
        activity.triggerClientReady();
        // Runs what the verify and ready calls posted to the main looper, before Unity's calls are
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        step("Unity calls so far: " + unity.calls);

        step("the system: Unity's surface is created and sized 2880x1600, then 1600x2880");
        SurfaceView surface = (SurfaceView) unity.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            // Each call gets its own holder whose frame matches the size passed, so a callback
            // that reads the frame and one that reads the arguments see the same numbers; the
            // created surface reports 0x0.
            callback.surfaceCreated(frame(0, 0));
            callback.surfaceChanged(frame(2880, 1600), 0, 2880, 1600);
            callback.surfaceChanged(frame(1600, 2880), 0, 1600, 2880);
        }
        step("messages to the engine: " + UnityPlayer.sentMessages);

        step("pause");
        controller.pause();
        step("resume");
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();

        step("finish: the runtime is told to stop and Unity quits");
        activity.finish();
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        step("Unity calls: " + unity.calls);
    }

    /**
     * For example, frame(2880, 1600) reports a Rect from 0,0 to 2880,1600 from getSurfaceFrame.
     */
    private static SurfaceHolder frame(int width, int height) {
        return new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, width, height);
            }
        };
    }
}
