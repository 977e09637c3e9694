/*
 * Keeps a local SQLite copy of a name-to-access list that arrives as one delimited string.
 * syncAccessList parses the string with parseAccessList. Only when that succeeds does it empty the
 * acclist table with clearAccessList and refill it row by row through insertAccess.
 * loadAccessList, getGbAccess and findAccess read the table back, each opening its own
 * AccessListDbHelper. They fetch columns by position, so they depend on the order seq, name,
 * access set in onCreate.
 */
package com.dradavio.namu.storage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class AccessListDb {
    /**
     * Non-static inner class, so each instance needs an enclosing AccessListDb; the methods below
     * create them from their own instance.
     */
    public class AccessEntry {
        private String name;
        private String access;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
        public String getAccess() {
            return access;
        }

        public void setAccess(String access) {
            this.access = access;
        }
        public AccessEntry(String name, String access) {
            this.name = name;
            this.access = access;
        }

        public AccessEntry() {
        }
    }

    /**
     * Returns 1 when the data cannot be parsed, leaving the stored list untouched, and 0
     * otherwise. Parsing before clearing keeps a rejected response from wiping the table. Insert
     * results are not checked, so 0 reports a successful parse rather than every row written.
     */
    public int syncAccessList(Activity act, String data) {
        AccessListDbHelper helper = new AccessListDbHelper(act);
        SQLiteDatabase db = helper.getReadableDatabase();
        ArrayList<AccessEntry> entries = parseAccessList(db, data);
        if (entries == null) {
            Log.d(null, "::: error nArray is null");
            helper.close();
            db.close();
            return 1;
        }

        clearAccessList(db);

        for (int i = 0; i < entries.size(); i++) {
            insertAccess(db, entries.get(i).getName(), entries.get(i).getAccess());
        }

        helper.close();
        db.close();
        return 0;
    }

    /********
     name;access|name;access|...
     0:name 1:access
     ********/
    public ArrayList<AccessEntry> parseAccessList(SQLiteDatabase db, String data) {
        ArrayList<AccessEntry> entries = new ArrayList<AccessEntry>();
        // Rejects null, any text containing ERR, and text lacking either a pipe or a semicolon.
        // Even a one-entry list must carry a pipe, as in GB;a|, and the null return tells
        // syncAccessList to keep the old rows.
        if (data == null)
            return null;
        if (data.contains("ERR"))
            return null;
        if (!data.contains("|"))
            return null;
        if (!data.contains(";"))
            return null;

        // The pipe sits in a character class because a bare | is regex alternation and would split
        // between every character; trailing empty segments are dropped, so GB;a| gives one
        // segment.
        String[] segments = data.split("[|]");

        for (int i = 0; i < segments.length; i++) {
            String[] fields = segments[i].split(";");
            ArrayList<String> values = new ArrayList<String>();

            int fieldCount = fields.length;

            // Pads the fields to twelve slots with empty strings so the two reads below stay in
            // bounds. A segment US with no semicolon yields name US and an empty access, and
            // fields past the second are ignored.
            for (int x = 0; x < 12; x++) {
                if (fieldCount > x)
                    values.add(fields[x]);
                else
                    values.add("");
            }
            String name = values.get(0);
            String access = values.get(1);
            entries.add(new AccessEntry(name, access));
        }
        return entries;
    }

    public static class AccessListDbHelper extends SQLiteOpenHelper {
        public AccessListDbHelper(Context context) {
            // Raising the version number makes onUpgrade drop and recreate acclist, discarding its
            // rows.
            super(context, "namu_accesslist.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "CREATE TABLE IF NOT EXISTS acclist (seq INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, access TEXT)";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table if exists acclist");
            onCreate(db);
        }
    }

    /**
     * Returns false when SQLite reports failure with row id -1; the caller supplies the open
     * database.
     */
    public boolean insertAccess(SQLiteDatabase db, String name, String access) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("access", access);

        long result = db.insert("acclist", "", values);
        if (result == -1) {
            Log.e("FavoriteDB.java", "::: DB Insert Error : line(41)");
            return false;
        }
        return true;
    }

    public ArrayList<AccessEntry> loadAccessList(Context ctx){
        AccessListDbHelper helper = new AccessListDbHelper(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();

        ArrayList<AccessEntry> entries = new ArrayList<AccessEntry>();

        Cursor cursor = db.query("acclist", new String[]{"seq", "name", "access"}, null, null, null, null, null);
        if (cursor == null)
            return null;

        // An empty table yields null rather than an empty list, so callers must check for null.
        if (cursor.getCount() == 0) {
            cursor.close();
            helper.close();
            return null;
        }
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            int _id = cursor.getInt(0);
            String name = cursor.getString(1);
            String access = cursor.getString(2);
            Log.d(null, "::: - " + _id);
            entries.add(new AccessEntry(name, access));
            cursor.moveToNext();
        }

        cursor.close();
        helper.close();
        return entries;
    }

    public String getGbAccess(Context ctx) {
        AccessListDbHelper helper = new AccessListDbHelper(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        String name = "GB";

        // Returns the access value of the first row named GB, or an empty string when none exists.
        Cursor cursor = db.rawQuery("SELECT * FROM acclist WHERE name='" + name + "'", null);
        if (cursor.getCount() == 0) {
            helper.close();
            db.close();
            cursor.close();
            return "";
        }

        cursor.moveToFirst();

        String access = cursor.getString(2);
        cursor.close();
        helper.close();
        db.close();
        return access;
    }

    /**
     * Reverse lookup: returns the name and access of the first row whose access equals the
     * argument, or null. A null argument becomes the text null through String.valueOf.
     */
    public AccessEntry findAccess(Context ctx, String access) {
        AccessEntry entry = new AccessEntry();

        AccessListDbHelper helper = new AccessListDbHelper(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM acclist WHERE access=?", new String[]{String.valueOf(access)});
        if (cursor.getCount() == 0) {
            helper.close();
            db.close();
            cursor.close();
            return null;
        }

        cursor.moveToFirst();

        String storedName = cursor.getString(1);
        String storedAccess = cursor.getString(2);

        entry.setName(storedName);
        entry.setAccess(storedAccess);
        cursor.close();
        helper.close();
        db.close();
        return entry;
    }

    /**
     * Deletes every row; because seq is AUTOINCREMENT, new rows keep counting upward instead of
     * restarting at 1.
     */
    public void clearAccessList(SQLiteDatabase db) {
        db.delete("acclist", null, null);
    }
}
