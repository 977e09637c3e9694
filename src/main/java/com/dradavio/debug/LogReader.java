/*
 * Reads every msg and date pair from the signal table of the sig.db SQLite database into LogEntry
 * objects, walking the cursor from its last row back to its first. SignalDbHelper opens that
 * database and creates the table. Each read opens the database, and the cursor, helper and
 * database are closed again before returning. An empty table gives null rather than an empty list.
 */
package com.dradavio.debug;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class LogReader {

    public ArrayList<LogEntry> readLogs(Context context) {
        SignalDbHelper helper = new SignalDbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        ArrayList<LogEntry> entries = new ArrayList<>();
        // The projection fixes the column order, so index 0 below is msg and index 1 is date.
        Cursor cursor = db.query("signal", new String[] {"msg", "date"}, null, null, null, null, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            helper.close();
            db.close();
            return null;
        }

        // The loop starts at the last row and steps back once per row. With three rows, it adds
        // rows 3, 2 and 1 in that order.
        cursor.moveToLast();

        for (int i = 0; i < cursor.getCount(); i++) {
            LogEntry entry = new LogEntry(cursor.getString(0), cursor.getString(1));
            entries.add(entry);
            cursor.moveToPrevious();
        }

        cursor.close();
        helper.close();
        db.close();
        return entries;
    }

    public static class SignalDbHelper extends SQLiteOpenHelper {

        static final String DATABASE_NAME = "sig.db";
        /**
         * Raising this version makes onUpgrade run on an existing database.
         */
        static final int DATABASE_VERSION = 2;

        public SignalDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS signal (seq INTEGER PRIMARY KEY AUTOINCREMENT, msg TEXT, date TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops the table and recreates it empty, so every stored log row is lost.
            db.execSQL("drop table if exists signal");
            onCreate(db);
        }
    }
}
