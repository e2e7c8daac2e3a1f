/*
 * Checks VRAndroidContext in two ways. The first test binds a VRClient to a local VRClientService
 * with an asset service, fills the context's managers, loads a dex file through its DexManager,
 * then runs VRMain and closes the context. The second gives it a compositor and a
 * DoubleWideRenderer and draws eyes. ShadowRuntime and ShadowSwaps write to the static lists
 * runtime and swaps, which setUp empties and the assertions read in order.
 */
package com.htc.vr.sdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Looper;
import com.htc.vr.StandIns;
import com.htc.vr.client.VRClient;
import com.htc.vr.core.IVRAssetManager;
import com.htc.vr.core.VRAssetManager;
import com.htc.vr.core.VRClientConfiguration;
import com.htc.vr.core.VRCompositor;
import com.htc.vr.core.VRCompositorInfo;
import com.htc.vr.core.VRCompositorLayerConfig;
import com.htc.vr.core.server.AssetService;
import com.htc.vr.core.server.Compositor;
import com.htc.vr.core.server.VRClientService;
import dalvik.system.DexClassLoader;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The missing glue (VR) builds the context with the client's managers; the test plays it and the runtime. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VRAndroidContextTest.ShadowRuntime.class, VRAndroidContextTest.ShadowSwaps.class})
public class VRAndroidContextTest {
    // Native context calls in order, as strings, except nativeSetRenderer, which adds the renderer
    // object itself.
    static final List<Object> runtime = new ArrayList<>();
    // Two entries per swap: the window of the last surface made, then the name of the swapping
    // thread.
    static final List<Object> swaps = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Static lists outlive a test, so each test starts with them empty.
        runtime.clear();
        swaps.clear();
    }

    @Test
    public void contextHoldsTheClientsManagersAndLoadsDexFromServerAssets() throws Exception {
        VRClientService server = new VRClientService();
        AssetService assets = new AssetService();
        File dex = File.createTempFile("plugin", ".dex");
        // The test later checks that the copy in the app's files dir has exactly these bytes.
        Files.write(dex.toPath(), new byte[] {'d', 'e', 'x', '\n', '0', '3', '5', 0});
        assets.files.put("plugins/input.dex", dex);
        // Registered under the canonical interface name, the same key the context later passes to
        // acquireService.
        server.serviceManager.services.put(IVRAssetManager.class.getCanonicalName(), assets);
        StandIns.bind(new ComponentName(StandIns.SERVER, StandIns.SERVER + ".VRClientService"), server, null);
        CompletableFuture<VRClient> bound = VRClient.bindAsync(app);
        // Runs the bind's main-looper work so the future can complete; get then waits at most 5 s.
        shadowOf(Looper.getMainLooper()).idle();
        VRClient client = bound.get(5, SECONDS);

        VRAndroidContext context = new VRAndroidContext(new VRClientConfiguration(), client);
        context.setCameraManager(client.getCameraManager().getMBinder());
        context.setAssetManager(new VRAssetManager(IVRAssetManager.Stub.asInterface(
                context.getServiceManager().acquireService(IVRAssetManager.class.getCanonicalName()))));
        context.setDexManager(new DexManager(app, context.getAssetManager()));

        DexClassLoader loader = context.getDexManager().load("plugins/input.dex");
        assertNotNull(loader);
        // The manager keeps loaders by path: the second load returns the first loader.
        assertSame(loader, context.getDexManager().load("plugins/input.dex"));
        // The asset is copied to the same relative path under the app's files dir.
        assertArrayEquals(Files.readAllBytes(dex.toPath()),
                Files.readAllBytes(new File(app.getFilesDir(), "plugins/input.dex").toPath()));
        // An asset that the server does not have gives null, not an exception.
        assertNull(context.getDexManager().load("plugins/missing.dex"));

        // The VR thread makes the context current before the runtime's main loop.
        new VRMain(context).run();
        context.close();
        // 42 is the handle ShadowRuntime.nativeCreate returns, so this shows that makeCurrent and
        // destroy get the handle create gave.
        assertEquals(List.of("create", "makeCurrent 42", "destroy 42"), runtime);
    }

    @Test
    public void doubleWideRendererDrawsBothEyesIntoItsCompositorLayer() throws Exception {
        // EGL's native class init gives the null handles; the host's EGL has none.
        EGL14.EGL_NO_DISPLAY = ReflectionHelpers.callConstructor(EGLDisplay.class, ClassParameter.from(long.class, 0L));
        EGL14.EGL_NO_CONTEXT = ReflectionHelpers.callConstructor(EGLContext.class, ClassParameter.from(long.class, 0L));
        EGL14.EGL_NO_SURFACE = ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, 0L));
        Compositor compositor = new Compositor();
        VRAndroidContext context = new VRAndroidContext(new VRClientConfiguration(), null);
        // The renderer's layer takes the first size value, 2880, as its width, as the assertion
        // below checks.
        context.setCompositor(new VRCompositor(compositor, new VRCompositorInfo(2880, 1600, 90f, 1440, 1600)));
        context.setDoubleWideRenderer(new DoubleWideRenderer(context.getCompositor()));

        assertEquals(2880, compositor.layers.values().iterator().next().getWidth());
        VRCompositorLayerConfig config = VRCompositorLayerConfig.Companion.from(compositor.configs.values().iterator().next());
        assertEquals(VRCompositorLayerConfig.Companion.getRenderTargetLeftEye(), config.getLeftEyeTargets().get(0));
        assertEquals(VRCompositorLayerConfig.Companion.getRenderTargetRightEye(), config.getRightEyeTargets().get(0));
        // Index 1: the renderer is the second native call recorded, after "create".
        DoubleWideRenderer renderer = (DoubleWideRenderer) runtime.get(1);
        assertSame(context.getDoubleWideRenderer(), renderer);

        // The runtime draws each eye from its GL thread; one frame goes out per pair.
        renderer.drawLeftEye(1);
        renderer.drawRightEye(2);
        renderer.drawLeftEye(3);
        // After left 1 and right 2 one swap is recorded, for the layer's surface, on the
        // renderer's own thread named double-wide-renderer; left 3 starts the next pair.
        assertEquals(List.of(compositor.layers.values().iterator().next().getSurface(), "double-wide-renderer"), swaps);
    }

    /** Plays the native runtime's side of the context. */
    @Implements(VRAndroidContext.class)
    public static class ShadowRuntime {
        /**
         * The value later calls record, as in "makeCurrent 42".
         */
        @Implementation
        protected long nativeCreate() {
            runtime.add("create");
            return 42;
        }

        @Implementation
        protected void nativeMakeCurrent(long handle) {
            runtime.add("makeCurrent " + handle);
        }

        @Implementation
        protected void nativeSetRenderer(long handle, DoubleWideRenderer renderer) {
            runtime.add(renderer);
        }

        @Implementation
        protected void nativeDestroy(long handle) {
            runtime.add("destroy " + handle);
        }
    }

    /** The host's GL defaults, recording the window each EGL surface is made for and each swap. */
    @Implements(EGL14.class)
    public static class ShadowSwaps extends ShadowEGL14 {
        /**
         * Only the latest window is kept, so a swap records the window of the most recent surface
         * created, not of the surface swapped.
         */
        private static Object window;

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object win,
                int[] attribs, int offset) {
            window = win;
            // Delegates to Robolectric's EGL14 shadow for the surface itself.
            return ShadowEGL14.eglCreateWindowSurface(display, config, win, attribs, offset);
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            // Does not call the superclass; it only records and returns true.
            swaps.add(window);
            swaps.add(Thread.currentThread().getName());
            return true;
        }
    }
}
