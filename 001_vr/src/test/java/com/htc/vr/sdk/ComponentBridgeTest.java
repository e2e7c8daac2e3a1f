/*
 * Drives ComponentBridge end to end against a VRClientService bound in the same process.
 * ShadowRuntime replaces the bridge's native calls and records each component, profile and event
 * code it receives in the static handed queue, and each released handle in freed. The test and the
 * shadow share both queues, so the test reads the runtime's side by polling them in arrival order.
 * The single test runs in this sequence: it binds, collects the three initial hand-offs, stops and
 * restarts the activity, loses the tracking service, and finally closes the bridge.
 */
package com.htc.vr.sdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import com.htc.vr.DevProfile;
import com.htc.vr.StandIns;
import com.htc.vr.client.VRClient;
import com.htc.vr.client.VRClientTest;
import com.htc.vr.core.IComponentClient;
import com.htc.vr.core.server.HandService;
import com.htc.vr.core.server.VRClientService;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ComponentBridgeTest.ShadowRuntime.class, VRClientTest.ShadowSharedMemory.class,
        VRClientTest.ShadowLockFreeBuffer.class, VRClientTest.ShadowDetachableFd.class})
public class ComponentBridgeTest {
    // Polled by the test with timeouts; it mixes DevProfile objects, component modules and event
    // codes widened to Long, so each poll is checked by type or value.
    static final LinkedBlockingQueue<Object> handed = new LinkedBlockingQueue<>();
    // Only its size is compared, before and after a late client close, to show no second free
    // happens.
    static final LinkedBlockingQueue<Long> freed = new LinkedBlockingQueue<>();

    /** The missing glue (VR) builds the bridge on the bound client; the test plays it and the runtime. */
    @Test
    public void handsComponentsToTheRuntimeAndFollowsTheActivity() throws Exception {
        VRClientService server = new VRClientService();
        // The profile handed to the runtime must report hand tracking, which the loop below
        // asserts on.
        server.serviceManager.profile.profile.setHasHandTracking(true);
        StandIns.bind(new ComponentName(StandIns.SERVER, StandIns.SERVER + ".VRClientService"), server, null);
        CompletableFuture<VRClient> bound = VRClient.bindAsync(RuntimeEnvironment.getApplication());
        // The binding completes through callbacks posted to the main looper, so bound stays
        // pending until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        ComponentBridge bridge = new ComponentBridge(bound.get(5, SECONDS));
        HandService tracker = server.serviceManager.handTracker.service;

        IComponentClient tracking = null, gesture = null;
        // The profile and the two modules arrive in no fixed order, so each is classified by type;
        // anything that is neither a profile nor a tracking module is taken as the gesture module.
        for (int i = 0; i < 3; i++) {
            Object item = handed.poll(5, SECONDS);
            if (item instanceof DevProfile) assertTrue(((DevProfile) item).getHasHandTracking());
            else if (item instanceof ComponentBridge.HandTrackingJniModule) tracking = (IComponentClient) item;
            else gesture = (IComponentClient) item;
        }
        assertNotNull(gesture);
        // Starting the tracking component opens exactly one session on the server's HandService.
        assertTrue(tracking.start());
        assertEquals(1, tracker.sessions.size());
        tracker.notifyEvent(1201, 7L);
        // nativePushEvent queues the code as a long, hence the Long literal.
        assertEquals(1201L, handed.poll(5, SECONDS));

        bridge.onStop();
        // Closing the session happens asynchronously after onStop, so the test waits for it.
        awaitTrue(() -> tracker.sessions.isEmpty());
        // Nothing to read while stopped, and the caller is not held until the next start.
        IComponentClient stopped = tracking;
        // Run on another thread with a timeout, so a getBuffer that blocked until the next start
        // would fail the test instead of hanging it.
        assertNull(CompletableFuture.supplyAsync(stopped::getBuffer).get(5, SECONDS));
        // An event already on its way when the activity stopped is dropped.
        bridge.getTrackingListener().onNotify(1202, 8L);
        bridge.onStart();
        awaitTrue(() -> tracker.sessions.size() == 1);
        tracker.notifyEvent(1203, 9L);
        // Getting 1203 here, not 1202, shows the event delivered while stopped never reached the
        // runtime.
        assertEquals(1203L, handed.poll(5, SECONDS));

        // The tracking service goes away: the runtime gets a fresh component.
        bridge.getHandTracking().getRemote().getClosed().complete(kotlin.Unit.INSTANCE);
        Object fresh = handed.poll(5, SECONDS);
        assertTrue(fresh instanceof ComponentBridge.HandTrackingJniModule);
        assertNotSame(tracking, fresh);

        // Closing the bridge stops the running component and gives the services back ...
        awaitTrue(() -> bridge.getHandTracking() == fresh);
        assertTrue(((IComponentClient) fresh).start());
        bridge.close();
        assertTrue(tracker.sessions.isEmpty());
        assertFalse(server.serviceManager.acquired.contains(server.serviceManager.handGesture));
        // ... and a client closing afterwards neither frees its handle again nor brings a new one.
        int freedAtClose = freed.size();
        ((ComponentBridge.HandTrackingJniModule) fresh).getRemote().getClosed().complete(kotlin.Unit.INSTANCE);
        assertEquals(freedAtClose, freed.size());
        // A one-second poll returning null shows no replacement module was handed after close.
        assertNull(handed.poll(1, SECONDS));
    }

    // Checks up to 100 times at 50 ms intervals, about 5 s in all, then asserts once more so a
    // timeout fails with an assertion.
    private static void awaitTrue(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** Plays the native runtime: records the components and events it is handed. */
    @Implements(ComponentBridge.class)
    public static class ShadowRuntime {
        @Implementation
        protected long nativeSetHandTracking$vr_001(IComponentClient module) {
            handed.add(module);
            return 1;
        }

        @Implementation
        protected long nativeSetHandGesture$vr_001(IComponentClient module) {
            handed.add(module);
            return 2;
        }

        @Implementation
        protected long nativeSetProfile(DevProfile profile) {
            handed.add(profile);
            return 3;
        }

        @Implementation
        protected void nativeFreeHandTracking$vr_001(long ptr) {
            freed.add(ptr);
        }

        @Implementation
        protected void nativeFreeHandGesture$vr_001(long ptr) {
            freed.add(ptr);
        }

        @Implementation
        protected static void nativePushEvent(int event, long timestamp) {
            handed.add((long) event);
        }
    }
}
