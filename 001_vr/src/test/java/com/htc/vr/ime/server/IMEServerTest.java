/*
 * Checks that IMEParameter survives a Parcel both through CREATOR and through readFromParcel into
 * an existing object. It also checks that IMEServiceSetting.getManagerServiceIntent returns null
 * until a service handling the manager action is installed, and then names that service with that
 * action.
 */
package com.htc.vr.ime.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IMEServerTest {
    /**
     * The action the installed manager service's intent filter must declare for the lookup to find
     * it.
     */
    static final String ACTION = "com.htc.vr.singleton.ime.manager.service";

    @Test
    public void keyboardRequestCrossesAParcel() {
        // Each scalar gets a distinct value, so a field read into the wrong slot shows up in the
        // joined string.
        IMEParameter sent = new IMEParameter(1, 2, 3, "text", 4, 5, 6, new double[] {0.1, 0.2, 0.3},
                new double[] {1, 0, 0, 0}, 7, 8, 9, "en_US", "Title", 10, "extra", 11);
        Parcel p = Parcel.obtain();
        sent.writeToParcel(p, 0);
        p.setDataPosition(0);
        IMEParameter created = IMEParameter.CREATOR.createFromParcel(p);
        // The same bytes are read a second time, so the position is rewound again before
        // readFromParcel.
        p.setDataPosition(0);
        IMEParameter read = new IMEParameter(0, 0, 0, null, null, 0, 0, 0, 0);
        read.readFromParcel(p);
        p.recycle();

        for (IMEParameter got : new IMEParameter[] {created, read}) {
            // buttonId comes from the last constructor argument (11) and extraInt from the one
            // before "extra" (10), so the string lists 11 before 10.
            assertEquals("1 2 3 text 4 5 6 7 8 9 en_US Title 11 10 extra",
                    got.id + " " + got.type + " " + got.mode + " " + got.exist + " " + got.cursor + " "
                    + got.selectStart + " " + got.selectEnd + " " + got.width + " " + got.height + " "
                    + got.shadow + " " + got.locale + " " + got.title + " " + got.buttonId + " "
                    + got.extraInt + " " + got.extraString);
            // Zero tolerance is used because a parcelled double comes back with exactly the same
            // bits.
            assertArrayEquals(sent.pos, got.pos, 0);
            assertArrayEquals(sent.rot, got.rot, 0);
        }
    }

    @Test
    public void managerServiceIntentNamesTheInstalledService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(IMEServiceSetting.getManagerServiceIntent(context));

        ComponentName manager = new ComponentName("com.htc.vr.ime", "com.htc.vr.ime.ManagerService");
        // The shadow package manager needs both the service entry and an intent filter for the
        // action before the lookup can resolve it.
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(manager);
        shadowOf(context.getPackageManager()).addIntentFilterForService(manager, new IntentFilter(ACTION));

        Intent intent = IMEServiceSetting.getManagerServiceIntent(context);
        assertEquals(manager, intent.getComponent());
        assertEquals(ACTION, intent.getAction());
    }
}
