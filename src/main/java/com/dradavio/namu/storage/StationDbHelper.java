/*
 * Stores sent SMS rows (name, number, text and a timestamp) through a SQLiteOpenHelper nested
 * class. Each column is read back by its own query in descending seq order. The caller owns the
 * database handle, so each method works only on the database it is given.
 */
package com.dradavio.namu.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dradavio.namu.func.CommonUtils;

import java.util.ArrayList;

/**
 * Keeps sent SMS messages in table sms of namu_sms.db, newest first when read. Each method uses a
 * database that the caller opens and closes.
 */
public class StationDbHelper {
    public StationDbHelper() {
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Schema version 1. Raising it runs onUpgrade, which drops every stored message.
            super(context, "namu_sms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT seq follows insertion order, so the loaders sort by it to put the
            // newest row first.
            db.execSQL("CREATE TABLE IF NOT EXISTS sms (seq INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, content TEXT, date TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards all stored rows rather than migrating them.
            db.execSQL("drop table if exists sms");
            onCreate(db);
        }
    }

    public void insertMessage(SQLiteDatabase db, String name, String number, String content) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("number", number);
        values.put("content", content);
        // The date is formatted as text in GMT+09:00 at the moment of insert.
        values.put("date", new CommonUtils().formatGmtDate("GMT+09:00"));

        // insert returns -1 on failure. The failure is only logged, and the caller is not told.
        if (db.insert("sms", "", values) == -1) {
            Log.d("StationDbHelper.java", "::: DB Insert Error");
        }
    }

    /**
     * Each loader runs its own query. Index i of the four lists refers to the same message only if
     * no row is inserted or deleted between the calls.
     */
    public ArrayList<String> loadNumbers(SQLiteDatabase db) {
        return loadColumn(db, "number");
    }

    public ArrayList<String> loadNames(SQLiteDatabase db) {
        return loadColumn(db, "name");
    }

    public ArrayList<String> loadContents(SQLiteDatabase db) {
        return loadColumn(db, "content");
    }

    public ArrayList<String> loadDates(SQLiteDatabase db) {
        return loadColumn(db, "date");
    }

    public void clearAll(SQLiteDatabase db) {
        // Removes all rows; with AUTOINCREMENT, SQLite keeps counting seq from the old maximum.
        db.delete("sms", null, null);
    }

    /**
     * Returns null, not an empty list, when there are no messages.
     */
    private ArrayList<String> loadColumn(SQLiteDatabase db, String column) {
        // Projects just the requested column, newest row first.
        Cursor cursor = db.query("sms", new String[]{column}, null, null, null, null, "seq DESC");
        // A null return means an empty table, so callers must check for null before iterating.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        ArrayList<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            // Index 0 because only one column is projected; a NULL cell becomes a null entry.
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }
}
