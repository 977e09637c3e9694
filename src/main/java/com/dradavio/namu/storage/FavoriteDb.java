/*
 * Stores favourite contacts as name and phone rows in the favorite table of namu_fav.db.
 * FavoriteDbHelper creates the schema. insertFavorite, loadFavorites and deleteFavorite work on a
 * database the caller opens and closes, so none of them opens or closes it. Loaded entries carry
 * the AUTOINCREMENT seq, which is the key deleteFavorite takes.
 */
package com.dradavio.namu.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class FavoriteDb {
    /**
     * Non-static inner class, so instances need an enclosing FavoriteDb; seq holds the row's
     * primary key.
     */
    public class FavoriteEntry{
        private int seq;
        private String name;
        private String phone;
        public int getSeq() {
            return seq;
        }
        public void setSeq(int seq) {
            this.seq = seq;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public String getPhone() {
            return phone;
        }
        public void setPhone(String phone) {
            this.phone = phone;
        }
    }

    public static class FavoriteDbHelper extends SQLiteOpenHelper {
        public FavoriteDbHelper(Context context) {
            super(context, "namu_fav.db", null, 1);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "CREATE TABLE IF NOT EXISTS favorite (seq INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, phone TEXT)";
            db.execSQL(sql);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table if exists namu_fav.db");
            onCreate(db);
        }
    }

    /**
     * Returns false when SQLite reports failure with row id -1.
     */
    public boolean insertFavorite(SQLiteDatabase db, String name, String phone) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("phone", phone);

        long result = db.insert("favorite", "", values);
        if (result == -1) {
            Log.e("FavoriteDB.java", "::: DB Insert Error : line(41)");
            return false;
        }
        return true;
    }

    /**
     * Returns null rather than an empty list when the table has no rows, and otherwise every row
     * in the order the unsorted query gives. Indexes 0 to 2 match the projection seq, name, phone.
     */
    public ArrayList<FavoriteEntry> loadFavorites(SQLiteDatabase db) {

        ArrayList<FavoriteEntry> entries = new ArrayList<FavoriteEntry>();

        Cursor cursor = db.query("favorite", new String[]{"seq", "name", "phone"}, null, null, null, null, null);
        if (cursor == null)
            return null;

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            FavoriteEntry entry = new FavoriteEntry();
            entry.setSeq(cursor.getInt(0));
            entry.setName(cursor.getString(1));
            entry.setPhone(cursor.getString(2));
            entries.add(entry);
            cursor.moveToNext();
        }

        cursor.close();
        return entries;
    }

    /**
     * Takes seq as text and returns true only when exactly one row was removed; seq is the primary
     * key, so an unknown seq gives false.
     */
    public boolean deleteFavorite(SQLiteDatabase db, String seq) {
        boolean result = db.delete("favorite", "seq=?", new String[]{String.valueOf(seq)}) == 1;
        return result;
    }
}
