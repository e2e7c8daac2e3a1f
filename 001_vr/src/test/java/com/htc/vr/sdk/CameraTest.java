/*
 * Drives the client camera paths under Robolectric: a VRClient bound to an in-process
 * VRClientService, VRClientCameraManager as the native runtime calls it against either the server
 * camera or the device's own camera, and VRAndroidCamera2 directly. Shadows replace what
 * Robolectric lacks or what the test must observe. The native frame and pause callbacks fill the
 * static frames and pauses collections, image planes are built with known byte values, and each
 * repeating capture request pushes one frame. setUp empties those collections, resets the padding
 * and releases the manager singleton, so each test starts fresh.
 */
package com.htc.vr.sdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.renderscript.Allocation;
import android.view.Surface;
import com.htc.vr.StandIns;
import com.htc.vr.VRCameraInfo;
import com.htc.vr.client.VRCamera;
import com.htc.vr.client.VRClient;
import com.htc.vr.core.IVRCameraListener;
import com.htc.vr.core.server.CameraService;
import com.htc.vr.core.server.VRClientService;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraTest.ShadowRuntime.class, CameraTest.ShadowPlanes.class, CameraTest.ShadowDevice.class,
        CameraTest.ShadowSession.class})
public class CameraTest {
    // Each frame ShadowRuntime receives from the manager goes here; the queue is blocking so a
    // test can wait for a frame delivered on another thread.
    static final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    // The pause flags ShadowRuntime receives, in order; onPause then onResume records true then
    // false.
    static final List<Boolean> pauses = new ArrayList<>();
    /** The looper the frames arrive on. */
    static volatile Looper frameLooper;
    private final Application app = RuntimeEnvironment.getApplication();
    // One server per test instance; tests reach into its cameraService to inspect or replace the
    // camera the client sees.
    private final VRClientService server = new VRClientService();

    @Before
    public void setUp() {
        frames.clear();
        pauses.clear();
        ShadowPlanes.padding = 0;
        // The camera manager is a process-wide singleton, so releasing it keeps one test's manager
        // and camera out of the next.
        VRClientCameraManager.releaseVRCameraManager();
    }

    private VRClient client() throws Exception {
        // Routes the bind for the server's VRClientService component to this test's server object.
        // The connection arrives on the main looper, so it is idled before the five-second wait.
        StandIns.bind(new ComponentName(StandIns.SERVER, StandIns.SERVER + ".VRClientService"), server, null);
        CompletableFuture<VRClient> client = VRClient.bindAsync(app);
        shadowOf(Looper.getMainLooper()).idle();
        return client.get(5, SECONDS);
    }

    /** The missing glue (VR) handed the server's camera manager over; the test plays it. */
    private VRClientCameraManager remoteManager() throws Exception {
        VRClient client = client();
        // Initialises the singleton with the server camera manager's binder as an already
        // completed future, so the manager is backed by the remote camera.
        VRClientCameraManager.initVRCameraManagerAsync(app,
                CompletableFuture.completedFuture(client.getCameraManager().getMBinder()));
        return VRClientCameraManager.getVRCameraManager();
    }

    @Test
    public void serverCameraGivesItsInfoAndTakesASurface() throws Exception {
        // acquireFirst completes asynchronously; the five-second bound turns a lost reply into a
        // failure instead of a hang.
        VRCamera camera = client().getCameraManager().acquireFirst().get(5, SECONDS);
        VRCameraInfo info = camera.getVRCameraInfo();
        assertEquals(server.cameraService.camera.info, info);

        Surface surface = new Surface(new android.graphics.SurfaceTexture(0));
        camera.attachSurface(surface);
        // Copying the values into a list checks both that exactly one surface is registered and
        // that it is this one.
        assertEquals(List.of(surface), List.copyOf(server.cameraService.camera.surfaces.values()));
        camera.detachSurface();
        assertTrue(server.cameraService.camera.surfaces.isEmpty());
    }

    @Test
    public void nativePassThroughGetsPackedFramesAndFollowsPauseAndResume() throws Exception {
        CameraService.Camera camera = server.cameraService.camera;
        VRClientCameraManager manager = remoteManager();
        manager.onResume();
        // The native runtime's calls.
        assertTrue(manager.hasCameraBinder());
        // Without the CAMERA permission the start returns false, so the permission is granted only
        // after this check.
        assertFalse("needs the CAMERA permission", manager.startCameraFromNative());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(640, manager.getCameraImageWidth());
        assertEquals(480, manager.getCameraImageHeight());
        assertEquals(1, manager.getCameraImageType());
        assertArrayEquals(camera.intrinsic, manager.getCameraIntrinsic(), 0f);
        assertTrue(manager.startCameraFromNative());
        assertEquals(1, camera.surfaces.size());

        // deliverFrame pushes one frame into the registered surface; the manager packs it and
        // passes it to ShadowRuntime.
        camera.deliverFrame();
        byte[] frame = frames.poll(5, SECONDS);
        // A packed YUV 4:2:0 frame holds width*height luma bytes plus a quarter of that for each
        // chroma plane: 640*480*3/2 = 460800.
        assertEquals(640 * 480 * 3 / 2, frame.length);
        // ShadowPlanes fills Y with 1, U with 2 and V with 3. Byte 0, byte 307200 just past the
        // luma plane, and the last byte therefore each identify one plane.
        assertEquals(1, frame[0]);
        assertEquals(2, frame[640 * 480]);
        assertEquals(3, frame[frame.length - 1]);

        // Pausing detaches the surface from the server camera and resuming reattaches it; each
        // change is reported to the native side, giving true then false.
        manager.onPause();
        assertTrue(camera.surfaces.isEmpty());
        manager.onResume();
        assertEquals(1, camera.surfaces.size());
        assertEquals(List.of(true, false), pauses);

        manager.stopCameraFromNative();
        assertTrue(camera.surfaces.isEmpty());
    }

    @Test
    public void failedStartCanBeRetried() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The first registration throws DeadObjectException and later ones succeed, so the first
        // start fails and the retry must not stay stuck on that failure.
        CameraService.Camera dying = new CameraService.Camera() {
            boolean dead = true;

            @Override
            public void registerImageUpdateSurface(IBinder token, Surface surface) throws RemoteException {
                if (dead) {
                    dead = false;
                    throw new DeadObjectException();
                }
                super.registerImageUpdateSurface(token, surface);
            }
        };
        server.cameraService.camera = dying;
        VRClientCameraManager manager = remoteManager();
        assertEquals(640, manager.getCameraImageWidth());
        assertFalse(manager.startCameraFromNative());
        assertTrue(manager.startCameraFromNative());
        assertEquals(1, dying.surfaces.size());
    }

    @Test
    public void localCameraFramesWithoutServerCamera() throws Exception {
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Camera 0 faces front. Camera 1 faces back and offers three sizes. The expected width,
        // height and intrinsics all come from camera 1 at 1280x720, although 1280x960 is listed
        // too.
        shadowOf(cameras).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_FRONT,
                new float[] {9, 9, 9, 9, 9}, new android.util.Size(1280, 720)));
        float[] intrinsic = {500, 500, 640, 360, 0};
        shadowOf(cameras).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_BACK, intrinsic,
                new android.util.Size(640, 480), new android.util.Size(1280, 960), new android.util.Size(1280, 720)));
        // A future completed with null gives the manager no server binder, so it uses the device
        // camera and hasCameraBinder is false.
        VRClientCameraManager.initVRCameraManagerAsync(app, CompletableFuture.completedFuture(null));
        VRClientCameraManager manager = VRClientCameraManager.getVRCameraManager();

        assertFalse(manager.hasCameraBinder());
        assertEquals(1280, manager.getCameraImageWidth());
        assertEquals(720, manager.getCameraImageHeight());
        assertArrayEquals(intrinsic, manager.getCameraIntrinsic(), 0f);
        assertTrue(manager.startCameraFromNative());
        // Local frames come through camera2 callbacks on loopers, so awaitFrame keeps idling the
        // main looper rather than polling once.
        byte[] frame = awaitFrame();
        assertEquals(1280 * 720 * 3 / 2, frame.length);
        // The U plane starts right after the 1280*720 = 921600 luma bytes, and ShadowPlanes fills
        // it with 2.
        assertEquals(2, frame[1280 * 720]);

        manager.stopCameraFromNative();
        // A start after a stop must succeed again, so stopping has to leave the local camera
        // reusable.
        assertTrue(manager.startCameraFromNative());
        manager.stopCameraFromNative();
    }

    @Test
    public void serverCameraStartsUnaskedAndStopsWithAFrameQueuedOrTheCameraGone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraService.Camera camera = server.cameraService.camera;
        VRClientCameraManager manager = remoteManager();
        // started before anything asked for the image size
        assertTrue(manager.startCameraFromNative());
        camera.deliverFrame();
        assertNotNull(frames.poll(5, SECONDS));

        // stopped while the frame thread is busy and the next frame waits behind
        CountDownLatch busy = new CountDownLatch(1);
        // frameLooper was recorded from the first frame. This task blocks that looper until busy
        // is released, so the next delivered frame waits in its queue while stop runs.
        new Handler(frameLooper).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        camera.deliverFrame();
        // Running stop on a daemon thread lets a stop that never returns fail through join's
        // timeout instead of hanging the test.
        Thread stop = background(manager::stopCameraFromNative);
        // Polls for up to about a second until the stop thread parks, so busy is released only
        // once stop is already waiting with a frame queued.
        for (int i = 0; i < 100 && stop.getState() != Thread.State.WAITING; i++) Thread.sleep(10);
        busy.countDown();
        stop.join(5000);
        assertFalse("stop returns with a frame queued", stop.isAlive());

        // stopped after the server took the camera away; it starts again once the camera is back
        assertTrue(manager.startCameraFromNative());
        // Every registered listener is told the camera went away before the stop, the way the
        // server reports it.
        for (IVRCameraListener listener : server.cameraService.listeners) listener.onCameraUnavailable(camera);
        stop = background(manager::stopCameraFromNative);
        stop.join(5000);
        assertFalse("stop returns with the camera gone", stop.isAlive());
        // Once the camera is reported available again, a new start must register exactly one
        // surface.
        for (IVRCameraListener listener : server.cameraService.listeners) listener.onCameraAvailable(camera);
        assertTrue(manager.startCameraFromNative());
        assertEquals(1, camera.surfaces.size());
    }

    @Test
    public void paddedPlanarFramesArePackedLikeTightOnes() throws Exception {
        // Each plane row is followed by 64 zero bytes. Frames from the server camera and from
        // VRAndroidCamera2 must still come out in the tight layout.
        ShadowPlanes.padding = 64;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        VRClientCameraManager remote = remoteManager();
        assertEquals(640, remote.getCameraImageWidth());
        assertTrue(remote.startCameraFromNative());
        server.cameraService.camera.deliverFrame();
        assertPacked(frames.poll(5, SECONDS), 640, 480);

        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics(
                CameraCharacteristics.LENS_FACING_BACK, new float[5], new android.util.Size(1280, 720)));
        VRAndroidCamera2 local = new VRAndroidCamera2(app);
        assertEquals(1280, local.getFrameWidth());
        // The test expects 0 from a successful start; the callback adds each frame to the same
        // queue ShadowRuntime fills.
        assertEquals(0, local.startCamera(1280, 720, (data, width, height, timestamp) -> frames.add(data)));
        assertPacked(awaitFrame(), 1280, 720);
        local.stopCamera();
    }

    @Test
    @Config(shadows = ShadowCameraInUse.class)
    public void localCameraStopsAfterItsOpenWasRefused() throws Exception {
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics(
                CameraCharacteristics.LENS_FACING_BACK, new float[5], new android.util.Size(1280, 720)));
        VRAndroidCamera2 camera = new VRAndroidCamera2(app);
        assertEquals(1280, camera.getFrameWidth());
        // With ShadowCameraInUse every openCamera throws CAMERA_IN_USE and startCamera reports the
        // access exception state; the stop afterwards must still return within five seconds.
        assertEquals(com.htc.vr.sdk.VRCamera.CAMERASTATE_CAMERA_ACCESS_EXCEPTION, camera.startCamera(1280, 720, null));
        Thread stop = background(camera::stopCamera);
        stop.join(5000);
        assertFalse("stop returns", stop.isAlive());
    }

    /** A frame as the native runtime takes it: the Y, U and V planes tightly packed. */
    private static void assertPacked(byte[] frame, int width, int height) {
        int size = width * height;
        assertEquals(size * 3 / 2, frame.length);
        for (int i = 0; i < frame.length; i++) {
            // For 640x480 the boundaries are 307200 and 384000: bytes below the first should be 1,
            // bytes up to the second 2, and the rest 3.
            int expected = i < size ? 1 : i < size * 5 / 4 ? 2 : 3;
            // Reports the first wrong byte with its index, which points to the plane that differs.
            if (frame[i] != expected) fail("byte " + i + " is " + frame[i] + ", not " + expected);
        }
    }

    private static Thread background(Runnable call) {
        Thread thread = new Thread(call);
        // A daemon thread stuck in a stop cannot keep the JVM alive after the test.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    // Sets the facing, the lens intrinsic calibration and each given size as a YUV_420_888 output
    // size, in the order given.
    private static CameraCharacteristics characteristics(int facing, float[] intrinsic, android.util.Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION, intrinsic);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (android.util.Size size : sizes) map.addOutputSize(ImageFormat.YUV_420_888, size);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return characteristics;
    }

    /** The camera device opens and configures on the loopers: run them until a frame arrives. */
    private static byte[] awaitFrame() throws InterruptedException {
        // Up to 100 rounds of idling the main looper and sleeping 50 ms, about five seconds. The
        // final one-second poll returns null if no frame came.
        for (int i = 0; i < 100 && frames.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return frames.poll(1, SECONDS);
    }

    /** Plays the native runtime that receives the camera's frames and state. */
    @Implements(VRClientCameraManager.class)
    public static class ShadowRuntime {
        @Implementation
        protected void onCameraFrameAvailable(byte[] data, int width, int height, long timestamp) {
            // Records the looper the frame arrived on, so a test can post work onto that same
            // looper.
            frameLooper = Looper.myLooper();
            frames.add(data);
        }

        @Implementation
        protected void onAndroidCameraState(boolean isPause) {
            pauses.add(isPause);
        }
    }

    /**
     * Plays the graphics buffer behind a received image, which Robolectric's ImageReader lacks:
     * planar Y, U and V planes holding 1, 2 and 3, tightly packed or with each row followed by
     * {@code padding} zero bytes.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowPlanes extends ShadowImageReader.ShadowSurfaceImage {
        static int padding;
        @RealObject Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            int width = ((Image) image).getWidth(), height = ((Image) image).getHeight();
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = java.lang.reflect.Array.newInstance(planeClass, 3);
            for (int i = 0; i < 3; i++) {
                // Y rows are width bytes over height rows; U and V have half the width and half
                // the rows. The stride adds the padding, so at 640x480 with padding 64, Y rows
                // take 704 bytes and chroma rows 384.
                int rowBytes = i == 0 ? width : width / 2, rowStride = rowBytes + padding;
                ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride * (i == 0 ? height : height / 2));
                while (buffer.hasRemaining()) buffer.put((byte) (buffer.position() % rowStride < rowBytes ? i + 1 : 0));
                // flip sets the limit to the bytes written and rewinds to 0, so readers see the
                // whole plane.
                buffer.flip();
                // Each plane is built through SurfacePlane's constructor from the owning image,
                // the row stride, a pixel stride of 1 and the buffer.
                java.lang.reflect.Array.set(planes, i, ReflectionHelpers.callConstructor(planeClass,
                        ClassParameter.from(image.getClass(), image),
                        ClassParameter.from(int.class, rowStride),
                        ClassParameter.from(int.class, 1), ClassParameter.from(ByteBuffer.class, buffer)));
            }
            return planes;
        }
    }

    /** Robolectric's device posts to a null handler: Android takes the calling thread's looper. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    public static class ShadowDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                Handler handler) throws CameraAccessException {
            // A null handler is replaced by one on the calling thread's looper, so the session
            // callbacks have a looper to run on.
            super.createCaptureSession(outputs, callback, handler == null ? new Handler(Looper.myLooper()) : handler);
        }
    }

    /** Plays the camera device: a repeating request delivers one frame to its targets. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class ShadowSession extends ShadowCameraCaptureSessionImpl {
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener,
                Handler handler) {
            for (Surface target : request.getTargets()) {
                // Locking and posting a canvas on each target surface pushes one frame into it,
                // and so into the ImageReader behind it.
                target.unlockCanvasAndPost(target.lockCanvas(null));
            }
            // Returns a fixed sequence id of 1.
            return 1;
        }
    }

    /** Another app holds the device's camera. */
    @Implements(CameraManager.class)
    public static class ShadowCameraInUse extends ShadowCameraManager {
        @Implementation
        protected void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler)
                throws CameraAccessException {
            // Every open is refused with CAMERA_IN_USE, before any device callback runs.
            throw new CameraAccessException(CameraAccessException.CAMERA_IN_USE);
        }
    }

    /** Takes the YUV bytes that the camera overlay hands to RenderScript, which does not run here. */
    @Implements(Allocation.class)
    public static class ShadowScriptInput {
        public static final LinkedBlockingQueue<byte[]> inputs = new LinkedBlockingQueue<>();

        @Implementation
        protected void copyFrom(byte[] data) {
            // Stores a copy, so later writes to the caller's array do not change what was
            // recorded.
            inputs.add(data.clone());
        }
    }
}
