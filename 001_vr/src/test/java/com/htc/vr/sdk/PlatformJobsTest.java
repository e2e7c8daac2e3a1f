/*
 * Exercises the platform work VRActivity does for the runtime: virtual displays for mirroring and
 * screen recording, a volume-key recording to MP4, the audio/video encoder and muxer hand-off, the
 * VR mode service, alarm muting, dimming, vsync, touch-driven viewport moves and the core
 * connection. Shadows replace the natives of VRPlatform, VRVrModeService and VRDispVsync,
 * ActivityClient.setVrMode and the PowerManager sustained-mode check. They record what reaches
 * them in static lists and fields that setUp resets before each test. Activities are brought up in
 * a fixed order: start runs the lifecycle to visible and settles, and ready then delivers config,
 * the verification result and client-ready, and settles again.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.htc.vr.StandIns;
import com.htc.vr.client.VRClientTest;
import com.htc.vr.sdk.frontend.ClientEnvironmentChecker;
import com.htc.vr.sdk.tools.AudioEncoder;
import com.htc.vr.sdk.tools.MediaMuxerWrapper;
import com.htc.vr.sdk.tools.VideoEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The jobs that VRActivity and its platform run on the runtime's behalf. The shadows play the
 * runtime's natives: they hand out virtual display ids and note what reaches them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlatformJobsTest.Runtime.class, PlatformJobsTest.PerformanceManager.class,
        PlatformJobsTest.Vsync.class, PlatformJobsTest.VrManager.class, PlatformJobsTest.SustainedDevice.class})
public class PlatformJobsTest {
    // Holds "add type mode" and "remove index" entries in call order; tests compare the whole
    // list, so both order and count matter.
    static final List<String> calls = new ArrayList<>();

    @Implements(VRPlatform.class)
    public static class Runtime {
        /**
         * Counts adds since setUp, so the first display gets id 1, the second 2, and so on; the
         * "remove 2" entries rely on this.
         */
        static int displays;
        /**
         * Last x, y offset the activity passed, read by the touch test.
         */
        static float[] viewport;

        @Implementation
        protected static void setViewportOffset(float x, float y, boolean supportSvr) {
            viewport = new float[] {x, y};
        }

        @Implementation
        protected static int nativeVirtualDisplayAdd(Surface surface, int type, int mode) {
            calls.add("add " + type + " " + mode);
            return ++displays;
        }

        @Implementation
        protected static void nativeVirtualDisplayRemove(int index) {
            calls.add("remove " + index);
        }
    }

    /** The native VR performance manager, which calls the service back through JNI. */
    @Implements(VRVrModeService.class)
    public static class PerformanceManager {
        /**
         * A list separate from the outer calls, which it hides inside this class, so
         * performance-manager calls never mix with display entries.
         */
        static final List<String> calls = new ArrayList<>();
        /**
         * Captured at native init so the test can call the service's JNI-facing methods directly.
         */
        static VRVrModeService service;
        @RealObject VRVrModeService real;

        @Implementation
        protected boolean nativeInitVRPerformanceManager() {
            service = real;
            return true;
        }

        @Implementation
        protected void nativeResumeVRPerformanceManager() {
            calls.add("perf resume");
        }

        @Implementation
        protected void nativePauseVRPerformanceManager() {
            calls.add("perf pause");
        }

        @Implementation
        protected void nativeDestroyVRPerformanceManager() {
            calls.add("perf destroy");
        }
    }

    /** The runtime's vsync timer, fed from the vsync thread. */
    @Implements(VRDispVsync.class)
    public static class Vsync {
        /**
         * Volatile because the vsync thread writes these fields while the test thread reads them.
         */
        static volatile float rate;
        static volatile long frame;
        static volatile boolean shutdown;

        @Implementation
        protected void initNative(float refreshRate) {
            rate = refreshRate;
        }

        @Implementation
        protected boolean setVsyncTimer(double expectedVsync, long frameNo) {
            frame = frameNo;
            return true;
        }

        @Implementation
        protected void shutdownNative() {
            shutdown = true;
        }
    }

    /** The system's VR manager: it takes a listener only once the user has enabled it. */
    @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
    public static class VrManager {
        /**
         * setVrMode returns 0 while this is set and -1 otherwise; the service reports the -1 as a
         * failed enable.
         */
        static boolean listenerEnabled;

        @Implementation
        protected int setVrMode(IBinder token, boolean enabled, ComponentName listener) {
            return listenerEnabled ? 0 : -1;
        }
    }

    /** A device that supports sustained performance mode. */
    @Implements(PowerManager.class)
    public static class SustainedDevice extends ShadowPowerManager {
        @Implementation
        protected boolean isSustainedPerformanceModeSupported() {
            return true;
        }
    }

    /** An SVR app: the activity's config picks the platform. */
    public static class SvrActivity extends VRActivity {
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        calls.clear();
        PerformanceManager.calls.clear();
        VrManager.listenerEnabled = false;
        // an ActivityClient made by an earlier test class keeps that test's shadow: make a new one
        Object activityClient = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                getClass().getClassLoader(), "android.app.ActivityClient"), "sInstance");
        ReflectionHelpers.setField(activityClient, "mInstance", null);
        // Display ids restart at 1 for each test, as the expected call lists assume.
        Runtime.displays = 0;
        Vsync.frame = 0;
        Vsync.shutdown = false;
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The static config bundle is cleared so one test's config cannot reach another.
        VRBaseServiceConnector.mBundle = null;
        StandIns.register();
    }

    // Settling after visible lets work posted during resume to the platform's handler threads run
    // before the test looks.
    private static <T extends VRActivity> ActivityController<T> start(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).create().start().resume().visible();
        settle();
        return controller;
    }

    /** Runs what is due on every looper, the platform's handler threads included. */
    private static void settle() {
        // Three passes, because work run on one looper can post to a looper already visited in the
        // same pass.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // the vsync thread's Choreographer is never idle
                if (looper.getThread().isAlive() && !"WaveVsync".equals(looper.getThread().getName())) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    // Config comes as key, value pairs; an odd count would throw when config[i + 1] is read.
    private static void ready(VRActivity activity, String... config) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < config.length; i += 2) {
            bundle.putString(config[i], config[i + 1]);
        }
        activity.onConfigChanged(bundle);
        activity.onVrEnvironmentVerifyCompleted(false);
        activity.triggerClientReady();
        settle();
    }

    @Test
    public void mirrorsTheVrScreenOnAPresentationDisplay() {
        // The presentation display must exist before the activity starts, so the mirror can be
        // placed on it once the config arrives.
        VirtualDisplay cast = app.getSystemService(DisplayManager.class).createVirtualDisplay("Cast", 640, 360, 160,
                null, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        ActivityController<VRActivity> controller = start(VRActivity.class);
        VRActivity activity = controller.get();
        List<VRMiracastConnector.MirrorScreenSetting> settings = new ArrayList<>();
        activity.registerMirrorScreenSettingCallback(settings::add);

        // The JSON holds strings; the setting exposes them as a boolean and ints, as the asserts
        // below check.
        ready(activity, "mirror_screen_setting",
                "{\"mirror_screen_enable\":\"true\",\"mirror_screen_type\":\"1\",\"mirror_screen_workaround1\":\"3\"}");

        assertEquals(1, settings.size());
        assertTrue(settings.get(0).enable);
        assertEquals(1, settings.get(0).type);
        assertEquals(3, settings.get(0).workaround1);
        VRPresentation mirror = (VRPresentation) ShadowDialog.getLatestDialog();
        assertTrue(mirror.isShowing());
        assertEquals(cast.getDisplay().getDisplayId(), mirror.getDisplay().getDisplayId());
        // once the mirror's surface has a size, the runtime renders into it
        FrameLayout content = mirror.findViewById(android.R.id.content);
        // The SurfaceView sits two FrameLayouts below the dialog's content view.
        SurfaceView view = (SurfaceView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Until the surface reports a size nothing is added; one surfaceChanged gives exactly one
        // add.
        holder.getCallbacks().forEach(cb -> cb.surfaceChanged(holder, 0, 640, 360));
        assertEquals(List.of("add 1 2"), calls);

        controller.pause();
        assertFalse(mirror.isShowing());
    }

    @Test
    public void screenRecordStartsWhenTheClientIsReadyAndComesBackAfterAPause() {
        ActivityController<VRActivity> controller = start(VRActivity.class);
        VRActivity activity = controller.get();
        VRPlatformInterface platform = ReflectionHelpers.getField(activity, "mVRPlatform");
        Surface surface = new Surface(new SurfaceTexture(0));

        // Requested before the client is ready, so no display is added until ready runs.
        assertTrue(platform.startScreenRecord(surface, 1));
        settle();
        assertEquals(List.of(), calls);
        ready(activity);
        assertEquals(List.of("add 1 1"), calls);

        // Pause removes display 1; resume plus client-ready adds again with id 2, and stopping
        // removes that one, giving the four entries.
        controller.pause();
        controller.resume();
        activity.triggerClientReady();
        settle();
        platform.stopScreenRecord();
        assertEquals(List.of("add 1 1", "remove 1", "add 1 1", "remove 2"), calls);
    }

    @Test
    public void aLongVolumeDownPressRecordsTheVrSceneToAnMp4() {
        // A 64x64 AVC encoder that copies input to output lets VideoEncoder run without a hardware
        // codec.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        File movies = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        ActivityInfo info = new ActivityInfo();
        info.name = SvrActivity.class.getName();
        info.packageName = app.getPackageName();
        info.metaData = new Bundle();
        // The vr_platform metadata selects the SVR platform, so this test's add carries a
        // different type than the default activity's.
        info.metaData.putString("vr_platform", "SVR");
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        ActivityController<SvrActivity> controller = start(SvrActivity.class);
        SvrActivity activity = controller.get();

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // One second of main-looper time between down and up makes the press a long one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(List.of("add 2 1"), calls);

        // The pause/resume cycle removes and re-adds the display, and destroy removes the second;
        // still only one file is written.
        controller.pause().resume();
        controller.pause().stop().destroy();
        assertEquals(List.of("add 2 1", "remove 1", "add 2 1", "remove 2"), calls);
        String[] files = movies.list();
        assertEquals(1, files.length);
        // The name must be Record_, eight digits, a dash, six digits and .mp4.
        assertTrue(files[0], files[0].matches("Record_\\d{8}-\\d{6}\\.mp4"));
    }

    /** A muxer whose sample writes take a while, as they do on a device. */
    @Implements(MediaMuxer.class)
    public static class SlowMuxer extends ShadowMediaMuxer {
        /**
         * Set on the recording thread when a write begins; volatile so the test thread sees it.
         */
        static volatile boolean writing;

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buf, int offset, int size, long pts, int flags) {
            writing = true;
            try {
                // The 200 ms delay widens the window in which stopRecording can run during a
                // write.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buf, offset, size, pts, flags);
        }
    }

    @Test
    @Config(shadows = SlowMuxer.class)
    public void anAudioSampleAheadOfTheVideoTrackWaitsForTheMuxerAndAStopKeepsIt() throws Exception {
        SlowMuxer.writing = false;
        File file = new File(app.getFilesDir(), "av.mp4");
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(file.getPath());
        VideoEncoder video = new VideoEncoder(muxer, 64, 64, 100000);
        AudioEncoder audio = new AudioEncoder(muxer);
        muxer.prepare();

        // the audio encoder has its track and a sample before the video encoder has its track
        audio.start();
        // With the shadow muxer writing sample bytes to the file, the 16-byte length asserted at
        // the end means exactly this sample was kept.
        audio.encode(ByteBuffer.wrap(new byte[16]), 16, 0);
        Thread drain = ReflectionHelpers.getField(audio, "mThread");
        // Waits up to 5 s for the drain thread to park, holding its sample while the muxer still
        // lacks the video track.
        for (int i = 0; i < 500 && drain.isAlive() && drain.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(10);
        }

        // The video track completes the muxer's tracks, which releases the held audio sample into
        // the slow write.
        video.start();
        for (int i = 0; i < 500 && !SlowMuxer.writing; i++) {
            Thread.sleep(10);
        }
        assertTrue(SlowMuxer.writing);
        // stopped while the sample is being written
        muxer.stopRecording();
        assertEquals(16, file.length());
    }

    @Test
    public void stoppingWhileTheMicrophoneFeedsTheEncoderKeepsTheCodecUntilItIsDone() throws Exception {
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(new File(app.getFilesDir(), "a.mp4").getPath());
        // On its first call isRecording stops the encoder and then still reports true, so encode
        // carries on after stop has begun.
        AudioEncoder audio = new AudioEncoder(muxer) {
            boolean checked;

            /** The recording stops right after encode() has found it running. */
            @Override
            public boolean isRecording() {
                if (checked) {
                    return super.isRecording();
                }
                checked = true;
                stop();
                try {
                    ((Thread) ReflectionHelpers.getField(this, "mThread")).join(300);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return true;
            }
        };
        muxer.prepare();
        audio.start();

        audio.encode(ByteBuffer.wrap(new byte[16]), 16, 0);
        Thread drain = ReflectionHelpers.getField(audio, "mThread");
        // The drain thread must end within 5 s despite the stop arriving mid-encode.
        drain.join(5000);
        assertFalse(drain.isAlive());
        muxer.stopRecording();
    }

    @Test
    public void vrModeServiceRunsWithTheClientAndAsksForTheVrListener() throws Exception {
        // With the VR mode feature reported and the server package installed, the activity creates
        // a VRVrModeService, which the shadow captures at native init.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VR_MODE, true);
        PackageInfo server = new PackageInfo();
        server.packageName = StandIns.SERVER;
        shadowOf(app.getPackageManager()).installPackage(server);
        ActivityController<VRActivity> controller = start(VRActivity.class);
        VRActivity activity = controller.get();
        VRVrModeService service = PerformanceManager.service;
        // The hint holds parts separated by &&; the dialog below shows the second part as its
        // message.
        ready(activity, "wavevr_service", "{\"show_enable_notify\":true,\"navigate_to_VR_helper\":true}",
                "enableWaveVRServiceTextHint", "Enable VR&&Turn the VR service on&&Open VR helper");
        assertEquals(List.of("perf resume"), PerformanceManager.calls);

        // the native manager's calls
        assertFalse(service.setVrModeEnable(true));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Turn the VR service on", shadowOf(dialog).getMessage().toString());
        // The positive button sends the user to the VR listener settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_VR_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        VrManager.listenerEnabled = true;
        assertTrue(service.setVrModeEnable(true));
        assertTrue(service.isVrModeEnabled());
        assertTrue(service.setVrModeEnable(false));
        assertFalse(service.isVrModeEnabled());

        // SustainedDevice reports support, so the request sets the window's sustained-performance
        // flag.
        assertTrue(service.setSustainedPerformanceMode(true));
        assertTrue((activity.getWindow().getAttributes().privateFlags
                & WindowManager.LayoutParams.PRIVATE_FLAG_SUSTAINED_PERFORMANCE_MODE) != 0);

        // The first reading returns -1 because there is no earlier sample; after 50 ms a second
        // gives a percentage.
        assertEquals(-1f, service.getCpuUsage(), 0);
        Thread.sleep(50);
        float usage = service.getCpuUsage();
        assertTrue("usage " + usage, usage >= 0 && usage <= 100);

        controller.pause().stop().destroy();
        // Resume, pause and destroy reach the native manager once each, in lifecycle order.
        assertEquals(List.of("perf resume", "perf pause", "perf destroy"), PerformanceManager.calls);
    }

    @Test
    public void alarmIsMutedWhileResumedAndVolumeKeysAreBroadcast() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Alarm starts at 5 and music at 4; resume mutes the alarm, volume-up raises music to 5
        // and the broadcast carries 5, and pause restores the alarm to 5.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        ActivityController<VRActivity> controller = start(VRActivity.class);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        settle();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent notice = sent.get(sent.size() - 1);
        assertEquals("com.htc.vr.core.server.notification.service.receiver", notice.getAction());
        assertEquals(5, notice.getIntExtra("volume_value", -1));

        controller.pause();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void screenIsDimmedOnlyWhileFocused() {
        VRActivity activity = start(VRActivity.class).get();
        ClientEnvironmentChecker checker = ReflectionHelpers.getField(activity, "mEnvironmentChecker");
        float brightness = activity.getWindow().getAttributes().screenBrightness;

        // Dimming is requested, but brightness drops to 0 only while the window has focus and
        // returns to its earlier value when focus is lost.
        checker.setDimScreen(true);
        activity.onWindowFocusChanged(true);
        assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0);
        activity.onWindowFocusChanged(false);
        assertEquals(brightness, activity.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void vsyncFeedsTheRuntimeFromResumeToPause() throws Exception {
        ActivityController<VRActivity> controller = start(VRActivity.class);
        // The refresh rate passed to initNative is the display's rate, 60 here.
        assertEquals(60f, Vsync.rate, 0);
        // The vsync thread is reached through the platform's mVRDispVsync.
        Object vsync = ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "mVRPlatform"), "mVRDispVsync");
        Thread thread = ReflectionHelpers.getField(vsync, "vsyncThread");
        for (int i = 0; i < 500 && Vsync.frame == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(Vsync.frame > 0);

        // Pause ends the vsync thread; only destroy shuts the native timer down.
        controller.pause();
        thread.join(5000);
        assertFalse(thread.isAlive());
        controller.stop().destroy();
        assertTrue(Vsync.shutdown);
    }

    @Test
    public void touchDragMovesTheViewport() {
        VRActivity activity = start(VRActivity.class).get();
        int w = activity.getWindowManager().getDefaultDisplay().getWidth();
        int h = activity.getWindowManager().getDefaultDisplay().getHeight();
        long t = SystemClock.uptimeMillis();

        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 2f, h / 2f, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, w / 2f + w / 20f, h / 2f + h / 10f, 0));

        // A drag of w/20 right and h/10 down from the centre gives (0.05, -0.1): each offset is
        // the move over the screen size, with y's sign flipped.
        assertEquals(0.05f, Runtime.viewport[0], 1e-4);
        assertEquals(-0.1f, Runtime.viewport[1], 1e-4);

        // two fingers put down in the strip give their midpoint, a drag moves on from it, and
        // lifting one leaves the view where it is
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, w / 2f + w / 20f, h / 2f + h / 10f, 0));
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[0].id = 0;
        ids[1].id = 1;
        // The fingers' midpoint is (w/2, h/2 - h/20), which is 0 across and h/20 above the centre,
        // so the viewport becomes (0, 0.05) under the same scaling.
        at[0].x = w / 2f - w / 16f;
        at[0].y = h / 2f - h / 10f;
        at[1].x = w / 2f + w / 16f;
        at[1].y = h / 2f;
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0].x, at[0].y, 0));
        // Index 1 shifted into the action bits marks the second pointer as the one going down or
        // up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(0f, Runtime.viewport[0], 1e-4);
        assertEquals(0.05f, Runtime.viewport[1], 1e-4);

        // Both fingers move w/40 right, so the midpoint moves w/40 and x goes from 0 to 0.025; y
        // stays at 0.05, and lifting a finger leaves both.
        at[0].x += w / 40f;
        at[1].x += w / 40f;
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_UP | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(0.025f, Runtime.viewport[0], 1e-4);
        assertEquals(0.05f, Runtime.viewport[1], 1e-4);
    }

    @Test
    @Config(shadows = VRClientTest.ShadowDetachableFd.class)
    public void coreConnectionWaitsForTheActionsAndHandsOverTheirDescriptor() throws Exception {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        FutureTask<Integer> connection = new FutureTask<>(
                () -> ReflectionHelpers.callStaticMethod(VRCoreBridge.class, "makeConnection"));
        new Thread(connection).start();
        Thread.sleep(50);
        // Still pending after 50 ms shows it waits for the actions.
        assertFalse(connection.isDone());

        VRCoreBridge.setActions(() -> pipe[0]);
        // The result is the raw descriptor number of what the actions returned.
        assertEquals(pipe[0].getFd(), (int) connection.get(5, TimeUnit.SECONDS));
        // Clearing the static actions keeps this pipe from reaching later tests.
        VRCoreBridge.setActions(null);
    }
}
