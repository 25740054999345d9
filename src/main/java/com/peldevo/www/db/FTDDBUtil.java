/*
 * Holds one static helper for peldevo_events.db at version 1, which creates both tables on first
 * open. init must run before getInstance returns anything but null; calling it again closes the
 * old helper and replaces it. Rows in the event table get an autoincrement id, while the save
 * table is keyed by eventseq. selectAll returns each row of a table with all its columns.
 */
package com.peldevo.www.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The event table keeps events stopped before the ad id was known; the save table keeps a copy of
 * each sent event under its eventseq.
 */
public class FTDDBUtil extends SQLiteOpenHelper {
    public static final String TABLE_EVENT = "event_data";
    public static final String TABLE_EVENT_SAVE = "event_data_save";

    private static FTDDBUtil instance;

    private FTDDBUtil(Context context) {
        super(context, "peldevo_events.db", null, 1);
    }

    public static void init(Context context) {
        if (instance != null) {
            instance.close();
        }
        // Until this runs, getInstance returns null.
        instance = new FTDDBUtil(context);
    }

    public static FTDDBUtil getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_EVENT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, headers TEXT, body TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_EVENT_SAVE + " (eventseq TEXT PRIMARY KEY, headers TEXT, body TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertEventData(String headers, String body) {
        ContentValues values = new ContentValues();
        values.put("headers", headers);
        values.put("body", body);
        getWritableDatabase().insert(TABLE_EVENT, null, values);
    }

    public void insertEventDataSaveTable(String eventseq, String headers, String body) {
        ContentValues values = new ContentValues();
        values.put("eventseq", eventseq);
        values.put("headers", headers);
        values.put("body", body);
        // CONFLICT_REPLACE means a second insert with the same eventseq overwrites the earlier row
        // instead of failing.
        getWritableDatabase().insertWithOnConflict(TABLE_EVENT_SAVE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<ContentValues> selectAll(String table) {
        List<ContentValues> rows = new ArrayList<>();
        // A query with no selection and no order returns every row in the table's stored order.
        // The try block closes the cursor even when reading fails.
        try (Cursor cursor = getReadableDatabase().query(table, null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }
}
