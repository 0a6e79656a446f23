/*
 * Holds the framework name, identifier and version as public fields and turns them into a
 * JSONObject; a JSONException while building is logged, and the partly filled object is still
 * returned.
 */
package com.dortatix.framework.services.host;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import logging.MessageFormatter;

public class FrameworkInfo {
    public String name;

    public String frameworkId;

    public String version;

    public FrameworkInfo() {}

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("name", name);
            json.put("version", version);
            json.put("frameworkId", frameworkId);
        } catch (JSONException e) {
            Log.d("mce", MessageFormatter.format("Error building json: " + e));
        }

        return json;
    }
}
