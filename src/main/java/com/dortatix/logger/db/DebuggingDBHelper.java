/*
 * Describes the debugLog table that Logger writes into: an integer _id key plus timestamp,
 * severity and data text columns. SQLiteOpenHelper runs onCreate when the database file is first
 * opened, and any change of DATABASE_VERSION in either direction drops and recreates the table,
 * losing the stored rows.
 */
package com.dortatix.logger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DebuggingDBHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;
    /**
     * Logger builds the on-disk path from this name to measure and archive the file.
     */
    public static final String DATABASE_NAME = "debug.db";

    private static final String COMMA_SEP = ",";
    private static final String LONG_TYPE = " LONG";
    private static final String TEXT_TYPE = " TEXT";

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE debugLog (" +
                    "_id INTEGER PRIMARY KEY," +
                    "timestamp" + TEXT_TYPE + COMMA_SEP +
                    "severity" + TEXT_TYPE + COMMA_SEP +
                    "data" + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS debugLog";

    public DebuggingDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discards the log table and recreates it
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding this makes a downgrade also rebuild the table, where SQLiteOpenHelper's
        // default would throw instead.
        onUpgrade(db, oldVersion, newVersion);
    }
}
