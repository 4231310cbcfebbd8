/*
 * Wraps one SQLite file whose tables are created on demand by name, not in onCreate, and every
 * table gets the same message-style columns. Callers check checkForTableExists, call createTable
 * when needed, then insert rows and read them back as raw Cursors, which the caller must close.
 * Because onCreate and onUpgrade are empty, the helper itself never creates or migrates any table.
 */
package com.quarolio.client.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteDB extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "SQLITDB.db";

    public SQLiteDB(Context context) {
        super(context, DATABASE_NAME, null , DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /*          select            */
    public Cursor select(String tableName) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(tableName,
                null,
                null,
                null,
                null,
                null,
                null);
    }
    /**
     * Returns all columns like select, but ordered by _time; with no direction given, SQLite sorts
     * ascending, so the oldest rows come first.
     */
    public Cursor selectByTime(String tableName) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(tableName,
                null,
                null,
                null,
                null,
                null,
                "_time");
    }

    /*          insert          */
    public long insert(String tableName,String _content,long _time ,int _type, String _filePath,int _side, String _name) {
        // Returns the new row id, or -1 if the insert fails; the table must already exist with
        // these six columns.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_content" , _content);
        values.put("_time" , _time);
        values.put("_type" , _type);
        values.put("_filePath" ,  _filePath);
        values.put("_side", _side);
        values.put("_name" , _name);
        return db.insert(tableName,
                null,
                values);
    }

    /*          delete          */
    public void delete(String tableName, int id) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes at most one row because _id is the primary key, and an unknown id deletes
        // nothing.
        db.delete(tableName, "_id" + " = " + Integer.toString(id), null);
    }

    public void deleteAll(String tableName) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM "+tableName);
    }

    /*          Create          */
    public void createTable(String tableName){
        // Every table gets the same seven columns with an auto-incrementing _id; since there is no
        // IF NOT EXISTS, calling this for an existing name throws.
        String sqlQuery="CREATE TABLE '"+tableName+"' ("+ "_id"+" INTEGER primary key autoincrement, "+ "_content" +" text , "+"_time"+" LONG , "+
                "_type"+" INTEGER , "+"_filePath"+" text , "+"_side"+" INTEGER , "+"_name"+" text );";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sqlQuery);
    }
    /*          Exists          */
    public boolean checkForTableExists(String tableName){
        boolean exists = false;
        // The name is bound as a query parameter and looked up in sqlite_master, and any matching
        // row means the table exists.
        String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db .rawQuery(sql, new String[]{String.valueOf(tableName)});
        if(cursor.getCount() > 0) {
            exists = true;
        }
        cursor.close();
        return exists;
    }

}
