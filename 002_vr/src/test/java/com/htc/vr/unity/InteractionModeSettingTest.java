/*
 * Checks that InteractionModeSetting reads the interaction mode and gaze trigger type from the VR
 * config service, writes new values there, and restores the first-read values when disabled. A
 * second test leaves the config service unregistered and expects no callback and a pair of nulls.
 */
package com.htc.vr.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.htc.vr.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import vive.wave.vr.oem.data.config.VRConfigService;

@RunWith(RobolectricTestRunner.class)
public class InteractionModeSettingTest {
    @Test
    public void modeAndTriggerAreReadSetAndRestored() throws Exception {
        // The config is seeded before the setting is created, so its first read sees 2 and 1.
        VRConfigService config = StandIns.register().config;
        config.setConfigValue("interactionMode", "2");
        config.setConfigValue("gazeTriggerType", "1");
        List<String> read = new ArrayList<>();

        InteractionModeSetting setting = new InteractionModeSetting(Robolectric.setupActivity(Activity.class), read::add);
        // Runs anything posted to the main looper before the callback list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The callback string joins the two values as "mode, trigger".
        assertEquals(List.of("2, 1"), read);
        assertArrayEquals(new String[] {"2", "1"}, setting.getDBSetting());

        setting.setInteractionModeValue("3");
        setting.setGazemodeTriggerType("2");
        assertEquals("3", config.getConfigValue("interactionMode"));
        assertEquals("2", config.getConfigValue("gazeTriggerType"));

        // onDisable writes back 2 and 1, the values read at construction, replacing the 3 and 2
        // set above.
        setting.onDisable();
        assertEquals("2", config.getConfigValue("interactionMode"));
        assertEquals("1", config.getConfigValue("gazeTriggerType"));
    }

    @Test
    public void withoutConfigServiceNothingIsReadOrSet() {
        List<String> read = new ArrayList<>();
        InteractionModeSetting setting = new InteractionModeSetting(Robolectric.setupActivity(Activity.class), read::add);
        // Without the service, setting a value neither throws nor brings a callback.
        setting.setInteractionModeValue("3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), read);
        assertArrayEquals(new String[] {null, null}, setting.getDBSetting());
    }
}
