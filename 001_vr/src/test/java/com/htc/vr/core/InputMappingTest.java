package com.htc.vr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.IBinder;
import com.htc.vr.core.plugin.IInputMapper;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Input requests from the runtime (ExtensionFunc callbacks) mapped by NopInputMapper and
 * DefaultMapping onto the controllers the runtime reports, and the rules handed back to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InputMappingTest.Runtime.class, InputMappingTest.RuntimeDevices.class})
public class InputMappingTest {
    static final int RIGHT = 2, LEFT = 3;
    static final int B1 = 1 << 1, B9 = 1 << 9, B16 = 1 << 16, B17 = 1 << 17;

    /** The runtime's side of InputMapper: records every rule set and clear it is handed. */
    @Implements(InputMapper.class)
    public static class Runtime {
        static List<Object[]> calls = new ArrayList<>();

        @Implementation
        protected static void nativeSet(int devType, InputAttribute[][] in) {
            calls.add(new Object[] {devType, in});
        }

        @Implementation
        protected static void nativeClear(int devType) {
            calls.add(new Object[] {devType, null});
        }
    }

    /** The runtime's device list. */
    @Implements(VRCoreApi.class)
    public static class RuntimeDevices {
        static DeviceInformation[] devices = {};

        @Implementation
        protected DeviceInformation[] nativeGetDevices() {
            return devices;
        }
    }

    @Before
    public void reset() {
        Runtime.calls.clear();
        RuntimeDevices.devices = new DeviceInformation[0];
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runtime WVR_Init, then WVR_SetInputRequest for each {type, request} pair. */
    static NopInputMapper start(Object... typeAndRequest) throws Exception {
        NopInputMapper mapper = new NopInputMapper(RuntimeEnvironment.getApplication(), null, null);
        call(mapper.mExtensionFunc, "init", 0);
        for (int i = 0; i < typeAndRequest.length; i += 2) {
            call(mapper.mExtensionFunc, "setInputRequest", typeAndRequest[i], typeAndRequest[i + 1]);
        }
        return mapper;
    }

    static InputAttribute[] request(int... idAndCap) {
        InputAttribute[] r = new InputAttribute[idAndCap.length / 2];
        for (int i = 0; i < r.length; i++) r[i] = new InputAttribute(idAndCap[2 * i], idAndCap[2 * i + 1], 0);
        return r;
    }

    /** The last rule set handed to the runtime for a type, as "controller id(capability,axis)->requested id". */
    static Map<Integer, String> lastRules(int type) {
        for (int i = Runtime.calls.size() - 1; i >= 0; i--) {
            Object[] c = Runtime.calls.get(i);
            if ((int) c[0] == type && c[1] != null) {
                Map<Integer, String> m = new HashMap<>();
                for (InputAttribute[] row : (InputAttribute[][]) c[1]) {
                    m.put(row[0].getId(), row[0].getCapability() + "," + row[0].getAxisType() + "->" + row[1].getId());
                }
                return m;
            }
        }
        return null;
    }

    static Map<Integer, String> rules(Object... idAndRule) {
        Map<Integer, String> m = new HashMap<>();
        for (int i = 0; i < idAndRule.length; i += 2) m.put((Integer) idAndRule[i], (String) idAndRule[i + 1]);
        return m;
    }

    @Test
    public void requestIsMappedOntoTheControllerAndHandedToTheRuntime() throws Exception {
        // The right controller has button 1 and only the digital trigger 9; the app asks for
        // button 1 and the analog trigger 17, which the device's trigger 9 must serve.
        RuntimeDevices.devices = new DeviceInformation[] {new DeviceInformation(5, RIGHT, B1 | B9, 0, 0)};
        start(RIGHT, request(1, 1, 17, 4));

        assertEquals(rules(1, "1,0->1", 9, "1,0->17"), lastRules(RIGHT));
    }

    @Test
    public void deviceEventsAttachDetachAndUpdateRebuildTheRules() throws Exception {
        NopInputMapper mapper = start(LEFT, request(9, 1));
        assertTrue(Runtime.calls.isEmpty()); // no controller yet
        DeviceInformation left = (DeviceInformation) call(mapper.mReceive, "createDeviceInfo", 6, LEFT, 0, 0, B16 | B17);

        // Attach: the device owns only the analog trigger 17, so it serves the requested 9; its
        // analog axes 16 and 17 are tagged with axis types 1 and 2.
        call(mapper.mReceive, "onDeviceEvent", 100, left);
        assertEquals(rules(17, "4,2->9"), lastRules(LEFT));

        Runtime.calls.clear();
        call(mapper.mReceive, "onDeviceEvent", 101, left);
        assertEquals(0, lastRules(LEFT).size());
        assertEquals(null, Runtime.calls.get(Runtime.calls.size() - 1)[1]); // cleared last

        call(mapper.mReceive, "onDeviceEvent", 102, left);
        assertEquals(rules(17, "4,2->9"), lastRules(LEFT));
    }

    @Test
    public void deviceTypeChangeAfterQuitIsDropped() throws Exception {
        List<DeviceInformation[]> changes = new ArrayList<>();
        InputMapper mapper = new InputMapper(RuntimeEnvironment.getApplication(), new IInputMapper() {
            @Override public void init(Context context, IInputMapper.Listener listener, IBinder binder) {}
            @Override public void add(DeviceInformation device) {}
            @Override public void remove(DeviceInformation device) {}
            @Override public boolean setInputRequest(int type, InputAttribute[] table) { return true; }
            @Override public void onDeviceTypeChanged(DeviceInformation[] devices) { changes.add(devices); }
        }, null);
        call(mapper.mExtensionFunc, "init", 0);
        OnReceiveCoreEvent receive = mapper.mReceive;
        call(receive, "onDeviceEvent", 108, new DeviceInformation());
        call(mapper.mExtensionFunc, "quit");
        call(receive, "onDeviceEvent", 108, new DeviceInformation());
        assertEquals(1, changes.size());
    }

    @Test
    public void deviceTypeChangedMovesEachRequestWithItsController() throws Exception {
        // One controller (id 5) goes from the right hand to the left.
        RuntimeDevices.devices = new DeviceInformation[] {new DeviceInformation(5, RIGHT, B1, 0, 0)};
        NopInputMapper mapper = start(RIGHT, request(1, 1));
        RuntimeDevices.devices = new DeviceInformation[] {new DeviceInformation(5, LEFT, B1, 0, 0)};
        call(mapper.mReceive, "onDeviceEvent", 108, new DeviceInformation());
        assertEquals(rules(1, "1,0->1"), lastRules(LEFT));

        // Two controllers trade hands: the requests follow them, and the touchpad of the new right
        // controller keeps its 2D axis type.
        reset();
        RuntimeDevices.devices = new DeviceInformation[] {
                new DeviceInformation(5, RIGHT, B1, 0, 0), new DeviceInformation(6, LEFT, 0, 0, B16)};
        mapper = start(RIGHT, request(1, 1), LEFT, request(16, 4));
        RuntimeDevices.devices = new DeviceInformation[] {
                new DeviceInformation(6, RIGHT, 0, 0, B16), new DeviceInformation(5, LEFT, B1, 0, 0)};
        call(mapper.mReceive, "onDeviceEvent", 108, new DeviceInformation());
        assertEquals(rules(16, "4,1->16"), lastRules(RIGHT));
        assertEquals(rules(1, "1,0->1"), lastRules(LEFT));
    }
}
