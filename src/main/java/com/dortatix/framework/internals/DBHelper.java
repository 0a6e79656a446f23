/*
 * Writes JSON arrays of records into a content provider and prepares the records for it.
 * bulkInsert and applyBatch each start a new thread that turns every JSON object into a row of
 * string values, skipping empty strings, and report through the returned Promise.
 * removeIncompatibleColumns uses isColumnExists to drop fields that have no matching provider
 * column. jArr is read on the background thread after the method returns, so it should not change
 * until that work ends.
 */
package com.dortatix.framework.internals;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dortatix.logger.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper {

    public static Promise bulkInsert(ContentResolver cr, Uri dataUri, JSONArray jArr) {
        Promise pr = new Promise();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Has one slot per array element; an element that is not a JSON object is skipped
                // and leaves its slot null.
                ContentValues[] records = new ContentValues[jArr.length()];
                JSONObject jTempObj;

                for (int j = 0, length = jArr.length(); j < length; j++) {
                    try {
                        jTempObj = jArr.getJSONObject(j);
                    } catch (JSONException e) {
                        continue;
                    }

                    records[j] = new ContentValues();
                    JSONArray jKeyArray = jTempObj.names();
                    for (int k = 0; jKeyArray != null && k < jKeyArray.length(); k++) {
                        try {
                            String sField = jKeyArray.getString(k);
                            // getString turns non-string values such as numbers into text, so
                            // every column is written as a string; empty strings are left out.
                            String sValue = jTempObj.getString(sField);
                            if (sValue.compareTo("") != 0) {
                                records[j].put(sField, sValue);
                            }

                        } catch (Exception e) {
                            Logger.error("bulkInsert", "Failed to create field, " + e.toString());
                            // A field error rejects the promise, but the loop goes on, so the
                            // insert below can still call event and resolve afterwards.
                            pr.reject(e.toString());
                        }
                    }
                }

                try {
                    // event and then resolve both receive the inserted row count that the provider
                    // returns.
                    int numberOfInsertedElement = cr.bulkInsert(dataUri, records);
                    pr.event(numberOfInsertedElement);
                    pr.resolve(numberOfInsertedElement);
                } catch (Exception e) {
                    Logger.error("bulkInsert", "Failed to insert bulk, " + e.toString());
                    pr.reject(e.toString());
                }
            }
        });
        t.start();
        return pr;
    }

    public static Promise applyBatch(ContentResolver cr, Uri dataUri, JSONArray jArr) {
        Promise p = new Promise();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ContentProviderOperation> transaction = new ArrayList<>();

                ContentProviderOperation.Builder builder;
                JSONObject jTempObj;
                for (int k = 0, length = jArr.length(); k < length; k++) {
                    // Each JSON object becomes one insert operation; non-object elements are
                    // skipped before any operation is added.
                    builder = ContentProviderOperation.newInsert(dataUri);
                    try {
                        jTempObj = jArr.getJSONObject(k);
                    } catch (JSONException e) {
                        continue;
                    }
                    JSONArray jKeyArray = jTempObj.names();
                    for (int l = 0; jKeyArray != null && l < jKeyArray.length(); l++) {
                        try {
                            String sField = jKeyArray.getString(l);
                            String sValue = jTempObj.getString(sField);
                            if (sValue.compareTo("") != 0) {
                                builder.withValue(sField, sValue);
                            }
                        } catch (Exception e) {
                            Logger.error("[DBHelper] applyBatch Exception: " + e.toString());
                        }
                    }

                    // Flushing at 401 operations means 1,000 objects are applied as 401, then 401,
                    // then a final 198.
                    transaction.add(builder.build());

                    // apply the operations in chunks of more than 400
                    if (transaction.size() > 400) {
                        try {
                            // A failed chunk is logged and dropped, and processing continues with
                            // the following objects; only a failure of the final chunk rejects the
                            // promise.
                            ContentProviderResult[] result = cr.applyBatch(dataUri.getAuthority(), transaction);
                            p.event(result.length);
                            transaction = new ArrayList<>();
                        } catch (Exception e) {
                            Logger.error("[DBHelper] applyBatch Exception: " + e.toString());
                            transaction = new ArrayList<>();
                        }
                    }
                }

                if (transaction.size() > 0) {
                    try {
                        // Applies the remainder; an empty input array applies nothing and emits no
                        // event.
                        ContentProviderResult[] result = cr.applyBatch(dataUri.getAuthority(), transaction);
                        p.event(result.length);
                    } catch (Exception e) {
                        Logger.error("[DBHelper] applyBatch Exception: " + e.toString());
                        p.reject(e.toString());
                    }
                }
            }
        });

        t.start();
        return p;
    }

    protected static boolean isColumnExists(String column, Uri dataUri, Context context) {
        boolean isExist = false;
        Cursor c = null;
        try {
            // Sorting by the column with LIMIT 0 appended returns no rows but still gives a cursor
            // carrying the column names. If the query throws or returns null, for example because
            // the provider rejects the sort column, the exception is logged and false is returned.
            c = context.getContentResolver().query(dataUri, null, null, null, column + " LIMIT 0");
            if (c.getColumnIndex(column) != -1) {
                isExist = true;
            }
            c.close();
        } catch (Exception e) {
            Logger.error("isColumnExists", "Exception in building JSON: " + e.getClass().getSimpleName());
        } finally {
            // Closes the cursor when an exception skipped the close above.
            if ((c != null) && (!c.isClosed())) {
                c.close();
            }
        }
        return isExist;
    }

    public static JSONArray removeIncompatibleColumns(JSONArray jArr, Uri dataUri, Context context) {
        JSONArray jNames;
        String sName;

        try {
            // Only the first object's field names are checked, with one query per name; fields
            // present only in later objects are kept.
            jNames = jArr.getJSONObject(0).names();
            for(int j = 0; jNames != null && j < jNames.length(); j++) {
                sName = jNames.getString(j);
                if (!isColumnExists(sName, dataUri, context)) {
                    for (int k = 0; k < jArr.length(); k++) {
                        // Removes the field from every object in place, so the returned array is
                        // the one passed in. If the array is empty or holds a non-object element,
                        // an exception stops the work, and the array is returned changed only up
                        // to that point.
                        jArr.getJSONObject(k).remove(sName);
                    }
                }
            }
        }
        catch (JSONException e) {
            Logger.error("IncompatibleColumns", "Exception in building JSON: " + e.getClass().getSimpleName());
        }
        return jArr;
    }

}
