/*
 * Holds a file's path and byte size alongside FileContent's id and name, plus the transfer type it
 * belongs to. It serializes as a success-status object whose details add size and path. It can
 * also be rebuilt from a flat JSON object with id, name, path and size keys.
 */
package com.dortatix.framework.services.transfer.filetype;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MultimediaItem extends FileContent {
    private String path;
    private long size;
    private Transfer.SupportedTypes contentType;

    public MultimediaItem(String id, String name, String path, long size, Transfer.SupportedTypes type) {
        super(id, name);
        this.path = path;
        this.size = size;
        this.contentType = type;
    }

    /**
     * Any missing or mistyped key throws JSONException; contentType is not set, so toJSON on such
     * an item writes no "type" key.
     */
    public MultimediaItem(JSONObject object) throws JSONException {
        super(object.getString("id"), object.getString("name"));
        this.path = object.getString("path");
        this.size = object.getLong("size");
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject item = new JSONObject();
        JSONObject details = super.toJSON();
        try {
            item.put("status", Transfer.ContentStatus.Success.ordinal());
            // contentType is null for items built from JSON, in which case "type" is left out.
            if (contentType != null) {
                item.put("type", contentType.ordinal());
            }
            details.put("size", size);
            details.put("path", path);

            item.put("details", details);
        } catch (JSONException e) {
            Logger.error("[MultimediaItem] (toJSON) failed to parse object to json " + e);
        }
        return item;
    }
}
