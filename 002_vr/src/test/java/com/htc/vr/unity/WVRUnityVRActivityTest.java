package com.htc.vr.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.htc.vr.StandIns;
import com.htc.vr.permission.client.GrantedResult;
import com.htc.vr.sdk.VRBaseServiceConnector;
import com.htc.vr.sdk.VRJniBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVRDispVsync.class)
public class WVRUnityVRActivityTest {
    private ActivityController<WVRUnityVRActivity> controller;
    private WVRUnityVRActivity activity;

    @Before
    public void setUp() {
        StandIns.register();
        // a fresh process: none of the connectors' shared config
        ReflectionHelpers.setStaticField(VRBaseServiceConnector.class, "mBundle", null);
        UnityPlayer.sentMessages.clear();
        controller = Robolectric.buildActivity(WVRUnityVRActivity.class);
        // get() only constructs the activity and runs no lifecycle step, so a test can set the app
        // config before it calls setup().
        activity = controller.get();
    }

    /** The runtime's calls, with the mirror-screen setting the OEM config gives. */
    private void startRuntime(int workaround1) {
        Bundle config = new Bundle();
        // The setting is a JSON string with the number quoted; for workaround1 = 1 it reads
        // {"mirror_screen_workaround1":"1"}.
        config.putString("mirror_screen_setting", "{\"mirror_screen_workaround1\":\"" + workaround1 + "\"}");
        activity.onConfigChanged(config);
        activity.onVrEnvironmentVerifyCompleted(false);
        activity.triggerClientReady();
        // the setting is read on the config thread and handed back to the UI thread
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only threads still alive are idled, so a config thread that has already ended is
            // skipped.
            if (looper.getThread().getName().startsWith("VRConfigServiceConnector") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // The main looper runs last, so what the config thread handed back is applied before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static KeyEvent key() {
        return new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
    }

    private static MotionEvent motion() {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 1, 1, 0);
    }

    @Test
    public void unityIsHeldBackUntilTheRuntimeIsVerifiedThenFollowsTheActivity() {
        controller.setup();
        controller.windowFocusChanged(true);
        // The key, touch and low-memory calls made before the runtime is ready are dropped: the
        // list stays empty, and after startRuntime only the held focus and a resume are played.
        activity.onKeyDown(KeyEvent.KEYCODE_A, key());
        activity.onTouchEvent(motion());
        activity.onLowMemory();
        UnityPlayer unity = activity.mUnityPlayer;
        assertEquals(List.of(), unity.calls);

        startRuntime(1);
        assertEquals(List.of("windowFocusChanged(true)", "resume"), unity.calls);
        assertNotNull("shown in the VR layout", unity.getParent());

        unity.calls.clear();
        activity.onKeyUp(KeyEvent.KEYCODE_A, key());
        activity.onGenericMotionEvent(motion());
        // 15 is TRIM_MEMORY_RUNNING_CRITICAL; the activity passes it on to Unity as lowMemory.
        activity.onTrimMemory(15);
        activity.onConfigurationChanged(new Configuration());
        controller.windowFocusChanged(false);
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("injectEvent(KeyEvent)", "injectEvent(MotionEvent)", "lowMemory", "configurationChanged",
                "windowFocusChanged(false)", "pause"), unity.calls);
    }

    @Test
    public void surfaceStatesReachTheEngine() {
        controller.setup();
        SurfaceView surface = (SurfaceView) activity.mUnityPlayer.getChildAt(0);
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                // The frame is empty for every call, so the two changes differ only in the width
                // and height passed: 2880x1600 gives CHANGED_RIGHT and 1600x2880 gives
                // CHANGED_WRONG.
                return new Rect();
            }
        };
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 2880, 1600);
            callback.surfaceChanged(holder, 0, 1600, 2880);
            callback.surfaceDestroyed(holder);
        }
        // No startRuntime in this test: surface states reach the engine's WaveVR object even
        // before the runtime is ready.
        assertEquals(List.of("[WaveVR].signalSurfaceState(CREATED)", "[WaveVR].signalSurfaceState(CHANGED_RIGHT)",
                "[WaveVR].signalSurfaceState(CHANGED_WRONG)", "[WaveVR].signalSurfaceState(DESTROYED)"),
                UnityPlayer.sentMessages);
    }

    @Test
    public void oemConfigIsServedAndItsChangesNotified() {
        Bundle metaData = new Bundle();
        metaData.putString("controller_property", "left");
        // The meta-data given as app config is what getJsonRawData serves before any change; a key
        // absent from it, such as battery_indicator, gives an empty string rather than null.
        StandIns.setAppConfig(metaData);
        controller.setup();
        List<String> notified = new ArrayList<>();
        WVRUnityVRActivity.getInstance().setOEMChangedCB(() -> notified.add(activity.getJsonRawData("controller_property")));

        assertEquals("left", activity.getJsonRawData("controller_property"));
        assertEquals("", activity.getJsonRawData("battery_indicator"));

        Bundle changed = new Bundle();
        changed.putString("controller_property", "right");
        activity.onConfigChanged(changed);
        // The same change is pushed twice but the callback runs once, and it already reads
        // "right", so the new value is in place before the notification and a push that changes
        // nothing is not notified.
        activity.onConfigChanged(changed);
        assertEquals(List.of("right"), notified);
    }

    @Test
    public void configPushedByTheRuntimeOutlastsAPauseAndResume() {
        Bundle metaData = new Bundle();
        metaData.putString("controller_property", "aurora");
        StandIns.setAppConfig(metaData);
        controller.setup();
        startRuntime(1);
        List<String> notified = new ArrayList<>();
        WVRUnityVRActivity.getInstance().setOEMChangedCB(() -> notified.add(activity.getJsonRawData("controller_property")));

        Bundle changed = new Bundle();
        changed.putString("controller_property", "finch");
        activity.onConfigChanged(changed);
        // The pushed "finch" must survive a pause and resume: no notification may bring back the
        // meta-data's "aurora", and "finch" is still the value read afterwards.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notified.toString(), notified.contains("aurora"));
        assertEquals("finch", activity.getJsonRawData("controller_property"));
    }

    @Test
    public void displayAddedWhilePausedFinishes() {
        controller.setup();
        startRuntime(1);
        controller.pause();
        // A second display appearing while paused, with workaround 1, finishes the activity.
        ShadowDisplayManager.addDisplay("w100dp-h100dp");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void displayAddedWhileResumedRelaunchesOnPause() {
        controller.setup();
        startRuntime(1);
        ShadowDisplayManager.addDisplay("w100dp-h100dp");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // A display added while resumed leaves the activity running; the next pause finishes it
        // and starts an intent that filterEquals its own, which is a relaunch.
        controller.pause();
        assertTrue(activity.isFinishing());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.getIntent().filterEquals(relaunch));
    }

    @Test
    public void withoutWorkaroundDisplaysNeitherFinishNorRelaunch() {
        controller.setup();
        // With workaround 0, a display added while resumed and another added while paused cause
        // neither a finish nor a started activity.
        startRuntime(0);
        ShadowDisplayManager.addDisplay("w100dp-h100dp");
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();
        ShadowDisplayManager.addDisplay("w200dp-h100dp");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void displayRemovedWhilePausedWithoutWorkaroundFinishesOnceTheSettingTurnsItOn() {
        // The second display exists before setup, so its removal is the change. With workaround 0
        // the removal leaves the activity running, but the later startRuntime(1) finishes it.
        int second = ShadowDisplayManager.addDisplay("w100dp-h100dp");
        controller.setup();
        startRuntime(0);
        controller.pause();
        ShadowDisplayManager.removeDisplay(second);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        controller.resume();
        startRuntime(1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionResultsReachTheCallback() {
        List<GrantedResult> results = new ArrayList<>();
        WVRUnityVRActivity.getInstance().setRequestPermissionCallback(results::add);
        String[] permissions = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        // Grant codes become booleans in the same order: PERMISSION_GRANTED (0) gives true and
        // PERMISSION_DENIED (-1) gives false; the request code is not checked.
        activity.onRequestPermissionsResult(1, permissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertArrayEquals(permissions, results.get(0).permissions);
        assertArrayEquals(new boolean[] {true, false}, results.get(0).granted);
    }

    /**
     * Counts onVRActivityDestroy calls in place of the native bridge. The count is static, so the
     * test zeroes it after startRuntime to count only what finishing causes.
     */
    @Implements(VRJniBridge.class)
    public static class ShadowVRJniBridge {
        static int stops;

        @Implementation
        protected static void onVRActivityDestroy() {
            stops++;
        }
    }

    @Test
    @Config(shadows = ShadowVRJniBridge.class)
    public void finishingStopsTheRuntimeAndQuitsUnity() {
        controller.setup();
        startRuntime(1);
        ShadowVRJniBridge.stops = 0;
        activity.finish();
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowVRJniBridge.stops);
        // Only resume, pause and quit appear, because focus was never given in this test and
        // setup() alone sends Unity nothing; quit follows the finishing pause.
        assertEquals(List.of("resume", "pause", "quit"), activity.mUnityPlayer.calls);
        // The finishing path also kills the app's own process, which ShadowProcess records instead
        // of dying.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
