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
}
