package com.dortatix.framework.services.transfer.handlers;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

import com.dortatix.framework.services.transfer.TransferableContentItemStatus;

import org.json.JSONObject;

/**
 * Writes a received call log entry; its type is Android's call type (CallLogItem.CallLogType.value).
 */
public class CallLogHandler extends TransferHandler {

    public CallLogHandler(JSONObject item) {
        super(item);
    }

    @Override
    public TransferableContentItemStatus writeContentItem(Context context) {
        if (!isGranted(context, Manifest.permission.WRITE_CALL_LOG)) {
            return TransferableContentItemStatus.MissingPermission;
        }
        if (!details.has("number")) {
            return TransferableContentItemStatus.MissingContent;
        }

        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, details.optString("number"));
        values.put(CallLog.Calls.DURATION, details.optInt("duration"));
        values.put(CallLog.Calls.DATE, details.optLong("date"));
        values.put(CallLog.Calls.TYPE, details.optInt("type", CallLog.Calls.INCOMING_TYPE));
        values.put(CallLog.Calls.NEW, 0);
        return context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values) != null
                ? TransferableContentItemStatus.Ok : TransferableContentItemStatus.GeneralError;
    }
}
