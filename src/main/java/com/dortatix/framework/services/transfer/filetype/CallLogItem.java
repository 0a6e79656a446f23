/*
 * Holds one call-log record (number, duration, date and numeric call type) on top of FileContent's
 * id, with no name. It serializes as a success-status object typed CallLog whose details extend
 * the JSON produced by FileContent.
 */
package com.dortatix.framework.services.transfer.filetype;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CallLogItem extends FileContent {
    private String number;
    private int duration;
    private long date;
    private int type;

    public CallLogItem(String id, String number, int duration, long date, int callType) {
        // No name is passed, so the base class holds only the id.
        super(id, null);
        this.number = number;
        this.duration = duration;
        this.date = date;
        this.type = callType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        JSONObject details = super.toJSON();
        try {
            object.put("status", Transfer.ContentStatus.Success.ordinal());
            object.put("type", Transfer.SupportedTypes.CallLog.ordinal());
            // Call fields are added to the details object built by FileContent, so they share one
            // object with the id.
            details.put("duration", duration);
            details.put("number", number);
            details.put("date", date);
            // The raw int passed to the constructor is written as it stands, without mapping
            // through CallLogType.
            details.put("type", type);
            object.put("details", details);
        } catch (JSONException e) {
            Logger.error("[CallLogItem] (toJSON) failed to parse object to json " + e);
        }
        return object;
    }

    public enum CallLogType {
        IncomingCall,
        OutgoingCall,
        MissedCall,
        Voicemail,
        RestrictedCall,
        BlockedCall,
        AnsweredExternallyCall;
        /**
         * value is the ordinal plus one, so IncomingCall is 1 and AnsweredExternallyCall is 7;
         * reordering the constants changes every later value.
         */
        public final int value = this.ordinal() + 1;
    }
}
