package strings;

/**
 * The app's outlined string joins: each returns its parts joined in the order the message reads.
 */
public final class StringJoins {

    public static String join(int first, int second, String firstLabel, String secondLabel) {
        return firstLabel + first + secondLabel + second;
    }

    public static String join(int value, String label) {
        return label + value;
    }

    public static String join(String label, Object value) {
        return label + value;
    }

    public static void logAndReject(String message, Object[] args, String tag, promise.Promise promise, Object reason) {
        android.util.Log.e(tag, logging.MessageFormatter.format(String.format(message, args)));
        android.util.Log.e(tag, logging.MessageFormatter.format(message));
        promise.reject(reason);
    }
}
