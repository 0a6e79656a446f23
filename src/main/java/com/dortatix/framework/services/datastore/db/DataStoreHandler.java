/*
 * Keeps string values in the SQLite table "local", addressed by a namespace and key pair, through
 * one shared instance built on DatastoreDBHelper. Each read or write opens the database and begins
 * a transaction, then ends in closeDB, which ends the transaction and closes the connection. A
 * change is kept only if setTransactionSuccessful ran before closeDB. setValue reads the current
 * value first and then updates or inserts. The instance methods are synchronized, so calls on the
 * instance run one at a time.
 */
package com.dortatix.framework.services.datastore.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import logging.MessageFormatter;

public class DataStoreHandler {

	final private DatastoreDBHelper mDatastoreHelper;

	/**
	 * Built by the first getInstance call; later calls return it and ignore the Context they pass.
	 */
	private static DataStoreHandler mInstance = null;

	public enum DBResults {
		Inserted,
		Modified,
		Error,
		MissingValues
	}

	private DataStoreHandler(Context context) {
		mDatastoreHelper = new DatastoreDBHelper(context);
	}

	public static synchronized DataStoreHandler getInstance(Context context) {

		if (mInstance == null)
			mInstance = new DataStoreHandler(context);

		return mInstance;
	}

	/**
	 * Callers must have begun a transaction on db, because endTransaction rolls it back unless it
	 * was marked successful. Errors here are only logged.
	 */
	private synchronized void closeDB(SQLiteDatabase db) {

		try {
			if (db == null)
				return;

			db.endTransaction();
			if (db.isOpen())
				db.close();
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format("[DataStoreHandler] (closeDB) Exception: " + e));
		}
	}

	/**
	 * Expects db to be inside an open transaction and always closes it, so db cannot be used again
	 * afterwards. db.insert reports failure as -1.
	 */
	private synchronized DBResults insert(SQLiteDatabase db, final String nameSapce, final String key, final String value) {

		try {
			ContentValues options = new ContentValues(3);

			options.put("namespace", nameSapce);
			options.put("key", key);
			options.put("value", value);

			// insert the new row, returning the row id of the new row
			long result = db.insert("local", null, options);

			if (result != -1) {
				db.setTransactionSuccessful(); // commit
				return DBResults.Inserted;
			}

			Log.w("mce", MessageFormatter.format("[DataStoreHandler] (insert) failed to insert value: " + value + " key: " + key + " namespace: " + nameSapce));
			return DBResults.Error;

		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format("[DataStoreHandler] (insert) Exception: " + e));
			return DBResults.Error;
		} finally {
			closeDB(db);
		}
	}

	private synchronized DBResults update(SQLiteDatabase db, final String nameSapce, final String key, final String value) {

		try {
			ContentValues options = new ContentValues(1);

			options.put("value", value);

			// updating row
			int result = db.update("local", options, "namespace=? AND key=?", new String[]{nameSapce, key});

			// Zero affected rows means no row has this namespace and key, so the result is Error
			// and the transaction rolls back.
			if (result > 0) {
				db.setTransactionSuccessful(); // commit
				return DBResults.Modified;
			}

			return DBResults.Error;

		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format("[DataStoreHandler] (update) Exception: " + e));
			return DBResults.Error;
		} finally {
			closeDB(db);
		}

	}

	/**
	 * Returns null for a missing row, a null column or any exception. A return from inside try
	 * still runs finally, which closes the cursor and the database. That path skips
	 * setTransactionSuccessful, so the read-only transaction rolls back.
	 */
	public synchronized String getValue(String namespace, String key) {

		SQLiteDatabase db = null;
		Cursor cursor = null;

		db = mDatastoreHelper.getReadableDatabase();
		db.beginTransaction();

		try {

			cursor = db.query("local",
					new String[]{"value"}
					, "namespace=? AND key=?"
					, new String[]{namespace, key}, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {

				String result = cursor.getString(0);

				if (result != null)
					return result;
				else
					Log.w("mce", MessageFormatter.format("[DataStoreHandler] (getValue) Cannot find key: " + key + " in namespace: " + namespace));
			} else {
				Log.w("mce", MessageFormatter.format("[DataStoreHandler] (getValue) cursor is null or empty for key: " + key + " in namespace: " + namespace));
			}

			db.setTransactionSuccessful(); // commit

		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format("[DataStoreHandler] (getValue) Exception: " + e));
		} finally {

			if (cursor != null)
				cursor.close();

			// close database
			closeDB(db);
		}

		return null;
	}

	/**
	 * Example: the first set of ("app","k") reads null, update matches no row and returns Error,
	 * so a fresh transaction inserts the row and Inserted is returned. A second set reads the
	 * stored value and returns Modified. A stored null also reads as null, which is why update is
	 * tried before insert. Calling getValue here does not block because Java monitors are
	 * reentrant.
	 */
	public synchronized DBResults setValue(String namespace, String key, String value) {

		// Check if the value already exists
		String currentValue = getValue(namespace, key);
		SQLiteDatabase db = mDatastoreHelper.getWritableDatabase();
		db.beginTransaction();

		// Insert when no existing row could be updated
		if (currentValue == null) {
			DBResults updated = update(db, namespace, key, value);
			if (updated != DBResults.Error)
				return updated;
			// update closed db in its finally block, so the insert needs a newly opened database
			// and a new transaction.
			db = mDatastoreHelper.getWritableDatabase();
			db.beginTransaction();
			return insert(db, namespace, key, value);
		} else {
			return update(db, namespace, key, value);
		}
	}

}
