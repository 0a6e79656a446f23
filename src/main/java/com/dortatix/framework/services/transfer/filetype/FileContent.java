package com.dortatix.framework.services.transfer.filetype;

import com.dortatix.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the transferable items: the id and name that go into an item's "details".
 */
public class FileContent {
    private String id;
    private String name;

    public FileContent(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public JSONObject toJSON() {
        JSONObject details = new JSONObject();
        try {
            details.put("id", id);
            details.put("name", name);
        } catch (JSONException e) {
            Logger.error("[FileContent] (toJSON) failed to parse object to json " + e);
        }
        return details;
    }
}
