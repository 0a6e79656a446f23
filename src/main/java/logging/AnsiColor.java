package logging;

/**
 * Wraps log text in ANSI colour codes.
 */
public final class AnsiColor {

    public static String error(String text) {
        return "\u001B[31m" + text + "\u001B[0m";
    }
}
