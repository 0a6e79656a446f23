package strings;

/**
 * Outlined string join: appends first and second to builder and returns the whole text.
 */
public final class StringConcat {

    public static String concat(String first, String second, StringBuilder builder) {
        return builder.append(first).append(second).toString();
    }
}
