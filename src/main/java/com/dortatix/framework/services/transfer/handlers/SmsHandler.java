package com.dortatix.framework.services.transfer.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.provider.Telephony;

import com.dortatix.framework.services.transfer.TransferableContentItemStatus;

import org.json.JSONObject;

/**
 * Writes a received text message; only the default SMS app may write them (the components under
 * transfer/Sms make the app eligible for that role).
 */
public class SmsHandler extends TransferHandler {

    public SmsHandler(JSONObject item) {
        super(item);
    }

    @Override
    public TransferableContentItemStatus writeContentItem(Context context) {
        if (!context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context))) {
            return TransferableContentItemStatus.MissingPermission;
        }
        String address = details.optString("address");
        if (address.isEmpty() || !details.has("body")) {
            return TransferableContentItemStatus.MissingContent;
        }

        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, details.optString("body"));
        // The date travels as text (milliseconds).
        values.put(Telephony.Sms.DATE, Long.parseLong(details.optString("date", "0")));
        values.put(Telephony.Sms.TYPE, details.optInt("messageType", Telephony.Sms.MESSAGE_TYPE_INBOX));
        values.put(Telephony.Sms.READ, details.optBoolean("isRead") ? 1 : 0);
        return context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values) != null
                ? TransferableContentItemStatus.Ok : TransferableContentItemStatus.GeneralError;
    }
}
