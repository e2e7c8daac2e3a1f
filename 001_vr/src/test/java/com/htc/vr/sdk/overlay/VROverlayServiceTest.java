/*
 * Runs a VR activity and overlay services together in one Robolectric process. setUp starts the
 * activity with an app config holding a loading animation and a 300 ms fade-out, and
 * startOverlayApp builds the app's service and reports the activity's resume so the service gets
 * its overlay. Tests then call the activity's runtime callbacks (rays, buttons, tracking,
 * pass-through) and read the results from the service's events, the overlay's getters and
 * ShadowVRPlatform.state. Some tests wait on real threads, such as the gaze dwell timer, by
 * sleeping and idling the main looper in bounded loops.
 */
package com.htc.vr.sdk.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.htc.vr.StandIns;
import com.htc.vr.core.server.VROverlayServiceManager;
import com.htc.vr.sdk.ShadowVRPlatform;
import com.htc.vr.sdk.VRActivityTest;
import com.htc.vr.sdk.util.ServiceRebindableConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A VR activity and an overlay app in one process, talking through the overlay manager stand-in;
 * the runtime's calls on the activity are made by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVRPlatform.class)
public class VROverlayServiceTest {

    /** An overlay app as a developer writes one: one overlay of the type asked, with one button. */
    public static class AppOverlayService extends VROverlayService {
        /**
         * Static because Robolectric builds the service with its no-argument constructor;
         * startOverlayApp sets it before each build.
         */
        static VROverlayType type = VROverlayType.Customize;
        /**
         * "resume", "pause", "click" and hover entries in order; tests compare the list or count
         * clicks.
         */
        final List<String> events = new ArrayList<>();
        VROverlay overlay;
        VROverlayError lastError;

        @Override
        protected void onVROverlayResume() {
            events.add("resume");
            // Asked on each resume, so after a pause and resume app.overlay is the newly returned
            // overlay.
            overlay = getVROverlay(new VROverlayParams(type));
            // a 400 x 200 panel with a 200 x 100 button at its top left
            FrameLayout panel = new FrameLayout(this);
            panel.setLayoutParams(new ViewGroup.LayoutParams(400, 200));
            View button = new View(this);
            button.setLayoutParams(new ViewGroup.LayoutParams(200, 100));
            button.setOnClickListener(v -> events.add("click"));
            // Coordinates are cut to ints, so a hover at 100.0, 50.0 logs as "100,50".
            button.setOnHoverListener((v, e) -> events.add(MotionEvent.actionToString(e.getAction()) + " " + (int) e.getX() + "," + (int) e.getY()));
            panel.addView(button);
            // Keyboard and customize overlays have separate showOverlay methods, hence the cast by
            // type.
            if (overlay instanceof VRKeyboardOverlay) {
                ((VRKeyboardOverlay) overlay).showOverlay(panel);
            } else {
                ((VRCustomizeOverlay) overlay).showOverlay(panel);
            }
        }

        @Override
        protected void onPreDrawError(VROverlayError error) {
            super.onPreDrawError(error);
            // Kept so a test can check the error after the base class handled it.
            lastError = error;
        }

        @Override
        protected void onVROverlayPause() {
            super.onVROverlayPause();
            events.add("pause");
        }
    }

    /** A render thread without an EGL context. */
    @Implements(EGL14.class)
    public static class NoEglContext {
        @Implementation
        protected static EGLContext eglGetCurrentContext() {
            // Used with @Config on one test so the overlay code finds no EGL context and sends
            // views as bitmaps, which that test checks.
            return EGL14.EGL_NO_CONTEXT;
        }
    }

    StandIns standIns;
    ActivityController<VRActivityTest.AppActivity> vr;
    VRActivityTest.AppActivity activity;

    @Before
    public void setUp() {
        // Before register, so overlay ids start again at 1 and no earlier test's records remain.
        ShadowVRPlatform.reset();
        standIns = StandIns.register();
        // the loading animation the app's config declares: one frame
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Bundle config = new Bundle();
        // NO_WRAP keeps the Base64 on one line inside the quoted value.
        config.putString("Loading", "{Loading:['" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "']}");
        config.putString("fadeout_duration", "300");
        StandIns.setAppConfig(config);
        vr = Robolectric.buildActivity(VRActivityTest.AppActivity.class);
        activity = vr.create().start().resume().get();
        idle();
        // The runtime's two startup calls, in this order; client ready is when the first loading
        // frame goes out.
        activity.onVrEnvironmentVerifyCompleted(false);
        activity.triggerClientReady();
    }

    static void idle() {
        // Runs every main-looper task now due; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    AppOverlayService startOverlayApp(VROverlayType type) {
        AppOverlayService.type = type;
        // idle runs the service's main-looper work from create before the activity reports its
        // resume.
        AppOverlayService app = Robolectric.buildService(AppOverlayService.class).create().get();
        idle();
        // The activity's resume, passed on, is what calls the app's onVROverlayResume and so
        // creates its overlay.
        activity.onVROverlayResume();
        idle();
        return app;
    }

    @Test
    public void overlayAppShowsItsViewInTheVrActivityAndFollowsItsInput() throws Exception {
        AppOverlayService app = startOverlayApp(VROverlayType.Customize);
        int id = app.overlay.getOverlayId();
        assertEquals(VRActivityStatus.ON_RESUME, app.vrActivityStatus);
        assertEquals(true, ShadowVRPlatform.state.get("shown:" + id));
        // The width is sent as a ratio: the panel's 400 px over 1440, about 0.278.
        assertEquals(400 / 1440f, (Float) ShadowVRPlatform.state.get("width:" + id), 1e-6f);

        // the runtime's ray on the button, then on it again, then the trigger released
        activity.onRayEvent(id, 0.25f, 0.75f, 0);
        // The first ray, 0.25, 0.75, maps onto the 400 x 200 panel with y flipped: 0.25 × 400 =
        // 100 and (1 − 0.75) × 200 = 50, inside the 200 x 100 button; this one gives x 0.375 × 400
        // = 150.
        activity.onRayEvent(id, 0.375f, 0.75f, 0);
        activity.onButtonEvent(3001, 4, 0);
        assertEquals("[resume, ACTION_HOVER_ENTER 100,50, ACTION_HOVER_MOVE 150,50, click]", app.events.toString());

        vr.pause();
        idle();
        assertEquals(-1, app.overlay.getOverlayId());
        // the overlay manager restarts meanwhile: both sides reconnect to the new one
        VROverlayServiceManager restarted = new VROverlayServiceManager();
        ComponentName server = new ComponentName(StandIns.SERVER, StandIns.SERVER + ".VROverlayServiceManager");
        for (ServiceConnection c : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            // Matches the class and its nested or anonymous subclasses by name prefix; only those
            // connections get the restart.
            if (c.getClass().getName().startsWith(ServiceRebindableConnection.class.getName())) {
                // Disconnect first, then connect to the new manager object, in the order a service
                // restart delivers them.
                c.onServiceDisconnected(server);
                c.onServiceConnected(server, restarted);
            }
        }
        vr.resume();
        // Client ready and the overlay resume are repeated for the new manager.
        activity.triggerClientReady();
        activity.onVROverlayResume();
        idle();
        // Indexes 4 and 5: the first four entries are resume, two hovers and the click.
        assertEquals("[pause, resume]", app.events.subList(4, 6).toString());
        assertEquals(true, ShadowVRPlatform.state.get("shown:" + app.overlay.getOverlayId()));
        // the new manager reaches the activity's callback
        assertEquals(3001094, restarted.getClientVersion());
        vr.pause().stop().destroy();
        idle();
        assertEquals(VRActivityStatus.ON_DESTROYED, app.vrActivityStatus);
    }

    @Test
    public void cameraOverlayServiceFollowsTheActivityAndTakesItsParameters() throws Exception {
        // Gives the process a back camera before the service is created.
        StandIns.addBackCamera();
        ServiceController<VRCameraOverlayService> service = Robolectric.buildService(VRCameraOverlayService.class).create();
        idle();
        activity.onVROverlayResume();
        idle();
        assertEquals(VRActivityStatus.ON_RESUME, service.get().vrActivityStatus);

        Bundle circle = new Bundle();
        circle.putString("displayStyle", "circle");
        // onBind(null) returns the binder for the camera API; the parameter takes effect after
        // idle.
        IVROverlayCameraApi.Stub.asInterface(service.get().onBind(null)).setParameter(circle);
        idle();
        assertEquals(VRCameraOverlayService.DISPLAYSTYLE_CIRCLE, service.get().mDisplayStyle);
        vr.pause();
        idle();
        assertEquals(VRActivityStatus.ON_PAUSE, service.get().vrActivityStatus);
    }

    @Test
    public void activityServesCommandsOfTheRuntimeAndOfOverlayApps() {
        // pass-through, as the runtime switches it
        assertTrue(activity.onPassThroughStatusChanged(2, false));
        activity.onPassThroughStatusChanged(1, false);
        assertTrue(standIns.overlayManager.passThrough.shown);
        activity.onPassThroughStatusChanged(3, false);
        assertEquals(false, standIns.overlayManager.passThrough.started);

        // the loading animation runs while tracking is lost: one frame at client ready, then one per slide
        idle();
        assertEquals(1, ShadowVRPlatform.state.get("loading"));
        activity.onHMDLostTracking(true);
        // runOneTask runs one queued main-looper task at a time, at most 20, until the count
        // reaches 3: the frame at client ready plus two slides.
        for (int i = 0; i < 20 && !Integer.valueOf(3).equals(ShadowVRPlatform.state.get("loading")); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        activity.onHMDLostTracking(false);
        idle();
        // Still 3 after tracking is back and the queue is idle, so no slides run once tracking
        // returns.
        assertEquals(3, ShadowVRPlatform.state.get("loading"));

        AppOverlayService app = startOverlayApp(VROverlayType.Customize);
        assertEquals(VROverlayError.None, app.triggerRecenter());
        // The first recenter since reset(), so the count is 1.
        assertEquals(1, ShadowVRPlatform.state.get("recenter"));
        assertEquals(VROverlayError.None, app.setShowShadow(true));
        assertEquals(true, ShadowVRPlatform.state.get("shadow:" + app.overlay.getOverlayId()));

        // fade out for the config's 300 ms, then start
        List<String> started = new ArrayList<>();
        Runnable start = () -> started.add("started");
        // before and after bracket the call, since the posted time is uptime plus the delay and
        // uptime can move during the call.
        long before = SystemClock.uptimeMillis();
        app.doVRStartActivity(start);
        long after = SystemClock.uptimeMillis();
        // Fade-out enabled as 1 before the delayed start.
        assertEquals(1, ShadowVRPlatform.state.get("fade"));
        // The queue's head message, read by reflection; the loop walks its next links to the
        // message whose callback is start.
        Message posted = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        while (posted.getCallback() != start) {
            posted = ReflectionHelpers.getField(posted, "next");
        }
        // the clock may move meanwhile (frames of other threads)
        assertTrue(posted.getWhen() >= before + 300 && posted.getWhen() <= after + 300);
        // Advancing the clock by 300 ms makes the delayed start due and runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(List.of("started"), started);
    }

    @Test
    public void interactionModeOfTheRuntimeReachesTheOverlayApp() {
        AppOverlayService app = startOverlayApp(VROverlayType.Customize);
        activity.onInteractionModeChange(VROverlay.MODE_TYPE_CONTROLLER);
        idle();
        assertEquals(VROverlay.MODE_TYPE_CONTROLLER, app.mInteractionMode);
    }

    @Test
    public void customizeOverlaySetsColourAlphaPoseAndPosition() {
        VRCustomizeOverlay overlay = (VRCustomizeOverlay) startOverlayApp(VROverlayType.Customize).overlay;
        int id = overlay.getOverlayId();

        assertEquals(VROverlayError.None, overlay.setBlendOverlayColor(0.2f, 0.4f, 0.6f));
        // Green 1.4 is refused, and the getter below still reads the first colour.
        assertEquals(VROverlayError.RequestFailed, overlay.setBlendOverlayColor(0.2f, 1.4f, 0.6f));
        VROverlayBlendColor color = overlay.getBlendOverlayColor();
        assertEquals("0.2 0.4 0.6 None", color.getRed() + " " + color.getGreen() + " " + color.getBlue() + " " + color.getError());
        assertEquals("[0.2, 0.4, 0.6]", java.util.Arrays.toString((float[]) ShadowVRPlatform.state.get("color:" + id)));
        assertEquals(VROverlayError.None, overlay.setBlendOverlayAlpha(0.5f));
        assertEquals(0.5f, overlay.getBlendOverlayAlpha(), 0f);

        // Six values are refused and seven taken; a pose leaves the transform type None.
        assertEquals(VROverlayError.InvalidParameter, overlay.setOverlayPose(new double[6]));
        assertEquals(VROverlayError.None, overlay.setOverlayPose(new double[] {0, 0, -1, 0, 0, 0, 1}));
        assertEquals(VROverlayTransformType.None, overlay.getOverlayTransformType());
        assertEquals(VROverlayError.None, overlay.setOverlayAbsolutePosition(new double[] {0, 1, -2}));
        assertEquals(VROverlayTransformType.Absolute, overlay.getOverlayTransformType());
        // No fixed position was set yet, so the native getter returns null and this read fails.
        assertEquals(VROverlayError.RequestFailed, overlay.getOverlayFixedPosition().getError());
        assertEquals(VROverlayError.None, overlay.setOverlayFixedPosition(new double[] {0.5, 0, -1}));
        assertEquals(VROverlayTransformType.Fixed, overlay.getOverlayTransformType());
        assertEquals(VROverlayError.None, overlay.getOverlayFixedPosition().getError());
        // X and Z are the first and third values handed to setOverlayFixedPosition.
        assertEquals(0.5f, overlay.getOverlayFixedPosition().X, 0f);
        assertEquals(-1f, overlay.getOverlayFixedPosition().Z, 0f);
    }

    @Test
    @Config(shadows = NoEglContext.class)
    public void withoutSurfacesViewsGoAsBitmapsAndAViewWithNoWidthIsRefused() {
        AppOverlayService app = startOverlayApp(VROverlayType.Customize);
        // Without a context the panel goes as a 400 x 200 bitmap.
        assertEquals("400x200", ShadowVRPlatform.state.get("bitmap:" + app.overlay.getOverlayId()));

        View empty = new View(app);
        // Zero width, so showOverlay reports InvalidView through onPreDrawError.
        empty.setLayoutParams(new ViewGroup.LayoutParams(0, 100));
        ((VRCustomizeOverlay) app.overlay).showOverlay(empty);
        assertEquals(VROverlayError.InvalidView, app.lastError);
    }

    @Test
    public void keyboardGazeDwellEndsWhenTheOverlayIsHiddenOrPaused() throws Exception {
        AppOverlayService app = startOverlayApp(VROverlayType.Keyboard);
        VRKeyboardOverlay keyboard = (VRKeyboardOverlay) app.overlay;
        int id = keyboard.getOverlayId();
        // the gaze enters the key, then the overlay is hidden: no click comes after the dwell time
        activity.onRayEvent(id, 0.25f, 0.75f, -1);
        // The gaze, device -1, is at 0.25, 0.75, the point 100,50 on the button, when the overlay
        // is hidden.
        keyboard.hideOverlay();
        // Waits up to about 5 s for a first click that must not come.
        dwell(app, 1);
        assertEquals(0, Collections.frequency(app.events, "click"));
        // shown again, the gaze on the same key dwells anew and clicks
        keyboard.showOverlay(keyboard.getOverlayView());
        activity.onRayEvent(id, 0.25f, 0.75f, -1);
        dwell(app, 1);
        assertEquals(1, Collections.frequency(app.events, "click"));
        // (the dwell's timer thread ends just after its click)
        Thread.sleep(200);
        // the gaze leaves the key and enters it again, then the VR activity pauses: no click
        activity.onRayEvent(id, 0.75f, 0.25f, -1);
        // The previous ray, 0.75, 0.25, maps to 300,150, outside the 200 x 100 button; this one
        // enters it again.
        activity.onRayEvent(id, 0.25f, 0.75f, -1);
        vr.pause();
        idle();
        // Waits up to about 5 s for a second click; the count must stay 1.
        dwell(app, 2);
        assertEquals(1, Collections.frequency(app.events, "click"));
    }

    /** Waits, longer than a gaze dwell of about 2 s, until the app has the given count of clicks. */
    static void dwell(AppOverlayService app, int clicks) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s; each round idles the main looper so work posted
        // there, such as a click, can run.
        for (int i = 0; i < 100 && Collections.frequency(app.events, "click") < clicks; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void imageSliderClosesTheAssetItReads() {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // The asset manager's reference count before the read; an asset left open would leave it
        // higher.
        int open = ReflectionHelpers.getField(assets, "mNumRefs");
        ImageSlider slider = new ImageSlider(RuntimeEnvironment.getApplication(), 1, 1, "images/android-logo-mask", ".png");
        assertNotNull(slider.getBitmapFromAsset("images/android-logo-mask.png"));
        assertEquals(open, (int) ReflectionHelpers.getField(assets, "mNumRefs"));
    }

    @Test
    public void keyboardClicksTheKeyTheGazeDwellsOn() throws Exception {
        AppOverlayService app = startOverlayApp(VROverlayType.Keyboard);
        int id = app.overlay.getOverlayId();
        // gaze (device -1) enters the key and moves on it; after about 2 s of dwell it clicks
        activity.onRayEvent(id, 0.25f, 0.75f, -1);
        activity.onRayEvent(id, 0.375f, 0.75f, -1);
        // Same bounded wait as dwell(), up to about 5 s for the click.
        for (int i = 0; i < 100 && !app.events.contains("click"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("[resume, ACTION_HOVER_ENTER 100,50, ACTION_HOVER_MOVE 150,50, click]", app.events.toString());

        // the controller's trigger pressed and released on the key clicks it once
        activity.onRayEvent(id, 0.375f, 0.75f, 0);
        // Device 0 on the ray above is the controller, not the gaze's -1.
        activity.onButtonEvent(3000, 4, 0);
        activity.onButtonEvent(3001, 4, 0);
        idle();
        // One click from the gaze dwell and one from the press and release.
        assertEquals(2, java.util.Collections.frequency(app.events, "click"));
    }

    @Test
    @Config(shadows = {com.htc.vr.sdk.CameraTest.ShadowPlanes.class, com.htc.vr.sdk.CameraTest.ShadowScriptInput.class})
    public void cameraOverlayServiceHandsPlanarFramesOnAsNv21AndReleasesAllAtDestroy() throws Exception {
        // Static queue: clears frames other tests left.
        com.htc.vr.sdk.CameraTest.ShadowScriptInput.inputs.clear();
        StandIns.addBackCamera();
        ServiceController<VRCameraOverlayService> service = Robolectric.buildService(VRCameraOverlayService.class).create();
        // a planar 1280x720 frame with Y 1, U 2 and V 3: V and U interleave after the luma
        android.view.Surface camera = service.get().getImageReaderSurface();
        // Posting an empty canvas sends one frame to the service's image reader.
        camera.unlockCanvasAndPost(camera.lockCanvas(null));
        // Waits up to 5 s; null if no frame was converted.
        byte[] nv21 = com.htc.vr.sdk.CameraTest.ShadowScriptInput.inputs.poll(5, java.util.concurrent.TimeUnit.SECONDS);
        int luma = 1280 * 720;
        // NV21 has a full-size luma plane plus one V,U pair for each 2 x 2 block: 921600 + 460800
        // = 1382400 bytes.
        assertEquals(luma * 3 / 2, nv21.length);
        // Last luma byte 1, then V 3 and U 2 as the first pair, and the buffer ends with a U, 2.
        assertEquals("1 3 2 2", nv21[luma - 1] + " " + nv21[luma] + " " + nv21[luma + 1] + " " + nv21[nv21.length - 1]);

        // Read before destroy, so their state can be checked afterwards.
        android.os.HandlerThread frameThread = ReflectionHelpers.getField(service.get(), "mBackgroundThread");
        android.renderscript.RenderScript rs = ReflectionHelpers.getField(service.get(), "mRs");
        service.destroy();
        // Waits at most 5 s for the frame thread to end.
        frameThread.join(5000);
        assertEquals(false, frameThread.isAlive());
        // Robolectric's RenderScript shadow reports whether destroy() was called.
        assertTrue(((org.robolectric.shadows.ShadowRenderScript) org.robolectric.shadow.api.Shadow.extract(rs)).isDestroyed());
    }
}
