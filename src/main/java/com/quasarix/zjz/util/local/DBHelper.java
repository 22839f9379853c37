/*
 * Keeps photo rows in the zjz.db SQLite file. insertNew adds a row with remark1 empty, and
 * updateNew rewrites url and print_url for a phone and photo_key. updateRemark1 finds rows by
 * phone and url, so it must be given the url stored at that time.
 */
package com.quasarix.zjz.util.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local record of made photos: one row per photo_key, with the layout URL in remark1.
 */
public class DBHelper extends SQLiteOpenHelper {
    public static final String TABLE = "photo";

    public DBHelper(Context context) {
        // Version 1. A higher number here would call onUpgrade, which leaves the table as it is.
        super(context, "zjz.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // photo_key has no unique constraint, so a second insertNew for the same key adds another
        // row, and the updates then change both rows.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT,"
                + " specId TEXT, name TEXT, size TEXT, colorId TEXT, url TEXT, photo_key TEXT,"
                + " print_url TEXT, remark1 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertNew(String phone, String specId, String name, String size, String colorId,
                          String url, String photo_key, String print_url) {
        ContentValues values = new ContentValues();
        values.put("phone", phone);
        values.put("specId", specId);
        values.put("name", name);
        values.put("size", size);
        values.put("colorId", colorId);
        values.put("url", url);
        values.put("photo_key", photo_key);
        values.put("print_url", print_url);
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void updateNew(String phone, String photo_key, String url, String print_url) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("print_url", print_url);
        // Updates nothing when no row matches.
        getWritableDatabase().update(TABLE, values, "phone = ? AND photo_key = ?", new String[]{phone, photo_key});
    }

    public void updateRemark1(String phone, String url, String remark1) {
        ContentValues values = new ContentValues();
        values.put("remark1", remark1);
        getWritableDatabase().update(TABLE, values, "phone = ? AND url = ?", new String[]{phone, url});
    }
}
