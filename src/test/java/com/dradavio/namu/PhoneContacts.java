package com.dradavio.namu;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/** The device's contacts, as the phone's contacts provider serves them: phone rows and deletes. */
public class PhoneContacts extends ContentProvider {
    private SQLiteDatabase db;
    private final java.util.List<Cursor> handed = new java.util.ArrayList<>();

    /** Registers the provider with the given contacts, each as {id, name, number}. */
    public static PhoneContacts install(String[]... rows) {
        PhoneContacts provider = Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        for (String[] r : rows) {
            ContentValues v = new ContentValues();
            v.put("contact_id", r[0]);
            v.put("display_name", r[1]);
            v.put("data1", r[2]);
            provider.db.insert("phones", null, v);
        }
        return provider;
    }

    public int count() {
        Cursor c = db.rawQuery("SELECT * FROM phones", null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** How many of the cursors that the app was handed it has not closed. */
    public int openCursors() {
        return (int) handed.stream().filter(c -> !c.isClosed()).count();
    }

    /** How many cursors the app was handed in all. */
    public int handed() {
        return handed.size();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (contact_id TEXT, display_name TEXT, data1 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor c = db.query("phones", projection, selection, args, null, null, sortOrder);
        handed.add(c);
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("phones", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
