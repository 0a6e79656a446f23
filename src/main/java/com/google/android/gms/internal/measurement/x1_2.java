package com.google.android.gms.internal.measurement;

/**
 * The app's outlined string joins: each returns its parts joined in the order the message reads.
 */
public final class x1_2 {

    public static String g(int first, int second, String firstLabel, String secondLabel) {
        return firstLabel + first + secondLabel + second;
    }

    public static String h(int value, String label) {
        return label + value;
    }

    public static String i(String label, Object value) {
        return label + value;
    }

    public static String j(String label, Object value) {
        return label + value;
    }

    public static String k(String label, Object value) {
        return label + value;
    }

    public static String l(String first, String second) {
        return first + second;
    }

    public static String n(String label, Object value) {
        return label + value;
    }

    public static void s(String message, Object[] args, String tag, promise.Promise promise, Object reason) {
        android.util.Log.e(tag, logging.MessageFormatter.format(String.format(message, args)));
        android.util.Log.e(tag, logging.MessageFormatter.format(message));
        promise.reject(reason);
    }
}
