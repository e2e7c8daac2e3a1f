/*
 * Checks that the ContentProvider singleton writes and reads VR settings through two providers:
 * the vr_data2 tables and the irrelevantsetting sw_ipd table. setUp registers subclasses that
 * record each cursor they return and seeds the vr_data2 rows that the plug-in only updates. It
 * then points the singleton at the application context. The tests cover round trips for the
 * virtual wall, passenger mode and IPD. They also check that the IPD row is inserted and then
 * updated per HMD package, and that reads close their cursors.
 */
package com.htc.vr.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.vr.stubs.provider.IrrelevantSettingProvider;
import com.htc.vr.stubs.provider.VrData2Provider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {
    private ContentResolver resolver;
    private ContentProvider settings;
    /** Every cursor the two providers handed out. */
    private static final List<Cursor> cursors = new ArrayList<>();

    /**
     * Returns the parent's cursor unchanged after recording it, so the close check can inspect it
     * after the reads are done.
     */
    public static class KeptVrData2Provider extends VrData2Provider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    public static class KeptIrrelevantSettingProvider extends IrrelevantSettingProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Before
    public void setUp() {
        cursors.clear();
        Robolectric.setupContentProvider(KeptVrData2Provider.class, VrData2Provider.AUTHORITY);
        Robolectric.setupContentProvider(KeptIrrelevantSettingProvider.class, IrrelevantSettingProvider.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // The rows that the VR system keeps; the plug-in only updates them.
        insert("Role", "role_default", "0");
        insert("Arena", "arena_visible", "0");
        insert("Arena", "arena_developer", "0");
        insert("Arena", "arena_ground_y", "0");
        // The package of this component, com.htc.vr.hmd, is what the IPD row is stored under, as
        // the pkg_name check below shows.
        insert("Auth", "auth_hmd", "com.htc.vr.hmd/.HmdService");
        settings = ContentProvider.getInstance();
        settings.setContext(context);
    }

    private void insert(String table, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // The table is chosen by the last path segment of the vr_data2 URI.
        resolver.insert(Uri.parse("content://vr_data2/" + table), values);
    }

    @Test
    public void virtualWallIsWrittenAndReadBack() {
        settings.writeVirtualWallValue(1);
        assertEquals("1", settings.readVirtualWallValue());
    }

    @Test
    public void passengerModeIsWrittenAndReadBackApartFromTheWall() {
        settings.writePassengerModeValue(1);
        assertEquals("1", settings.readPassengerModeValue());
        assertEquals("0", settings.readVirtualWallValue());
    }

    @Test
    public void softwareIpdIsInsertedOnceThenUpdated() {
        assertNull(settings.readSoftwareIpdValue());
        // The written value is "enable/ipd": "1/0.063" stores enable 1 and IPD 0.063, and the read
        // returns only the IPD part.
        settings.writeSoftwareIpdValue("1/0.063");
        assertEquals("0.063", settings.readSoftwareIpdValue());
        settings.writeSoftwareIpdValue("0/0.065");
        assertEquals("0.065", settings.readSoftwareIpdValue());

        // A count of one after two writes shows the second write updated the row instead of
        // inserting another; its enable column holds 0, taken from "0/0.065".
        try (Cursor c = resolver.query(Uri.parse("content://com.htc.vr.irrelevantsetting/sw_ipd"),
                new String[] {"pkg_name", "enable"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToNext();
            assertEquals("com.htc.vr.hmd", c.getString(0));
            assertEquals("0", c.getString(1));
        }
    }

    @Test
    public void softwareIpdWrittenTwiceAfterItsInsertIsUpdated() {
        assertNull(settings.readSoftwareIpdValue());
        settings.writeSoftwareIpdValue("1/0.063");
        // The enable part is the same in both writes, so the update here changes only the IPD
        // value.
        settings.writeSoftwareIpdValue("1/0.065");
        assertEquals("0.065", settings.readSoftwareIpdValue());
    }

    @Test
    public void readsCloseTheirCursors() {
        settings.readVirtualWallValue();
        settings.readPassengerModeValue();
        settings.readSoftwareIpdValue();
        // The first IPD read finds no row, and the write inserts one, so the second read goes
        // through the found-row path as well.
        settings.writeSoftwareIpdValue("1/0.063");
        settings.readSoftwareIpdValue();
        List<Boolean> closed = new ArrayList<>();
        for (Cursor cursor : cursors) {
            closed.add(cursor.isClosed());
        }
        // wall, passenger mode, then the HMD and the IPD table for each IPD read
        assertEquals(List.of(true, true, true, true, true, true), closed);
    }

    @Test
    public void softwareIpdOfASecondHmdIsInsertedForIt() {
        settings.readSoftwareIpdValue();
        settings.writeSoftwareIpdValue("1/0.063");
        assertEquals("0.063", settings.readSoftwareIpdValue());
        ContentValues second = new ContentValues();
        second.put("value", "com.htc.vr.hmd2/.HmdService");
        // Pointing auth_hmd at another component makes com.htc.vr.hmd2 the current HMD, and it has
        // no IPD row yet.
        resolver.update(Uri.parse("content://vr_data2/Auth"), second, "name = ?", new String[] {"auth_hmd"});

        // The existing row belongs to the first HMD, so this read returns null and the next write
        // inserts a row for the second.
        assertNull(settings.readSoftwareIpdValue());
        settings.writeSoftwareIpdValue("1/0.061");
        assertEquals("0.061", settings.readSoftwareIpdValue());
    }
}
