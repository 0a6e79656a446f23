/*
 * A MultimediaItem fixed to the Documents type that adds a MIME type to the details object built
 * by MultimediaItem.
 */
package com.dortatix.framework.services.transfer.filetype;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentFile extends MultimediaItem {
    private String mimeType;


    public DocumentFile(String id, String name, String path, long size, String mimeType) {
        super(id, name, path, size, Transfer.SupportedTypes.Documents);
        this.mimeType = mimeType;
    }


    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject object = super.toJSON();
        try {
            // Reads the details object built by the superclass; if that object was never added,
            // getJSONObject throws and the result is returned without mimeType.
            object.getJSONObject("details").put("mimeType", mimeType);
        } catch (JSONException e) {
            Logger.error("[DocumentFile] (toJSON) failed to parse object to json " + e);
        }
        return object;
    }
}
