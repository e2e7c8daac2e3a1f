package com.htc.vr.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.htc.vr.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import vive.wave.vr.oem.data.config.VRConfigService;

@RunWith(RobolectricTestRunner.class)
public class RecordSettingTest {
    @Test
    public void statusIsReadAndRecordingStartedAndStoppedByBroadcast() throws Exception {
        VRConfigService config = StandIns.register().config;
        config.setConfigValue("screen_recording_status", "0");
        List<String> statuses = new ArrayList<>();

        RecordSetting record = new RecordSetting(Robolectric.setupActivity(Activity.class), statuses::add);
        // Idling before the value changes puts the initial "0" first in the list; the "1" after it
        // comes from the change alone, with no further idling.
        shadowOf(Looper.getMainLooper()).idle();
        config.setConfigValue("screen_recording_status", "1");
        assertEquals("1", record.getRecordStatus());
        assertEquals(List.of("0", "1"), statuses);

        record.startRecording();
        record.stopRecording();
        List<String> actions = new ArrayList<>();
        // Robolectric keeps every broadcast the application sent, in order.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        assertEquals(List.of("com.htc.intent.action.SCREEN_RECORD_START", "com.htc.intent.action.SCREEN_RECORD_STOP"),
                actions);
    }

    @Test
    public void withoutConfigServiceNoStatusIsRead() {
        List<String> statuses = new ArrayList<>();
        RecordSetting record = new RecordSetting(Robolectric.setupActivity(Activity.class), statuses::add);
        record.checkConfigServiceIsConnected();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, record.getRecordStatus());
        assertEquals(List.of(), statuses);
    }
}
