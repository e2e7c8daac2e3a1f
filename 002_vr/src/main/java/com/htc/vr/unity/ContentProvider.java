/*
 * Reads and writes individual VR settings through the Android ContentResolver. Most settings are
 * name/value rows in the Role and Arena tables; the software IPD setting uses per-component rows
 * in a separate table. Callers get one shared instance through getInstance, and setContext must
 * run before any other call because it supplies the resolver that every method uses. Writes to
 * name-keyed rows only update rows that already exist. Reads query by name, then compare the first
 * space-separated token of each returned name. The software IPD pair keeps state:
 * readSoftwareIpdValue looks up the component from the Auth table and records whether its row
 * exists, and writeSoftwareIpdValue then updates or inserts to match.
 */
package com.htc.vr.unity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class ContentProvider {

    private static String LOG_TAG = "ContentProvider";

    private static ContentProvider mInstance = null;
    private static Context mContext = null;
    /**
     * Stays null until setContext runs; every read and write dereferences it, so calling any of
     * them first throws NullPointerException.
     */
    private ContentResolver resolver = null;
    /**
     * Holds the value column of the most recent row read; each read method clears it and then
     * overwrites it for every row it scans, so it is shared scratch state rather than a cache.
     */
    private String readvalue = null;

    public ContentProvider(){
        Log.i(LOG_TAG , "constructor");
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ContentProvider getInstance(){
        if(mInstance == null){
            mInstance = new ContentProvider();
        }
        return mInstance;
    }

    public void setContext(Context ctx) {
        mContext = ctx;
        // Takes the resolver from the given context; calling setContext again replaces it for all
        // later reads and writes.
        resolver = mContext.getContentResolver();
    }

    /*===========Role_Content===========*/

    private static String name_Role = "role_default";
    private static String uriString_Role = "content://vr_data2/Role";
    private Uri uri_Role = Uri.parse(uriString_Role);
    /**
     * Sets the value of the existing role_default row in the Role table. The update matches by
     * name only, so if no such row exists nothing is written and no row is created; the count of
     * affected rows is discarded.
     */
    public void writeControllerRoleValue(String value) {
        String selectionClause = new String("name = ?");
        String[] selectionArgs = {name_Role};
        ContentValues values = new ContentValues();
        values.put("name",name_Role);
        values.put("value",value);
        resolver.update(uri_Role, values, selectionClause, selectionArgs);
        Log.d(LOG_TAG, "writeControllerRoleValue() " + value);
    }





    /*===========ARENA Content===========*/

    private static String name_arena = "arena_visible";
    private static String uriString_Arena = "content://vr_data2/Arena";
    private Uri uri_Arena = Uri.parse(uriString_Arena);
    /**
     * Uses the same update-only pattern for the arena_visible row; the int is put into
     * ContentValues as an Integer.
     */
    public void writeVirtualWallValue(int value) {
        String selectionClause = new String("name = ?");
        String[] selectionArgs = {name_arena};
        ContentValues values = new ContentValues();
        values.put("name",name_arena);
        values.put("value",value);
        resolver.update(uri_Arena, values, selectionClause, selectionArgs);
        Log.d(LOG_TAG, "writeVirtualWallValue() " + value);
    }

    /**
     * Returns the value string of the first returned row whose name matches arena_visible, or null
     * when the query gives no cursor or no row matches.
     */
    public String readVirtualWallValue() {
        String selectionClause = new String("name = ?");
        String[] selectionArgs = { name_arena };
        String[] split_nameValue = null;
        readvalue = null;
        String[] projection = { "name", "value" };
        Cursor cursor = resolver.query(uri_Arena, projection,
                selectionClause, selectionArgs, null);
        if (null != cursor) {
            int columnIndexName = cursor.getColumnIndex("name");
            int columnIndexValue = cursor.getColumnIndex("value");

            while (cursor.moveToNext()) {
                // Get name value
                String nameValue = cursor.getString(columnIndexName);

                // Get content value
                readvalue = cursor.getString(columnIndexValue);

                // Only the first space-separated token of the name is compared; for example, a
                // name of "arena_visible x" splits to ["arena_visible", "x"] and still matches.
                split_nameValue = nameValue.split(" ");
                Log.d(LOG_TAG, "getString: " + "(name , value) = ("
                        + split_nameValue[0] + " , " + readvalue + ")");


                if (split_nameValue[0].equals(name_arena)) {
                    // The cursor is closed here as well, because returning early skips the close
                    // after the loop.
                    cursor.close();
                    return readvalue;
                }
            }
            cursor.close();
            Log.e(LOG_TAG, "Cannot found assinged key");
        } else {
            Log.e(LOG_TAG, "Cannot found query value");
        }
        return null;
    }


    /*===========Passenger MODE Content===========*/

    private static String name_setPassengerMode = "arena_developer";
    /**
     * Uses the same Arena URI as the virtual wall; only the row name arena_developer differs.
     */
    private static String uriString_setPassengerMode = "content://vr_data2/Arena";
    private Uri uri_setPassengerMode = Uri.parse(uriString_setPassengerMode);
    public void writePassengerModeValue(int value) {
        String selectionClause = new String("name = ?");
        String[] selectionArgs = {name_setPassengerMode};
        ContentValues values = new ContentValues();
        values.put("name",name_setPassengerMode);
        values.put("value",value);
        resolver.update(uri_setPassengerMode, values, selectionClause, selectionArgs);
        Log.d(LOG_TAG, "writePassengerModeValue() " + value);
    }

    /**
     * Mirrors readVirtualWallValue for the arena_developer row, but logs an error for every
     * non-matching row it scans instead of once after the loop.
     */
    public String readPassengerModeValue() {
        String selectionClause = new String("name = ?");
        String[] selectionArgs = { name_setPassengerMode };
        String[] split_nameValue = null;
        readvalue = null;
        String[] projection = { "name", "value" };
        Cursor cursor = resolver.query(uri_setPassengerMode, projection,
                selectionClause, selectionArgs, null);
        if (null != cursor) {
            int columnIndexName = cursor.getColumnIndex("name");
            int columnIndexValue = cursor.getColumnIndex("value");

            while (cursor.moveToNext()) {
                // Get name value
                String nameValue = cursor.getString(columnIndexName);

                // Get content value
                readvalue = cursor.getString(columnIndexValue);

                split_nameValue = nameValue.split(" ");
                Log.d(LOG_TAG, "getString: " + "(name , value) = ("
                        + split_nameValue[0] + " , " + readvalue + ")");


                if (split_nameValue[0].equals(name_setPassengerMode)) {
                    Log.d(LOG_TAG, " nameValue.equals(name_setPassengerMode): getString: " + "(name , value) = ("
                            + split_nameValue[0] + " , " + readvalue + ")");
                    cursor.close();
                    return readvalue;
                }else{
                    Log.e(LOG_TAG, "Cannot found assinged key");
                }
            }
            cursor.close();
        } else {
            Log.e(LOG_TAG, "Cannot found query value");
        }
        return null;
    }


    /*===========Select HMD Content===========*/

    private static String name_selectHMD = "auth_hmd";
    private static String uriString_selectHMD = "content://vr_data2/Auth";
    private Uri uri_selectHMD = Uri.parse(uriString_selectHMD);


    /*===========Software Ipd Content===========*/

    private static String uriString_setSoftwareIpd = "content://com.htc.vr.irrelevantsetting/sw_ipd";
    private Uri uri_setSoftwareIpd = Uri.parse(uriString_setSoftwareIpd);
    /**
     * These two fields record the last enable flag and value written through the update branch
     * only; the insert branch leaves them unchanged.
     */
    private String current_isEable;
    private String current_value;

    public String value;
    public String isEnable;
    /**
     * Holds the component string from the Auth table, set by getCompenetandName; it is the row key
     * in the IPD table, and its text before the first slash is used as the package name.
     */
    public String mComponentName;
    /**
     * True once a row for mComponentName is known to exist. A matching read or the insert in
     * writeSoftwareIpdValue sets it, and a read without a match clears it.
     */
    private boolean softwareIpdhasValue;

    /**
     * Requires mComponentName to be set, normally by calling readSoftwareIpdValue first; a null
     * component makes the split below throw NullPointerException.
     */
    public void writeSoftwareIpdValue(String data) {
        String selectionClause = new String("component = ?");
        String[] selectionArgs = {mComponentName};

        // The package name is the text before the first slash; for example, "pkg/.Main" splits to
        // ["pkg", ".Main"] and gives "pkg".
        String[] select = mComponentName.split("/");
        String packageName = select[0];

        // data is "<enable>/<value>"
        String[] dataArray = data.split("/");
        // For example, "1/64" yields isEnable "1" and value "64". Without a slash the array has
        // one element, and index 1 throws ArrayIndexOutOfBoundsException.
        isEnable = dataArray[0];
        value = dataArray[1];

        ContentValues values = new ContentValues();
        // When the flag is set, the existing row for this component is updated. Otherwise a new
        // row is inserted that carries the component and package, and later writes update it.
        if (softwareIpdhasValue) {
            if(isEnable != null){
                values.put("enable", isEnable);
                current_isEable = isEnable;
            }
            if(value != null){
                values.put("value", value);
                current_value = value;
            }
            resolver.update(uri_setSoftwareIpd, values, selectionClause, selectionArgs);
        }
        else {
            values.put("component", mComponentName);
            values.put("pkg_name", packageName);
            values.put("enable", isEnable);
            values.put("value", value);
            // After the insert the flag is set, so later writes from this instance take the update
            // branch without another read.
            resolver.insert(uri_setSoftwareIpd, values);
            softwareIpdhasValue = true;
        }
        Log.d(LOG_TAG, "writeSoftwareIpdValue() " + value);
    }

    /**
     * Refreshes mComponentName from the Auth table, then returns the value column of the row whose
     * component matches it, or null. Either way it sets softwareIpdhasValue, which decides whether
     * the next write updates or inserts.
     */
    public String readSoftwareIpdValue() {
        getCompenetandName();
        Log.d(LOG_TAG, "mComponentName " + mComponentName);

        String selectionClause = new String("name = '?'");
        String[] selectionArgs = { mComponentName };
        String[] split_nameValue = null;
        readvalue = null;
        String[] projection = {"component", "enable", "value"};
        // No selection is passed, so every row of the table is fetched and the loop below does the
        // filtering.
        Cursor cursor = resolver.query(uri_setSoftwareIpd, projection,
                null, null, null);
        if (null != cursor) {
            int columnIndexName = cursor.getColumnIndex("component");
            int columeIndexIsEnable = cursor.getColumnIndex("enable");
            int columnIndexValue = cursor.getColumnIndex("value");

            while (cursor.moveToNext()) {
                // Get name value
                String nameValue = cursor.getString(columnIndexName);
                String isEnable = cursor.getString(columeIndexIsEnable);
                // Get content value
                readvalue = cursor.getString(columnIndexValue);

                split_nameValue = nameValue.split(" ");
                Log.d(LOG_TAG, "getString: " + "(component, enable , value) = ("
                        + split_nameValue[0] + " , " + isEnable + " , " +readvalue + ")");

                // As with the Arena reads, only the first space-separated token of the component
                // is compared with mComponentName.
                if (split_nameValue[0].equals(mComponentName)) {
                    Log.d(LOG_TAG, " nameValue.equals(mComponentName): getString: " + "(component, enable, value) = ("
                            + split_nameValue[0] + " , " + readvalue + ")");
                    softwareIpdhasValue = true;
                    cursor.close();
                    return readvalue;
                }else{
                    Log.e(LOG_TAG, "Cannot found assinged key");
                }
            }
            cursor.close();

        } else {
            Log.e(LOG_TAG, "Cannot found query value");
        }
        // This is reached only without a match: the component has no row yet.
        softwareIpdhasValue = false;
        return null;
    }

    /**
     * Queries the Auth table for the auth_hmd row and copies its value column into mComponentName.
     * If several rows come back, the last one wins. If none come back, or the cursor is null,
     * mComponentName keeps its previous value.
     */
    private void getCompenetandName(){
        String[] projection = { "name", "value" };
        String selection = new String("name = ?");
        String data = "test";
        String[] selectionArgs = {name_selectHMD};

        Cursor cursor = resolver.query(uri_selectHMD, projection, selection,selectionArgs, null);
        if (cursor == null) {
            Log.e(LOG_TAG, "cursor is null");
        } else {
            // Any exception while reading rows is printed and swallowed, leaving mComponentName as
            // last assigned; the finally block closes the cursor in every case.
            try{
                while (cursor.moveToNext())
                {
                    data = cursor.getString(cursor.getColumnIndex("value"));
                    mComponentName = data;
                    Log.d(LOG_TAG, "getCompenetandName = " + mComponentName);
                }
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
    }


    /*===========Floor height Content===========*/

    private static String name_setFloorHeight = "arena_ground_y";
    private static String uriString_setFloorHeight = "content://vr_data2/Arena";
    private Uri uri_setFloorHeight = Uri.parse(uriString_setFloorHeight);
    /**
     * Writes the arena_ground_y row, taking the height as a string; like the other name-keyed
     * writes it only updates an existing row and never creates one.
     */
    public void writeFloorHeightValue(String value) {
        Log.d(LOG_TAG, "writeFloorHeightValue() " + value);
        String selectionClause = new String("name = ?");
        String[] selectionArgs = {name_setFloorHeight};
        ContentValues values = new ContentValues();
        values.put("name",name_setFloorHeight);
        values.put("value",value);
        resolver.update(uri_setFloorHeight, values, selectionClause, selectionArgs);
        Log.d(LOG_TAG, "writeFloorHeightValue() done");
    }

}
