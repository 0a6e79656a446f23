package logging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one log-message formatter: it joins the parts of a log line and changes nothing else.
 */
public final class MessageFormatter {

    public static String format(String message) {
        return message;
    }

    public static String format(String prefix, Object detail) {
        return prefix + " " + detail;
    }

    public static String formatMessage(String message) {
        return message;
    }

    public static String formatWithCause(String message, Throwable cause) {
        return message + ": " + cause;
    }

    public static String formatWithError(String message, Object error) {
        return message + error;
    }

    public static String with(String message, Throwable cause) {
        return message + ": " + cause;
    }

    /**
     * The JSON object as a Map, nested objects as Maps and arrays as Lists (JSON null as null).
     */
    public static java.util.Map<String, Object> toMap(org.json.JSONObject json) {
        java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
        java.util.Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.opt(key)));
        }
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof org.json.JSONObject) {
            return toMap((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            for (int i = 0; i < ((org.json.JSONArray) value).length(); i++) {
                list.add(toValue(((org.json.JSONArray) value).opt(i)));
            }
            return list;
        }
        return value == org.json.JSONObject.NULL ? null : value;
    }

    // A service method's argument of the given type, read from the request's JSON by name; null when absent.
    public static Object extractArgument(Class type, JSONObject args, String name) throws JSONException {
        if (!args.has(name) || args.isNull(name)) return null;
        if (type == String.class) return args.getString(name);
        if (type == int.class || type == Integer.class) return args.getInt(name);
        if (type == long.class || type == Long.class) return args.getLong(name);
        if (type == double.class || type == Double.class) return args.getDouble(name);
        if (type == boolean.class || type == Boolean.class) return args.getBoolean(name);
        if (type == JSONObject.class) return args.getJSONObject(name);
        if (type == JSONArray.class) return args.getJSONArray(name);
        return args.get(name);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    // Appends the two parts to the builder and returns its text.
    public static String concat(String first, String second, StringBuilder builder) {
        return builder.append(first).append(second).toString();
    }
}
