package logging;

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

    public static String b(String message) {
        return message;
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
}
