/*
 * Records call history rows, holding kind, phone and date as text, in the history table of
 * history2.db and reads them back as CallLog objects. Its methods take a database that the caller
 * opens and closes. loadHistory and getLastPhone both treat the last row of the unsorted query as
 * the newest, and both rewrite a leading 82 as 0.
 */
package com.dradavio.namu.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dradavio.namu.history.CallLog;

import java.util.ArrayList;

public class HistoryDb {
    public HistoryDb() {
    }

    public static class HistoryDbHelper extends SQLiteOpenHelper {
        public HistoryDbHelper(Context context) {
            super(context, "history2.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "CREATE TABLE IF NOT EXISTS history (seq INTEGER PRIMARY KEY AUTOINCREMENT, whatkind TEXT, phone TEXT, date TEXT)";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table if exists history2.db");
            onCreate(db);
        }
    }

    /**
     * ===========================
     * history
     * ===========================
     */
    public void insertHistory(SQLiteDatabase db, String whatkind, String phone, String date) {
        // A failed insert is only logged; nothing is returned, so callers cannot tell whether the
        // row was written.
        ContentValues values = new ContentValues();
        values.put("whatkind", whatkind);
        values.put("phone", phone);
        values.put("date", date);

        long result = db.insert("history", "", values);
        if (result == -1) {
            Log.d("HistoryDB.java:writeDB()", "::: DB Insert Error");
        }
    }

    public ArrayList<CallLog>loadHistory(SQLiteDatabase db){
        ArrayList<CallLog> entries = new ArrayList<CallLog>();

        Cursor cursor = db.query("history", new String[]{"seq", "whatkind", "phone", "date"}, null, null, null, null, null);

        // An empty table gives null, not an empty list.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        // Starting at the last row and stepping back count times visits each row exactly once, in
        // reverse.
        cursor.moveToLast();

        // newest entries first; numbers with the 82 country prefix are shown in domestic form
        for (int i = 0; i < cursor.getCount(); i++) {
            CallLog entry = new CallLog();
            String phone = cursor.getString(2);
            // For example, 8212345 becomes 012345; numbers not starting with 82 stay as stored.
            if(phone.startsWith("82")) phone = "0" + phone.substring(2);
            entry.setId(cursor.getInt(0));
            entry.setCallType(cursor.getString(1));
            entry.setPhone(phone);
            entry.setDate(cursor.getString(3));
            entries.add(entry);

            cursor.moveToPrevious();
        }

        cursor.close();
        return entries;
    }

    /**
     * Returns the phone of the last row, or an empty string when the table is empty or that phone
     * is null.
     */
    public String getLastPhone(SQLiteDatabase db) {
        Cursor cursor = db.query("history", new String[]{"phone"}, null, null, null, null, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return "";
        }
        cursor.moveToLast();

        String phone = cursor.getString(0);
        if(phone == null) {
            cursor.close();
            return "";
        }
        if(phone.startsWith("82"))  phone = "0" + phone.substring(2);
        cursor.close();
        return phone;
    }

    public boolean deleteHistory(SQLiteDatabase db, int seq) {
        // seq is an int, so it is concatenated into the where clause; the result is true when at
        // least one row was deleted.
        boolean result = db.delete("history", "seq=" + seq, null) != 0;
        return result;
    }
}
