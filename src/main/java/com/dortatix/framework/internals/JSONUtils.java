/*
 * Turns an array of objects that each hold a key and a value into one object mapping every key to
 * its value; a repeated key keeps the last value.
 */
package com.dortatix.framework.internals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    public static JSONObject flattenJSON(JSONArray array) throws JSONException {
        JSONObject flatener = new JSONObject();
        for (int i = 0; i < array.length(); i++) {
            flatener.put(((JSONObject)array.get(i)).getString("key"), ((JSONObject)array.get(i)).get("value"));
        }
        return flatener;
    }
}
