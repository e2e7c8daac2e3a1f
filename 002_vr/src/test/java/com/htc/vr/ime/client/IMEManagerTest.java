/*
 * Drives IMEManager through its binding to an IME manager service and checks that text submitted
 * on a keyboard service comes back as an InputResult. Each test registers a manager exposing one
 * or two keyboards, or none at all. It starts IMEManager as the activity's onCreate does, then
 * shows a keyboard and submits text on the keyboard that should receive it. The results list
 * collects every InputResult the callback is given.
 */
package com.htc.vr.ime.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

import com.htc.vr.ime.manager.IMEServiceItem;
import com.htc.vr.ime.server.IMEParameter;
import com.htc.vr.ime.server.IMEServiceSetting;
import com.htc.vr.stubs.ime.IMEManagerStandIn;
import com.htc.vr.stubs.ime.IMEServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IMEManagerTest {
    private final IMEServiceStandIn keyboard = new IMEServiceStandIn();
    private final IMEServiceStandIn otherKeyboard = new IMEServiceStandIn();
    private final IMEManager ime = new IMEManager();
    private final List<InputResult> results = new ArrayList<>();

    /** Installs the manager app, if given, and lets the activity's IMEManager start as onCreate does. */
    private void start(IMEManagerStandIn manager) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With null, nothing answers the bind, which leaves the manager uninitialised, as the last
        // test expects.
        if (manager != null) {
            // Registers the service under the manager package, makes it findable by its action,
            // and ties that component to the given manager object so bindService resolves to it.
            ComponentName name = new ComponentName("com.htc.vr.ime.manager", "com.htc.vr.ime.manager.IMEManagerService");
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
            shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(IMEManagerStandIn.ACTION));
            shadowOf(app).setComponentNameAndServiceForBindService(name, manager);
        }
        ime.setContext(app);
        ime.onCreate();
        // Binding is delivered on the main looper, so tasks due within 500 ms are run here before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Only the id matters to these tests: it is echoed back in InputResult.id, so the 7 passed
     * below must reappear as results.get(0).id.
     */
    private static IMEParameter parameter(int id) {
        return new IMEParameter(id, 0, 0, null, null, 0, 0, 0, 0);
    }

    @Test
    public void typedTextComesBackAsInputResult() throws Exception {
        start(new IMEManagerStandIn(keyboard));
        assertTrue(ime.isInitialized());

        ime.showKeyboard(parameter(7), results::add);
        keyboard.submit("hello");

        assertEquals(1, results.size());
        assertEquals(7, results.get(0).id);
        assertEquals("hello", results.get(0).inputContent);
        assertEquals(IMEServiceSetting.ERROR_NONE, results.get(0).errorCode);
    }

    @Test
    public void switchedImeTakesTheInput() throws Exception {
        start(new IMEManagerStandIn(keyboard, otherKeyboard));
        IMEServiceItem[] items = ime.getAllIMEService();
        assertEquals(2, items.length);
        // After start, the first keyboard listed is the current one.
        assertSame(items[0], ime.getCurrentIMEService());

        // Switching sends the next showKeyboard to otherKeyboard, so text submitted there, not on
        // keyboard, reaches results.
        ime.setCurrentIMEService(items[1]);
        assertSame(items[1], ime.getCurrentIMEService());
        ime.showKeyboard(parameter(2), results::add);
        otherKeyboard.submit("switched");

        assertEquals("switched", results.get(0).inputContent);
    }

    @Test
    public void withoutImeManagerNothingConnects() throws Exception {
        start(null);
        assertFalse(ime.isInitialized());
        ime.showKeyboard(parameter(1), results::add);
        // Without a connection, the queries return 0 or null instead of throwing.
        assertEquals(0, ime.getKeyboardState());
        assertNull(ime.getPosition());
        assertNull(ime.getAllIMEService());
    }
}
