/*
 * Robolectric tests of VRClient against an in-process VRClientService. bind maps the server
 * component to a binder, calls VRClient.bindAsync and idles the main looper so the connection
 * callbacks run before the future is read. Each test then checks a manager's acquire and release
 * against the server's ServiceManager, whose acquired list must end empty. Three shadows replace
 * native code: shared memory becomes one direct ByteBuffer per handle, the lock-free buffer has no
 * data unless a test opens a read gate, and ParcelFileDescriptor can detach its fd.
 */
package com.htc.vr.client;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.htc.vr.DevProfile;
import com.htc.vr.HandGestureState;
import com.htc.vr.HandTracking;
import com.htc.vr.component.IVRHmd;
import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.IVRClient;
import com.htc.vr.core.IVRServiceManager;
import com.htc.vr.core.jni.LockFreeBuffer;
import com.htc.vr.core.jni.SharedMemory;
import com.htc.vr.core.server.ServiceManager;
import com.htc.vr.core.server.VRClientService;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import kotlin.Unit;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VRClientTest.ShadowSharedMemory.class, VRClientTest.ShadowLockFreeBuffer.class,
        VRClientTest.ShadowDetachableFd.class})
public class VRClientTest {
    private static final ComponentName SERVER =
            new ComponentName("com.htc.vr.core.server", "com.htc.vr.core.server.VRClientService");
    private final Application app = RuntimeEnvironment.getApplication();
    private final VRClientService server = new VRClientService();
    private final ServiceManager services = server.serviceManager;

    private CompletableFuture<VRClient> bind(IBinder binder) {
        // The mapping is made on each call, so a test can bind a different binder, such as a
        // failing IVRClient or the ServiceManager itself, to the same component.
        shadowOf(app).setComponentNameAndServiceForBindService(SERVER, binder);
        CompletableFuture<VRClient> client = VRClient.bindAsync(app);
        // Robolectric delivers onServiceConnected through the main looper, so idling it lets the
        // future complete before the caller waits on it.
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    private VRClient client() throws Exception {
        return bind(server).get(5, SECONDS);
    }

    @Test
    public void bindAsyncGivesManagersAndCloseUnbinds() throws Exception {
        VRClient client = client();
        assertSame(server, client.getBinder());
        assertNotNull(client.getServiceManager());
        assertNotNull(client.getHmdManager());
        assertNotNull(client.getProfileManager());
        assertNotNull(client.getHandManager());
        client.close();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void serviceManagerAcquiresByNameAndTakesBack() throws Exception {
        VRServiceManager manager = client().getServiceManager();
        IBinder hmd = manager.acquireService(IVRHmd.class.getCanonicalName());
        assertSame(services.hmd, hmd);
        assertNull(manager.acquireService("com.htc.vr.core.IVRNothing"));
        manager.releaseService(hmd);
        // Release must remove the entry that acquire added, leaving the server holding nothing.
        assertTrue(services.acquired.isEmpty());
    }

    @Test
    public void handGestureStartsNotifiesAndStops() throws Exception {
        List<Long> events = new ArrayList<>();
        // The listener appends the event code and then the timestamp, so the expected list has the
        // form [code, timestamp].
        VRHandGesture gesture = client().getHandManager()
                .acquireHandGestureAsync((event, timestamp) -> { events.add((long) event); events.add(timestamp); })
                .get(5, SECONDS);
        assertTrue(gesture.start());
        // The list is checked on the next line with no looper idle, so the event must reach the
        // listener during this call.
        services.handGesture.service.notifyEvent(1101, 42L);
        assertEquals(List.of(1101L, 42L), events);
        // The native stand-in has no data to read.
        assertFalse(gesture.getState(new HandGestureState()));
        gesture.stop();
        // stop must end the session on the server; close then gives the service back.
        assertTrue(services.handGesture.service.sessions.isEmpty());
        gesture.close();
        assertTrue(services.acquired.isEmpty());
    }

    @Test
    public void handTrackingStartsNotifiesAndStops() throws Exception {
        List<Long> events = new ArrayList<>();
        VRHandTracking tracking = client().getHandManager()
                .acquireHandTrackingAsync((event, timestamp) -> { events.add((long) event); events.add(timestamp); })
                .get(5, SECONDS);
        assertTrue(tracking.start());
        services.handTracker.service.notifyEvent(1201, 7L);
        assertEquals(List.of(1201L, 7L), events);
        assertFalse(tracking.getTracking(new HandTracking()));
        tracking.stop();
        assertTrue(services.handTracker.service.sessions.isEmpty());
        tracking.close();
        assertTrue(services.acquired.isEmpty());
    }

    @Test
    public void profileLoadsTheServersProfile() throws Exception {
        services.profile.profile.setHasHandTracking(true);
        services.profile.profile.setHasPassthroughImage(true);
        VRDevProfile profile = client().getProfileManager().acquireFirstAsync().get(5, SECONDS);
        // Only two flags were set on the server, so two of the four come back true.
        assertEquals(new DevProfile(true, false, true, false), profile.load());
        profile.close();
        assertTrue(services.acquired.isEmpty());
    }

    @Test
    public void hmdIsAcquiredAndReleased() throws Exception {
        VRHmd hmd = client().getHmdManager().acquireFirstAsync().get(5, SECONDS);
        // While the handle is open, the server holds exactly the hmd binder.
        assertEquals(List.of(services.hmd), services.acquired);
        hmd.close();
        assertTrue(services.acquired.isEmpty());
    }

    @Test
    public void binderOfWrongInterfaceIsRefused() throws Exception {
        // Maps the hmd name to the profile binder, so the client receives a binder whose interface
        // does not match.
        services.services.put(IVRHmd.class.getCanonicalName(), services.profile);
        VRClient client = client();
        assertCause(IllegalArgumentException.class, client.getHmdManager().acquireFirstAsync());
        // Binding the ServiceManager in place of the client service fails the same way, because it
        // is not an IVRClient.
        assertCause(IllegalArgumentException.class, bind(services));
    }

    @Test
    public void deadOrMissingServerYieldsNull() throws Exception {
        // Both getters throw DeadObjectException; the client turns that into null managers instead
        // of failing.
        VRClient client = bind(new IVRClient.Stub() {
            @Override public IVRServiceManager getServiceManager() throws DeadObjectException {
                throw new DeadObjectException();
            }
            @Override public IVRCameraManager getCameraManager() throws DeadObjectException {
                throw new DeadObjectException();
            }
        }).get(5, SECONDS);
        assertNull(client.getServiceManager());
        assertNull(client.getHandManager());
        client.close();

        // An unbindable component makes bindService fail, and bindAsync then completes with null
        // rather than exceptionally.
        shadowOf(app).declareComponentUnbindable(SERVER);
        assertNull(bind(server).get(5, SECONDS));
    }

    /** The service dies while the runtime reads the hand buffer: the buffer is freed after the read. */
    @Test
    public void serviceDeathWaitsForTheReadInProgress() throws Exception {
        Bundle shared = new Bundle();
        shared.putInt("size", 64);
        // A 64-byte size and a read-only fd of a temp file; ShadowSharedMemory maps this as a
        // 64-byte direct buffer.
        shared.putParcelable("fd", ParcelFileDescriptor.open(
                java.io.File.createTempFile("hand", ".mem"), ParcelFileDescriptor.MODE_READ_ONLY));
        // The four callbacks report success, do nothing, return the shared Bundle and do nothing,
        // so the module maps its memory with no server behind it.
        VRHandModule module = new VRHandModule("hand", new Binder(), (token, receiver) -> true,
                token -> Unit.INSTANCE, token -> shared, (code, data) -> Unit.INSTANCE);
        assertTrue(module.start());
        // Opening the gate makes nStartRead signal reading and then block on release, which keeps
        // the read in progress.
        ShadowLockFreeBuffer.reading = new CountDownLatch(1);
        try {
            CompletableFuture<ByteBuffer> read = CompletableFuture.supplyAsync(module::getBuffer);
            assertTrue(ShadowLockFreeBuffer.reading.await(5, SECONDS));
            Thread death = new Thread(module::binderDied);
            death.start();
            while (death.isAlive() && death.getState() != Thread.State.BLOCKED) Thread.sleep(10);
            // Lets the read go on; nCheckRead runs next and would set readAfterFree if nDestroy
            // had already freed the handle.
            ShadowLockFreeBuffer.release.countDown();
            assertNotNull(read.get(5, SECONDS));
            death.join(5000);
            assertFalse(ShadowLockFreeBuffer.readAfterFree);
        } finally {
            // The field is static and shared with the other tests, which depend on null so that
            // reads find no data.
            ShadowLockFreeBuffer.reading = null;
        }
    }

    private static void assertCause(Class<?> expected, CompletableFuture<?> future) throws Exception {
        try {
            future.get(5, SECONDS);
            fail("expected " + expected.getSimpleName());
        } catch (ExecutionException ex) {
            // Compares the exact class of the direct cause, so a subclass does not match.
            assertEquals(expected, ex.getCause().getClass());
        }
    }

    /** Plays vrcore_component's shared memory: a handle for the adopted fd, mapped as plain memory. */
    @Implements(SharedMemory.class)
    public static class ShadowSharedMemory {
        /**
         * Handle n, starting at 1, maps to the size given to the nth nAdopt; the map's size
         * doubles as the next handle, so the first call puts 1L and returns 1.
         */
        static final Map<Long, Integer> sizes = new HashMap<>();

        @Implementation
        protected static long nAdopt(int fd, int size) {
            sizes.put(sizes.size() + 1L, size);
            return sizes.size();
        }

        @Implementation
        protected static ByteBuffer nMap(long handle, boolean readOnly) {
            // Allocates a fresh zeroed direct buffer each time, so two maps of one handle do not
            // share memory.
            return ByteBuffer.allocateDirect(sizes.get(handle));
        }
    }

    /**
     * Plays vrcore_component's lock-free buffer: one section over the backend, never written, so
     * nothing to read unless a test sets reading; a read then waits for release.
     */
    @Implements(LockFreeBuffer.class)
    public static class ShadowLockFreeBuffer {
        static final Map<Long, ByteBuffer> backends = new HashMap<>();
        static final Set<Long> freed = ConcurrentHashMap.newKeySet();
        static volatile CountDownLatch reading;
        static final CountDownLatch release = new CountDownLatch(1);
        static volatile boolean readAfterFree;

        @Implementation
        protected static boolean nStartRead(long handle, LockFreeBuffer.State state) throws InterruptedException {
            // With no gate set, it reports that there is nothing to read.
            if (reading == null) return false;
            reading.countDown();
            // True only if release opens within five seconds.
            return release.await(5, SECONDS);
        }

        @Implementation
        protected static boolean nCheckRead(long handle, LockFreeBuffer.State state) {
            // Any check on a freed handle records the failure that the death test asserts never
            // happens.
            if (freed.contains(handle)) readAfterFree = true;
            return true;
        }

        @Implementation
        protected static void nDestroy(long handle) {
            freed.add(handle);
        }

        @Implementation
        protected static long nWrap(ByteBuffer backend) {
            // Uses the same numbering as nAdopt, so the first wrap is handle 1.
            backends.put(backends.size() + 1L, backend);
            return backends.size();
        }

        @Implementation
        protected static ByteBuffer nSection(long handle, int section) {
            // Only section 0 exists; any other index gives null.
            return section == 0 ? backends.get(handle) : null;
        }
    }

    /** Robolectric's ParcelFileDescriptor cannot detach its fd (sdk 35): this one hands it over. */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowDetachableFd extends ShadowParcelFileDescriptor {
        @Implementation
        protected int detachFd() {
            // Returns the current fd number instead of detaching it.
            return getFd();
        }
    }
}
