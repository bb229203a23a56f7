/*
 * Keeps session data in a local SQLite database whose session table is meant to hold a single row.
 * onCreate builds the table and seeds row id 1, onUpgrade adds the imagen column to an existing
 * table, and getUsername reads the username from the row with the lowest id.
 */
package com.ralvovia.metodistapro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "database.db";
    /**
     * Raising this above the version stored on the device makes SQLiteOpenHelper call onUpgrade
     * the next time the database is opened.
     */
    private static final int DB_VERSION = 2;
    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS session (" +
                "id INTEGER PRIMARY KEY," +
                "nombre TEXT DEFAULT NULL," +
                "username TEXT DEFAULT NULL," +
                "imagen TEXT DEFAULT NULL," +
                "password TEXT DEFAULT NULL," +
                "user_id TEXT DEFAULT NULL," +
                "iglesia_id TEXT DEFAULT NULL," +
                "role_id INTEGER DEFAULT NULL," +        // ID del role
                "role_name TEXT DEFAULT NULL," +         // Nombre del role
                "permisos TEXT DEFAULT NULL," +
                "activo INTEGER DEFAULT 0," +
                "session_token TEXT DEFAULT NULL," +
                "fcm_token TEXT DEFAULT NULL" +          // Token de Firebase Cloud Messaging
                ")");
        // Seeds row id 1 with every other column at its default (NULL, activo 0), so the table
        // starts with one session row.
        ContentValues values = new ContentValues();
        values.put("id", 1);
        db.insert("session", null, values);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs for any stored version below DB_VERSION without looking at oldVersion; it only adds
        // the imagen column and keeps the existing rows.
        db.execSQL("ALTER TABLE session ADD imagen TEXT DEFAULT NULL;");
    }

    public String getUsername(){
        SQLiteDatabase db = this.getWritableDatabase();
        // ORDER BY id with moveToFirst picks the lowest id, normally the seeded row 1; the result
        // is null when the table is empty or the column is NULL.
        Cursor cursor = db.rawQuery("SELECT username FROM session ORDER BY id ",null);
        String username = null;
        if (cursor.moveToFirst()) {
            username = cursor.getString(0);
        }
        cursor.close();
        return username;
    }
}
