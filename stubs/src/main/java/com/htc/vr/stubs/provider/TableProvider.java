// Stand-in base for the settings content providers of the VR system apps (vr_data2 and
// com.htc.vr.irrelevantsetting), which are not part of this project. Each URI content://<authority>/<table>
// names one table of an in-memory SQLite database, which stores what it is given.
package com.htc.vr.stubs.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Map;

public abstract class TableProvider extends ContentProvider {
    /** Table name to its column list, as in CREATE TABLE. */
    private final Map<String, String> mTables;
    private SQLiteDatabase mDb;

    protected TableProvider(Map<String, String> tables) {
        mTables = tables;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (Map.Entry<String, String> table : mTables.entrySet()) {
            mDb.execSQL("CREATE TABLE " + table.getKey() + " (" + table.getValue() + ")");
        }
        return true;
    }

    private String table(Uri uri) {
        String table = uri.getLastPathSegment();
        if (!mTables.containsKey(table)) {
            throw new IllegalArgumentException("Unknown table: " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
