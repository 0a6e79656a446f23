/*
 * Reads the whole call log on a background thread and packs it into one DatabaseSwitchItem: data
 * holds each call's number, type, date, duration, cached name, label and number type, plus tallies
 * of outgoing, incoming, missed and blocked calls. The item is fired as an event on the returned
 * promise, which then resolves with a FINISHED marker carrying the row count, or with amount 0
 * when the provider returns no cursor. getItemCount only counts rows, storing the total in mCount
 * for getCount; getNextItem does not depend on it.
 */
package com.dortatix.framework.services.switchservice.senders;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;

import com.dortatix.framework.internals.Promise;
import com.dortatix.framework.services.switchservice.SwitchErrorCode;
import com.dortatix.framework.services.switchservice.items.DatabaseSwitchItem;
import com.dortatix.logger.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallLogSender extends SwitchItemSender {
    private Context mCtx;
    /**
     * Row count from the last getItemCount; stays 0 until it runs.
     */
    private int mCount = 0;

    public CallLogSender(Context ctx, String requestId) {
        super(ctx, requestId);
        mCtx = ctx;
    }

    @Override
    public Promise getNextItem(int bufferSize, JSONObject options) {
        // Returned at once; the event and the resolution come later from the worker thread.
        final Promise pr = new Promise();
        new Thread(new Runnable() {

            @Override
            public void run() {
                JSONObject data = new JSONObject();
                JSONObject item = new JSONObject();

                try {
                    item.put("type", "callLog");
                    item.put("meta", new JSONObject());

                    Cursor cursor = mCtx.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
                    if (cursor != null) {
                        // Counts every row, including call types that get no tally below.
                        int totalCount = cursor.getCount();
                        data.put("amount", totalCount);
                        item.put("amount", totalCount);
                        // Column indexes are looked up once; any that comes back -1 makes
                        // getString throw in the loop, rejecting the whole promise.
                        int callTypeC = -1;
                        int dateC = -1;
                        int durationC = -1;
                        int numberC = -1;
                        int presentationC = -1;
                        int nameC = -1;
                        int numberLabelC = -1;
                        int numberType = -1;

                        numberC = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                        callTypeC = cursor.getColumnIndex(CallLog.Calls.TYPE);
                        dateC = cursor.getColumnIndex(CallLog.Calls.DATE);
                        durationC = cursor.getColumnIndex(CallLog.Calls.DURATION);

                        // NUMBER_PRESENTATION exists from KitKat on; on older systems presentation
                        // stays empty and is not put in the output.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            presentationC = cursor.getColumnIndex(CallLog.Calls.NUMBER_PRESENTATION);
                        }

                        nameC = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                        numberLabelC = cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL);
                        numberType = cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE);

                        String phNum = "";
                        String callTypeCode = "";
                        String dateString = "";
                        String durationSecString = "";
                        String presentation = "";
                        int typeInt = -1;

                        String name = "";
                        String cachedNumberLabel = "";
                        String cachedNumberType = "";

                        int outgoing = 0;
                        int incoming = 0;
                        int missed = 0;
                        int blocked = 0;

                        JSONArray array = new JSONArray();

                        while (cursor.moveToNext()) {
                            JSONObject tmp = new JSONObject();
                            phNum = cursor.getString(numberC);
                            // The replacement keeps every entry with a non-null number field.
                            if (phNum == null) {
                                phNum = Integer.toString(-2); // CallLog.Calls.PRIVATE_NUMBER, absent from API 35
                            }
                            callTypeCode = cursor.getString(callTypeC);
                            dateString = cursor.getString(dateC);
                            durationSecString = cursor.getString(durationC);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                presentation = cursor.getString(presentationC);
                            }
                            name = cursor.getString(nameC);
                            cachedNumberLabel = cursor.getString(numberLabelC);
                            cachedNumberType = cursor.getString(numberType);

                            // The type column is read as text and parsed; a null or non-numeric
                            // value throws and rejects the promise.
                            typeInt = Integer.parseInt(callTypeCode);
                            // Types other than these four still appear in details but are not
                            // tallied: 3 outgoing, 2 missed and 1 of another type give amount 6
                            // with tallies summing to 5.
                            switch (typeInt) {
                                case CallLog.Calls.OUTGOING_TYPE:
                                    outgoing++;
                                    break;

                                case CallLog.Calls.INCOMING_TYPE:
                                    incoming++;
                                    break;

                                case CallLog.Calls.MISSED_TYPE:
                                    missed++;
                                    break;

                                case CallLog.Calls.BLOCKED_TYPE:
                                    blocked++;
                                    break;
                            }

                            // Every value except type stays a string as the cursor returned it,
                            // nulls included.
                            tmp.put("number", phNum);
                            tmp.put("type", typeInt);
                            tmp.put("date", dateString);
                            tmp.put("duration", durationSecString);
                            tmp.put("name", name);
                            tmp.put("numberlabel", cachedNumberLabel);
                            tmp.put("numbertype", cachedNumberType);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                tmp.put("presentation", presentation);
                            }

                            array.put(tmp);
                        }
                        if (cursor != null) {
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                        }

                        Logger.log("[CallLogSender] getNextItem sending data event. Count: " + totalCount);

                        // amount was already set at the start; item and data both carry the same
                        // total.
                        item.put("amount", totalCount);
                        data.put("outgoing", outgoing);
                        data.put("incoming", incoming);
                        data.put("missed", missed);
                        data.put("blocked", blocked);
                        data.put("details", array);

                        // The whole log goes out as one event, in provider order.
                        pr.event(new DatabaseSwitchItem(item, data));

                        // FINISHED marker: the enum as type and the row count as amount.
                        JSONObject callLogObjectTot = new JSONObject();
                        callLogObjectTot.put("amount", totalCount);
                        callLogObjectTot.put("type", SwitchErrorCode.FINISHED);

                        Logger.log("[CallLogSender] getNextItem resolving.");
                        pr.resolve(callLogObjectTot);
                    } else {
                        // No cursor means nothing to send: resolve with amount 0 and fire no
                        // event.
                        JSONObject callLogObjectTot = new JSONObject();
                        callLogObjectTot.put("amount", 0);
                        callLogObjectTot.put("type", SwitchErrorCode.FINISHED);
                        pr.resolve(callLogObjectTot);
                    }
                } catch (Exception me) {
                    Logger.log("[CallLogSender] getNextItem Exception in getting call logs: " + me.getClass().getSimpleName());
                    // Any failure rejects the promise; no FINISHED marker follows.
                    pr.reject(me);
                }
            }
        }).start();
        return pr;
    }

    @Override
    public JSONArray getItemCount() {
        JSONArray result = new JSONArray();

        try {
            Cursor cur = null;
            // simple select all, no paging
            cur = mCtx.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] {}, null, null, null);

            // A null cursor leaves mCount and the result unchanged.
            if(cur != null) {
                try {
                    JSONObject item = new JSONObject();
                    mCount = cur.getCount();
                    item.put("amount", mCount);
                    // A single-element array, {amount: n}, since the log is not grouped.
                    result.put(item);
                } catch(Exception e) {
                    Logger.log("[CallLogSender] getItemCount - error receiving count from " + CallLog.CONTENT_URI);
                }
            }

            if (cur != null) {
                if (!cur.isClosed()) {
                    cur.close();
                }
            }

        } catch (Exception e) {
            Logger.log("[CallLogSender] getItemCount - error. " + e.getMessage());
        }

        return result;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public String getName() {
        return "callLog";
    }
}
