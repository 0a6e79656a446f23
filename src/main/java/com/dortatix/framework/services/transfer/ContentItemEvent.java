/*
 * Holds a content type, status and details for one transferred item and serializes them to JSON
 * with both enums written as their ordinals.
 */
package com.dortatix.framework.services.transfer;

import com.dortatix.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentItemEvent {

    //	Member Variables
    private Transfer.SupportedTypes contentType;
    private Transfer.ContentStatus status;
    private JSONObject details;

    public ContentItemEvent(Transfer.SupportedTypes contentType, Transfer.ContentStatus status, JSONObject details) {
        this.contentType = contentType;
        this.status = status;
        this.details = details;
    }


    /**
     * Produces {"type": ordinal, "status": ordinal, "details": details}, so reordering either enum
     * changes the numbers consumers see. If a put throws, the partly filled object is still
     * returned.
     */
    public JSONObject toJSON() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("type", contentType.ordinal());
            jsonObject.put("status", status.ordinal());
            jsonObject.put("details", details);
        } catch (JSONException e) {
            Logger.error("[ContentItemEvent] (toJSON) failed to parse object to json " + e);
        }

        return jsonObject;
    }


    /**
     * Builds the same object as toJSON and wraps it in a one-element array, for consumers that
     * expect a list of items.
     */
    public JSONArray toJSONArray() {

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("type", contentType.ordinal());
            jsonObject.put("status", status.ordinal());
            jsonObject.put("details", details);
            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            Logger.error("[ContentItemEvent] (toJSON) failed to parse object to json " + e);
        }

        return jsonArray;
    }
}
