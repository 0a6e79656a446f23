package result;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.MessageFormatter;

/**
 * Builds the service result object {"code": code, "values": [{"value": value}]}; readers take the
 * value from values[0].value. The kind given to the constructor is not used.
 */
public class ResultFactory {
    public ResultFactory(int kind) {
    }

    public JSONObject create(int code, Object value) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("values", new JSONArray().put(new JSONObject().put("value", value)));
        } catch (JSONException e) {
            Log.e("mce", MessageFormatter.format("[ResultFactory] (create) Exception: " + e));
        }
        return result;
    }

    public JSONObject createResult(int code, Object value) {
        return create(code, value);
    }
}
