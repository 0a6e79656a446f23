package com.dortatix.framework.services.transfer.handlers;

import android.content.Context;

import com.dortatix.framework.services.transfer.Transfer;

import org.json.JSONObject;

public class TransferHandlerUtils {

    /**
     * The handler for the item's "type" (a Transfer.SupportedTypes ordinal); null for no item or
     * an unknown type.
     */
    public static TransferHandler getMatchingHandler(Context context, JSONObject item) {
        int type = item != null ? item.optInt("type", -1) : -1;
        if (type < 0 || type >= Transfer.SupportedTypes.values().length) {
            return null;
        }
        switch (Transfer.SupportedTypes.values()[type]) {
            case Contacts:
                return new ContactHandler(item);
            case Sms:
                return new SmsHandler(item);
            case CallLog:
                return new CallLogHandler(item);
            case Apps:
                return new TransferHandler(item);
            default:
                return new MultimediaHandler(item, Transfer.SupportedTypes.values()[type]);
        }
    }
}
