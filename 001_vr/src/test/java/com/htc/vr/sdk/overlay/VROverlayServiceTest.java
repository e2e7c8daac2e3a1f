package com.htc.vr.sdk.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VROverlayServiceTest {

    public static class TestOverlayService extends VROverlayService {
        final List<String> hooks = new ArrayList<String>();

        @Override
        protected void onVROverlayResume() {
            hooks.add("resume");
        }

        @Override
        protected void onVROverlayPause() {
            super.onVROverlayPause();
            hooks.add("pause");
        }
    }

    /** The VR server's overlay manager: a client that is resumed already. */
    static class FakeServer extends IVROverlayServiceManager.Default {
        String registeredName;
        IVROverlayEventCallback callback;

        @Override
        public void registerEventCallback(String serviceName, IVROverlayEventCallback cb) {
            registeredName = serviceName;
            callback = cb;
        }

        @Override
        public VRActivityStatus getVRActivityStatus() {
            return VRActivityStatus.ON_RESUME;
        }
    }

    @Test
    public void bootRegistersWithTheServerAndFollowsTheClientLifecycle() throws Exception {
        FakeServer server = new FakeServer();
        Binder binder = new Binder();
        binder.attachInterface(server, "com.htc.vr.sdk.overlay.IVROverlayServiceManager");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(
                "com.htc.vr.core.server", "com.htc.vr.core.server.VROverlayServiceManager"), binder);

        TestOverlayService service = Robolectric.buildService(TestOverlayService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(TestOverlayService.class.getName(), server.registeredName);
        assertSame(service.mOverlayEventCallback, server.callback);
        assertEquals(VRActivityStatus.ON_RESUME, service.vrActivityStatus);

        server.callback.onVROverlayPause();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(VRActivityStatus.ON_PAUSE, service.vrActivityStatus);
        assertEquals("[resume, pause]", service.hooks.toString());
    }
}
