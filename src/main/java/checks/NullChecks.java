package checks;

/**
 * Null checks of the array and executor helpers (arrays.ArraySearch).
 */
public final class NullChecks {
    public static void checkParameterNotNull(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
