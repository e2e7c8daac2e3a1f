/*
 * Checks under Robolectric that AsyncServiceBinding.bindAsync returns a binding whose future
 * completes with the service's binder only after the main looper runs, and that close() then
 * completes the disconnected future. It also checks that a component that cannot be bound
 * completes the future with null at once.
 */
package com.htc.vr.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncServiceBindingTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ComponentName service = new ComponentName("com.htc.vr.core.server", "com.htc.vr.core.server.VRService");

    @Test
    public void bindingYieldsTheServiceBinderUntilClosed() throws Exception {
        Binder binder = new Binder();
        // Registers the binder Robolectric returns for this component, so the identity check below
        // compares against this exact object.
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder);

        AsyncServiceBinding binding = AsyncServiceBinding.Companion.bindAsync(app, new Intent().setComponent(service));
        // The connection callback goes through the main looper, so the future stays pending until
        // the looper is idled.
        assertFalse(binding.getFuture().isDone());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(binder, binding.getFuture().get());

        binding.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(binding.getFutureDisconnected().isDone());
    }

    @Test
    public void aServiceThatCannotBeBoundYieldsNullAtOnce() throws Exception {
        shadowOf(app).declareComponentUnbindable(service);

        AsyncServiceBinding binding = AsyncServiceBinding.Companion.bindAsync(app, new Intent().setComponent(service));
        // A non-null fallback tells a future already completed with null apart from a pending one,
        // which would return the fallback.
        assertNull(binding.getFuture().getNow(new Binder()));
    }
}
