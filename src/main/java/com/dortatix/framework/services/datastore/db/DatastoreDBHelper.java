package com.dortatix.framework.services.datastore.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the "local" table of namespaced key/value rows that DataStoreHandler reads and writes.
 */
public class DatastoreDBHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "datastore.db";

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE local (namespace TEXT, key TEXT, value TEXT)";

    public DatastoreDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS local");
        onCreate(db);
    }
}
