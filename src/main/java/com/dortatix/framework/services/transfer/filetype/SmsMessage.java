/*
 * Holds one text message (address, body, date string, numeric message type and read flag) and
 * serializes it as a success-status Sms entry whose details extend the JSON produced by
 * FileContent. The address is also passed to FileContent as the name.
 */
package com.dortatix.framework.services.transfer.filetype;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsMessage extends FileContent {
    private String address;
    private String body;
    private String date;
    private int messageType;
    private boolean isRead;

    public SmsMessage(String id, String address, String body, String date, int messageType, boolean isRead) {
        // The address is given to the base class as the name; setAddress later updates only this
        // class's field, not that name.
        super(id, address);
        this.address = address;
        this.body = body;
        this.date = date;
        this.messageType = messageType;
        this.isRead = isRead;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject details, object;
        details = super.toJSON();
        object = new JSONObject();
        try {
            object.put("status", Transfer.ContentStatus.Success.ordinal());
            object.put("type", Transfer.SupportedTypes.Sms.ordinal());

            details.put("address", address);
            details.put("body", body);
            // The date is stored and written as the string supplied, with no parsing or
            // formatting.
            details.put("date", date);
            details.put("messageType", messageType);
            details.put("isRead", isRead);

            object.put("details", details);
        } catch (JSONException e) {
            // On failure the partly filled object is still returned, possibly without its details.
            Logger.error("[SmsMessage] (toJSON) failed to parse object to json " + e);
        }
        return object;
    }
}
